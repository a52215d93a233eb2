/*
 * Drives a chat's settings screen from the chat's menu, with Robolectric and a fake HTTP server
 * and no XMPP server. Muting for eight hours stores a mode and an end time in default
 * SharedPreferences under keys suffixed with the chat's xid. That mute silences only this chat,
 * disables its sound switch and asks the server to suspend pushes with a ttl of 28800 seconds.
 * Picking a wallpaper stores its resource name and shows its title as the summary. After the end
 * time is moved into the past, opening the settings again turns notifications back on and resets
 * the mode.
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.ListView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.ChatSettingsFragmentActivity;
import com.jalletec.indoona.app.helpers.NotificationSoundUtils;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.Screens;
import com.jalletec.indoona.testing.TestAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatSettingsFragmentTest {

	/**
	 * The settings fragment sits in content_frame of ChatSettingsFragmentActivity; the cast fails
	 * for any other activity.
	 */
	private static ChatSettingsFragment settingsOf(Activity activity) {
		return (ChatSettingsFragment) ((ChatSettingsFragmentActivity) activity).getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
	}

	/**
	 * Reads a parameter of the latest push suspend request, or null while none has arrived.
	 */
	private static String param(FakeHttpServer http, String name) {
		FakeHttpServer.Request suspend = http.last("/2/xmessaging/push_notification/suspend");
		return suspend == null ? null : suspend.param(name);
	}

	@Test
	public void aChatMutedForEightHoursIsSilentUntilTheTimeRunsOutAndTakesTheChosenWallpaper() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		FakeHttpServer http = new FakeHttpServer();
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		// The auth result gets no XMPP server, so only HTTP calls are made and checked.
		TestAccount.storeAuthResult(TestAccount.authResult(http, null));
		// Canned reply to account authorization, with its session token in the Authorized header.
		http.on("GET", "/2/account/authorize", 200, "").header("Authorized", "chatappAuth realm=\"r1\",session_token=\"t1\",ttl=600");
		http.on("POST", "/2/xmessaging/push_notification/suspend", 200, "{}");
		ChatActivity chat = Screens.start(new Intent(app, ChatActivity.class)
				.putExtra(ChatActivity.EXTRA_PEER_JID, "bob@chat.test"));
		shadowOf(chat).clickMenuItem(R.id.action_show_settings);
		ShadowActivity.IntentForResult open = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals("bob", open.intent.getStringExtra("CHAT_XID"));
		Activity activity = Screens.start(open.intent);
		ChatSettingsFragment settings = settingsOf(activity);

		// Notify off, then "8 hours" in the list that opens.
		long before = System.currentTimeMillis();
		Screens.clickPreference(settings, "pref_enable_sil");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView options = dialog.getListView();
		// Clicks list position 2, which stores mode "3" for the chat.
		options.performItemClick(options.getAdapter().getView(2, null, options), 2, 2);
		// Runs the main looper so the dialog's click handling and preference writes finish.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", prefs.getString("listPrefSilent" + "bob", null));
		long until = prefs.getLong("timeSilent" + "bob", 0);
		// 8 * 3600 * 1000 = 28800000 ms, so the stored end must fall between before plus that and
		// now plus that.
		assertTrue(until >= before + 8 * 3600 * 1000L && until <= System.currentTimeMillis() + 8 * 3600 * 1000L);
		assertFalse(NotificationSoundUtils.isNotSilenced("bob"));
		assertNull(NotificationSoundUtils.getMessageSoundUri("bob", false));
		// A different chat with no stored mute stays not silenced.
		assertTrue(NotificationSoundUtils.isNotSilenced("carol"));
		assertFalse(((SwitchPreference) settings.findPreference("pref_enable_sound")).isEnabled());
		// The server is asked to hold the chat's pushes for the same 8 hours.
		for (int i = 0; i < 200 && !"28800".equals(param(http, "ttl")); i++)
			Thread.sleep(10);
		assertEquals("bob", param(http, "chat_xid"));
		// 28800 seconds is the same 8 hours, sent for chat bob.
		assertEquals("28800", param(http, "ttl"));

		// A wallpaper from the gallery: the third one.
		Screens.clickPreference(settings, "select_image_from_store_chat_resource_name");
		// Index 2 picks the third wallpaper; its resource name is stored per chat and its title
		// becomes the summary.
		Screens.pickWallpaper(activity, 2);
		assertEquals("chat_wallpaper_15", prefs.getString("select_image_from_store_chat_resource_name" + "bob", null));
		assertEquals("Love", settings.findPreference("select_image_from_store_chat_resource_name").getSummary().toString());

		// Once the time has passed, opening the settings again lifts the mute.
		prefs.edit().putLong("timeSilent" + "bob", System.currentTimeMillis() - 1000).commit();
		activity = Screens.start(open.intent);
		assertTrue(((SwitchPreference) settingsOf(activity).findPreference("pref_enable_sil")).isChecked());
		assertEquals("1", prefs.getString("listPrefSilent" + "bob", null));
		assertTrue(NotificationSoundUtils.isNotSilenced("bob"));
		http.stop();
	}
}
