/*
 * Shows the captive portal screen with a close action, and resets CaptivePortalChecker's check
 * timer each time the screen stops.
 */
package com.jalletec.indoona.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.ui.CaptivePortalChecker;

public class CaptivePortalActivity extends BaseActivity {
	public static void start(Context context) {
		// A null context starts nothing.
		if (context != null) {
			Intent intent = new Intent(context, CaptivePortalActivity.class);
			// From an Activity it starts for result, so the caller gets a result. Other contexts
			// need FLAG_ACTIVITY_NEW_TASK to start an activity. SINGLE_TOP stops a second launch
			// from adding a copy when one is already on top.
			if (context instanceof Activity) {
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				((Activity) context).startActivityForResult(intent, 65000);
			} else {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(intent);
			}
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_captive_portal);
        // Home and up are hidden, so the menu's close item is the on-screen way out.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    protected void onStop() {
        // Reset on every stop, including when the close item finishes the screen.
        CaptivePortalChecker.getInstance().resetCheckTimer();

        super.onStop();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.captive_portal_activity, menu);
		return true;
	}

	@Override
	protected String getLogTag() {
		return CaptivePortalActivity.class.getCanonicalName();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Only the close item is handled here; all other items go to the superclass.
		if (item.getItemId() == R.id.action_close) {
			finish();
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

}
