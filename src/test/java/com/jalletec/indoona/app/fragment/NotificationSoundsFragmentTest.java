/*
 * Exercises the notification sounds settings screen, opened through Screens.settingsRow(2) with an
 * offline configuration stored, and reads the results back through NotificationSoundUtils, the
 * helpers that message notifications use. One test sets the chat sound to None and toggles chat
 * vibration, checks both helpers, then checks that the reset row restores the defaults. A second
 * checks that a sound stored as a resource URI is rewritten under its resource name when the
 * screen opens. A third checks that a profile answer without private settings leaves the
 * message-text switch as stored.
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.ListView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ChildActivity;
import com.jalletec.indoona.app.helpers.NotificationSoundUtils;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.util.ResourceUtils;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.Operations;
import com.jalletec.indoona.testing.Screens;
import com.jalletec.indoona.testing.TestAccount;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationSoundsFragmentTest {

	@Test
	public void theChosenSoundAndVibrationReachTheMessageNotificationsUntilReset() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		Screens.storeOfflineConfig();
		ChildActivity activity = Screens.start(Screens.settingsRow(2));
		NotificationSoundsFragment screen = (NotificationSoundsFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.frame_content);
		// With nothing chosen yet, the sound for bob with false as the second argument is the
		// sms_notify_in resource.
		assertEquals(ResourceUtils.getResourceUri("sms_notify_in"), NotificationSoundUtils.getMessageSoundUri("bob", false));

		// The chat sound set to none, with OK.
		Screens.clickPreference(screen, "notification_sound_msg_chat");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView rows = dialog.getListView();
		assertEquals("None", rows.getAdapter().getItem(0));
		// Picks row 0, None, then confirms with OK.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// None is stored as the empty string rather than removed. After that, the lookup with
		// false gives null, while the lookup with true is untouched by this preference and keeps
		// the default.
		assertEquals("", prefs.getString("notification_sound_msg_chat", null));
		assertEquals("Sound: None", screen.findPreference("notification_sound_msg_chat").getSummary().toString());
		assertNull(NotificationSoundUtils.getMessageSoundUri("bob", false));
		assertEquals(ResourceUtils.getResourceUri("sms_notify_in"), NotificationSoundUtils.getMessageSoundUri("bob", true));

		Screens.clickPreference(screen, "pref_enable_message_chat_vibr");
		// After one tap on the chat vibration switch, isVibrationEnabled(false, false) is true
		// while (false, true) stays false; the reset below turns the first back off.
		assertTrue(NotificationSoundUtils.isVibrationEnabled(false, false));
		assertFalse(NotificationSoundUtils.isVibrationEnabled(false, true));

		Screens.row(screen, "reset").findViewById(R.id.reset_button).performClick();
		assertEquals(ResourceUtils.getResourceUri("sms_notify_in"), NotificationSoundUtils.getMessageSoundUri("bob", false));
		assertFalse(NotificationSoundUtils.isVibrationEnabled(false, false));
	}

	@Test
	public void aSoundStoredByItsResourceIdIsKeptUnderItsName() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// A sound stored as an android.resource URI with a numeric id; opening the screen must
		// replace it with the name alert_096.
		prefs.edit().putString("notification_sound_msg_chat", "android.resource://com.jalletec.indoona/2131099650").commit();
		Screens.storeOfflineConfig();
		Screens.start(Screens.settingsRow(2));
		assertEquals("alert_096", prefs.getString("notification_sound_msg_chat", null));
	}

	@Test
	public void theMessageTextSwitchKeepsItsValueWhenTheProfileHasNoPrivateSettings() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		FakeHttpServer http = new FakeHttpServer();
		try {
			// The session is stored with no XMPP server, and the profile served for myself has its
			// private object removed.
			TestAccount.storeSession(http, null);
			JSONObject profile = TestAccount.authResult(http, null);
			profile.remove("private");
			http.on("GET", "/2/account/myself", 200, profile.toString());
			// The switch is stored off before the screen opens; since the read below defaults to
			// true, a false result shows the value was kept rather than reset.
			prefs.edit().putBoolean("pref_enable_notifiche", false).commit();

			ChildActivity activity = Screens.start(Screens.settingsRow(2));
			NotificationSoundsFragment screen = (NotificationSoundsFragment) activity.getSupportFragmentManager()
					.findFragmentById(R.id.frame_content);
			// Waits for the screen's own myself request, then runs a second MyselfOperation with
			// true; as the next comment says, the screen's answer is handled first.
			Operations.request(http, "/2/account/myself");
			// the screen's own answer is handled on the main looper before this one's
			Operations.run(AccountApi.getInstance(), new AccountApi.MyselfOperation(true));

			// The screen must stay open, and both the switch and the stored value must stay false.
			assertFalse(activity.isFinishing());
			assertFalse(((SwitchPreference) screen.findPreference("pref_enable_notifiche")).isChecked());
			assertFalse(prefs.getBoolean("pref_enable_notifiche", true));
		} finally {
			http.stop();
		}
	}
}
