/*
 * Adds usage tracking to the base activity: tracking starts in onCreate and stops in onResume, the
 * badge count is cleared on each start, and app events are activated on resume and deactivated on
 * pause with the same app id.
 */
package com.jalletec.indoona.app.activity;

import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.samsungbadger.BadgeManager;
import com.jalletec.indoona.app.ui.analytics.AppTrackingManager;

public abstract class TrackedActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppTrackingManager.getInstance().startTracking(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		BadgeManager.getInstance().clear();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
		AppTrackingManager.getInstance().stopTracking(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this, getString(R.string.facebook_app_id));
	}
}
