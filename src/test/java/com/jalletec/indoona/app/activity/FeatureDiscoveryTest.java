package com.jalletec.indoona.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalletec.indoona.Main;
import com.jalletec.indoona.R;
import com.jalletec.indoona.core.model.FeatureDiscoveryView;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.TestAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 8: the first Main start after registration offers the tutorial; its start button shows the
 * targets' circles over the main screen, each touch goes on to the next, and after the last one
 * the tutorial ends and the screen takes taps again.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureDiscoveryTest {

	@Test
	public void registrationOffersTheTutorialWhichTouchesStepThrough() throws Exception {
		FakeHttpServer http = new FakeHttpServer();
		AppRunner runner = new AppRunner();
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.storeAuthResult(TestAccount.authResult(http, null));
		// Main shows its tabs once both the account's and the SIM's country are known
		shadowOf((TelephonyManager) runner.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("it");
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		final Main main = controller.get();
		final TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
		assertTrue(runner.waitFor(20000, () -> tabs.getTabCount() == 3));
		View panel = main.findViewById(R.id.feature_discovery_layout);

		// RegistrationActivity.onJsonReceived reopens the single-task Main with this extra
		Intent fromRegistration = new Intent(main, Main.class);
		fromRegistration.putExtra(BaseActivity2.EXTRA_FROM_REGISTRATION_PROCEDURE, true);
		fromRegistration.putExtra(BaseActivity2.EXTRA_AUTHENTICATE_OBJECT, "{}");
		controller.newIntent(fromRegistration);
		runner.pump();
		assertTrue(panel.isShown());
		assertEquals(main.getString(R.string.features_discovery_panel_start_message),
				((TextView) main.findViewById(R.id.message_tv)).getText().toString());

		// the targets' circles and texts hidden until the tour reveals them
		FeatureDiscoveryView contactsTab = (FeatureDiscoveryView) main.findViewById(R.id.feature_discovery_contacts_tab);
		TextView title = (TextView) contactsTab.findViewById(R.id.feature_description_title);
		assertFalse(contactsTab.getFeatureCircle().isShown() || title.isShown());

		main.findViewById(R.id.feature_discovery_start_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		assertTrue(prefs.getBoolean("IS_DISCOVERY_FEATURES_ON", false));
		assertFalse(prefs.getBoolean("SHOW_FEATURE_DISCOVERY_PANEL", true));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		// the first circle and its text over the Contacts tab
		assertTrue(contactsTab.getFeatureCircle().isShown() && title.isShown());
		assertEquals("Contacts", title.getText().toString());
		Rect tab = new Rect(), circle = new Rect();
		((ViewGroup) tabs.getChildAt(0)).getChildAt(0).getGlobalVisibleRect(tab);
		contactsTab.getFeatureCircle().getGlobalVisibleRect(circle);
		assertTrue(tab + " " + circle, tab.contains(circle.centerX(), circle.centerY()));

		// each touch shows the next target, the sixth ends the tutorial
		int[] next = { R.id.feature_discovery_call_button, R.id.feature_discovery_chat_tab, R.id.feature_discovery_app_tab,
				R.id.feature_discovery_floating_button, R.id.feature_discovery_invite_button };
		for (int id : next) {
			View target = ((FeatureDiscoveryView) main.findViewById(id)).getFeatureCircle();
			assertFalse(target.isShown());
			assertTrue(touch(main, 10, 10));
			assertTrue(target.isShown());
		}
		assertTrue(touch(main, 10, 10));
		assertFalse(prefs.getBoolean("IS_DISCOVERY_FEATURES_ON", true));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());

		// the tour over, a tap on the Chats tab reaches it through the targets' views
		((ViewGroup) tabs.getChildAt(0)).getChildAt(1).getGlobalVisibleRect(tab);
		touch(main, tab.centerX(), tab.centerY());
		assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		runner.stop();
		http.stop();
	}

	/** A tap (down, up) at x, y; true when the down was taken. */
	private static boolean touch(Main main, int x, int y) {
		long now = SystemClock.uptimeMillis();
		boolean taken = main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		return taken;
	}
}
