/*
 * Sets up the main screen as two action-bar tabs, with cut and paste icons, over a ViewPager whose
 * adapter is sized from the tab count. A tab selection moves the pager through onTabSelected, and
 * a page swipe selects the matching tab through the page-change listener, so the two stay in step
 * in both directions. The options menu opens the settings or help activity, or shows the about
 * dialog.
 */
package prinebex.software.co.droidsplitter;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import prinebex.software.co.droidsplitter.tabs.PagerAdapter;

/**
 * Main screen: the splitter and joiner tabs in the action bar over a view pager.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {

	/**
	 * Shared by onCreate and onTabSelected; it is the pager whose current page mirrors the
	 * selected tab.
	 */
	ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Found before the first addTab, which selects that tab at once.
		viewPager = (ViewPager) findViewById(R.id.pager);

		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setIcon(R.drawable.cut).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setIcon(R.drawable.paste).setTabListener(this));

		// The page count is the tab count, two here, so every tab position has a page.
		viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager(), actionBar.getTabCount()));
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The echo back through onTabSelected asks for the page already shown, so the two
				// listeners do not keep calling each other.
				actionBar.setSelectedNavigationItem(position);
			}
		});
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tab positions 0 and 1 are used directly as page indexes, which holds because the pages
		// are sized from the tab count.
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true to consume the click; any other id goes to the
		// superclass.
		switch (item.getItemId()) {
			case R.id.action_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			case R.id.action_help:
				startActivity(new Intent(this, HelpActivity.class));
				return true;
			case R.id.action_about:
				new AboutCustomDialog(this).show();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
