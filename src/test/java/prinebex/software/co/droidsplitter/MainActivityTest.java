/*
 * Builds MainActivity through Robolectric and checks that the action bar holds the cut and paste
 * tabs in that order. It also checks that the pager's adapter gives a SplitterTab and then a
 * JoinerTab, and that selecting either the tab or the page moves the other. A second test clicks
 * each options menu item and checks the activity it starts or the dialog it shows.
 */
package prinebex.software.co.droidsplitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import prinebex.software.co.droidsplitter.tabs.JoinerTab;
import prinebex.software.co.droidsplitter.tabs.SplitterTab;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new test instance for each method, so each test gets its own activity, already
     * taken through create, start and resume by setup().
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void tabsAndPagerFollowEachOther() {
        ActionBar bar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(2, bar.getTabCount());
        assertEquals(R.drawable.cut, shadowOf(bar.getTabAt(0).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.paste, shadowOf(bar.getTabAt(1).getIcon()).getCreatedFromResId());

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof SplitterTab);
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof JoinerTab);

        // This checks the tab-to-pager direction through onTabSelected.
        bar.selectTab(bar.getTabAt(1));
        assertEquals(1, pager.getCurrentItem());
        // This checks the pager-to-tab direction through the page-change listener.
        pager.setCurrentItem(0);
        assertEquals(0, bar.getSelectedNavigationIndex());
    }

    @Test
    public void menuOpensSettingsHelpAndAbout() {
        // getNextStartedActivity consumes the intent it returns, so each check sees only the
        // intent started by the click just before it.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals(HelpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AboutCustomDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
