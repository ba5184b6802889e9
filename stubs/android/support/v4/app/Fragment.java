/*
 * Stand-in for the support library's Fragment; CrashHandler only prints it.
 */
package android.support.v4.app;

public class Fragment {
}
