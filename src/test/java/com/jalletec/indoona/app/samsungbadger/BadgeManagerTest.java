/*
 * Runs the launcher badge end to end. With a fake badge provider installed, each text push handled
 * by GcmIntentService raises the app's badge by one, and opening the chat with the sender sets it
 * back to 0. Badge changes are not seen at once, so badgeAfterWorkers polls for them.
 */
package com.jalletec.indoona.app.samsungbadger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.preference.PreferenceManager;

import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.core.gcm.GcmIntentService;
import com.jalletec.indoona.testing.Screens;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BadgeManagerTest {

	/**
	 * Polls up to 100 times at 20 ms, about 2 s, and returns expected once it is seen; otherwise
	 * it returns the last count, or -1 with no badge row, so a failing assert shows the real
	 * value.
	 */
	private static int badgeAfterWorkers(Application app, int expected) throws Exception {
		for (int i = 0; i < 100; i++) {
			Badge badge = Badge.getBadge(app);
			if (badge != null && badge.badgeCount == expected)
				return expected;
			Thread.sleep(20);
		}
		Badge badge = Badge.getBadge(app);
		return badge == null ? -1 : badge.badgeCount;
	}

	/** The manager and the support answer it keeps outlive the test's app: each test starts without them. */
	@Before
	@After
	public void forgetTheLauncher() throws Exception {
		for (Class<?> type : new Class<?>[] { BadgeManager.class, BadgePreferences.class }) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	@Test
	public void eachPushedMessageAddsOneToTheLauncherBadgeAndOpeningTheAppClearsIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A launcher with a badge provider.
		ProviderInfo info = new ProviderInfo();
		info.authority = "com.sec.badge";
		info.name = BadgeTest.LauncherBadgeProvider.class.getName();
		info.packageName = "com.sec.android.provider.badge";
		// The package manager must list the provider for badging to count as supported, and
		// setupContentProvider makes the provider answer at com.sec.badge.
		shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
		Robolectric.setupContentProvider(BadgeTest.LauncherBadgeProvider.class, "com.sec.badge");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_AUTHENTICATE_OR_MYSELF_OR_ACTIVATE_RESULT",
				"{\"configuration\":{\"xmessaging\":{\"domain\":\"chat.test\",\"group_domain\":\"group.chat.test\"}}}").commit();

		GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
		for (int i = 1; i <= 2; i++) {
			Intent push = new Intent().putExtra("xid", "bob").putExtra("type", "m_text").putExtra("sender", "Bob")
					.putExtra("text", "hello " + i).putExtra("msg_id", "p" + i).putExtra("server_time", "100" + i);
			// onHandleIntent is protected, so it is called by reflection directly on the created
			// service; each push has its own msg_id and server_time.
			java.lang.reflect.Method handle = GcmIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, push);
			assertEquals(i, badgeAfterWorkers(app, i));
		}
		assertEquals("com.jalletec.indoona.Main", Badge.getBadge(app).className);

		Screens.storeOfflineConfig();
		// Showing the chat with bob under the offline config resets the count to 0.
		Screens.start(new Intent(app, ChatActivity.class).putExtra(ChatActivity.EXTRA_PEER_JID, "bob@chat.test"));
		assertEquals(0, badgeAfterWorkers(app, 0));
	}
}
