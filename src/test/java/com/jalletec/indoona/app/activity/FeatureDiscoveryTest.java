package com.jalletec.indoona.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalletec.indoona.Main;
import com.jalletec.indoona.R;
import com.jalletec.indoona.core.model.FeatureDiscoveryView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 8: the first Main start after registration offers the tutorial; its start button steps
 * through the targets, each touch goes on to the next, and after the last one the tutorial ends.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureDiscoveryTest {

	@Test
	public void registrationOffersTheTutorialWhichTouchesStepThrough() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		View panel = main.findViewById(R.id.feature_discovery_layout);

		// RegistrationActivity.onJsonReceived reopens the single-task Main with this extra
		Intent fromRegistration = new Intent(main, Main.class);
		fromRegistration.putExtra(BaseActivity2.EXTRA_FROM_REGISTRATION_PROCEDURE, true);
		fromRegistration.putExtra(BaseActivity2.EXTRA_AUTHENTICATE_OBJECT, "{}");
		controller.newIntent(fromRegistration);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(main.getString(R.string.features_discovery_panel_start_message),
				((TextView) main.findViewById(R.id.message_tv)).getText().toString());

		main.findViewById(R.id.feature_discovery_start_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		assertTrue(prefs.getBoolean("IS_DISCOVERY_FEATURES_ON", false));
		assertFalse(prefs.getBoolean("SHOW_FEATURE_DISCOVERY_PANEL", true));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		FeatureDiscoveryView contactsTab = (FeatureDiscoveryView) main.findViewById(R.id.feature_discovery_contacts_tab);
		assertEquals(View.VISIBLE, contactsTab.getFeatureDescriptionCircle().getVisibility());

		// six targets: each touch shows the next one, the sixth ends the tutorial
		FeatureDiscoveryView chatTab = (FeatureDiscoveryView) main.findViewById(R.id.feature_discovery_chat_tab);
		for (int i = 0; i < 6; i++) {
			touch(main);
			if (i == 1)
				assertEquals(View.VISIBLE, chatTab.getFeatureDescriptionCircle().getVisibility());
		}
		assertFalse(prefs.getBoolean("IS_DISCOVERY_FEATURES_ON", true));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
	}

	private static void touch(Main main) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
		assertTrue(main.dispatchTouchEvent(down));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
