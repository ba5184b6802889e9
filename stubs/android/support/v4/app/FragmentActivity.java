/*
 * Stand-in for the support library's FragmentActivity.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    private final FragmentManager mFragmentManager = new FragmentManager();

    /**
     * In this stub the manager has no transactions, and fragments appear only when added to
     * getFragments(); the support library's manager gains them through transactions.
     */
    public FragmentManager getSupportFragmentManager() {
        return mFragmentManager;
    }
}
