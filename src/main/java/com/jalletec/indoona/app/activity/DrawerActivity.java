/*
 * Adds a navigation drawer on top of the tracked base activity: subclasses supply the layout and
 * drawer view ids, and onCreate sets the layout, wires an ActionBarDrawerToggle into the
 * DrawerLayout, then may open the left drawer once as a hint. The toggle keeps the action bar
 * title and menu in step with the drawers. A shared preference records that the user has opened
 * the left drawer, so the hint stops appearing.
 */
package com.jalletec.indoona.app.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;

public abstract class DrawerActivity extends TrackedActivity {

	protected abstract int getLayoutResId();
	protected abstract int getLeftDrawerId();
	protected abstract int getNavigationItemIndex(int id);
	protected abstract int getRightDrawerId();
	protected abstract int[] getMenuGroupIds();

	private CharSequence title;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private boolean userAwareOfDrawer = false;
	/**
	 * False only between the automatic hint opening and the onDrawerOpened it causes, so that
	 * opening is not recorded as seen.
	 */
	private boolean awarenessPending = true;

	/**
	 * An id above zero means the layout has that drawer; zero or less means none.
	 */
	private boolean hasLeftDrawer() {
		return getLeftDrawerId() > 0;
	}

	private boolean hasRightDrawer() {
		return getRightDrawerId() > 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before setUpDrawer looks up R.id.drawer_layout; without that view
		// the drawer methods skip their work.
		setContentView(getLayoutResId());
		setUpDrawer();
		showDrawerHintIfNeeded();
	}

	public void setDrawerLockMode(int mode) {
		if (drawerLayout != null) {
			drawerLayout.setDrawerLockMode(mode);
		}
	}

	private void setUpDrawer() {
		drawerLayout = (DrawerLayout)
				       findViewById(R.id.drawer_layout);
		if (drawerLayout != null) {
			title = getTitle();
			drawerLayout.setDrawerShadow(R.drawable
							   .drawer_shadow,
						   Gravity.START);

			if (hasLeftDrawer()) {
				// The home button acts as the drawer toggle only when a left drawer exists.
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeButtonEnabled(true);
			}

			drawerToggle = new ActionBarDrawerToggle(this,
										 drawerLayout,
										 R.drawable.ic_drawer,
										 R.string.drawer_open,
										 R.string.drawer_close) {
				@Override
				public void onDrawerClosed(View view) {
					DrawerActivity.this.getSupportActionBar().setTitle(DrawerActivity.this.title);
					DrawerActivity.this.supportInvalidateOptionsMenu();
				}

				@Override
				public void onDrawerOpened(View view) {
					AnalyticsFacade.
							getInstance().sendEvent("Notifications", "Open", "Panel");
					// The index is passed to setTitle(int), so getNavigationItemIndex must return
					// a string resource id for the opened drawer view.
					int index = getNavigationItemIndex(view.getId());
					DrawerActivity.this.getSupportActionBar().setTitle(index);
					DrawerActivity.this.supportInvalidateOptionsMenu();
					// Only the left drawer counts toward the hint.
					if (getLeftDrawerId() == view.getId()) {
						markDrawerHintSeen();
					}
				}
			};
			drawerLayout.setDrawerListener(drawerToggle);

			userAwareOfDrawer = PreferenceManager.getDefaultSharedPreferences(this)
							.getBoolean("KEY_PREF_USER_IS_AWARE_OF_THE_DRAWER", false);
		}
	}

	private void showDrawerHintIfNeeded() {
		if (drawerLayout != null && hasLeftDrawer() && !userAwareOfDrawer) {
			// After one second the left drawer opens by itself; awarenessPending is cleared first
			// so this opening is not stored.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					awarenessPending = false;
					drawerLayout.openDrawer(Gravity.START);
				}
			}, 1000);
		}
	}

	private void markDrawerHintSeen() {
		// Example: the hint opens the drawer with awarenessPending false, so nothing is stored and
		// the flag returns to true; the user's next open then stores true and later starts show no
		// hint.
		if (awarenessPending && !userAwareOfDrawer) {
			userAwareOfDrawer = true;
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean("KEY_PREF_USER_IS_AWARE_OF_THE_DRAWER", true).commit();
		}
		awarenessPending = true;
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
		getSupportActionBar().setTitle(this.title);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (drawerLayout != null) {
			// Items in every group from getMenuGroupIds hide while either present drawer is open
			// and show again once both are closed; the drawer callbacks trigger this through
			// supportInvalidateOptionsMenu.
			boolean leftDrawerOpen = hasLeftDrawer() ? drawerLayout.isDrawerOpen(Gravity.START) : false;
			boolean rightDrawerOpen = hasRightDrawer() ? drawerLayout.isDrawerOpen(Gravity.END) : false;

			int[] groups = getMenuGroupIds();
			for (int i = 0; i < groups.length; i++) {
				// hide action bar items on drawers open
				menu.setGroupVisible(groups[i], !leftDrawerOpen && !rightDrawerOpen);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle handles the home button first, opening or closing the drawer.
		if ((drawerToggle != null) && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null) {
			// Syncs the indicator after restore so it matches a drawer left open.
			drawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	public void openDrawer(int gravity) {
		if (drawerLayout != null) {
			drawerLayout.openDrawer(gravity);
		}
	}
}
