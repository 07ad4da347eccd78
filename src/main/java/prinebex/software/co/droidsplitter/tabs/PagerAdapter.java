/*
 * Supplies the tab pager with a new SplitterTab at position 0 and a new JoinerTab at position 1;
 * the tab count comes from the constructor.
 */
package prinebex.software.co.droidsplitter.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class PagerAdapter extends FragmentStatePagerAdapter {

    private int mNumOfTabs;

    public PagerAdapter(FragmentManager fragmentManager, int NumberOfTabs) {
        super(fragmentManager);
        this.mNumOfTabs = NumberOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                return new SplitterTab();
            case 1:
                return new JoinerTab();
            default:
                // Positions past 1 have no tab and return null.
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
