/*
 * Stand-in for the support library's FragmentManager: getFragments() is the activity's live list.
 */
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {

    private final List<Fragment> mFragments = new ArrayList<>();

    public List<Fragment> getFragments() {
        return mFragments;
    }
}
