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
import android.widget.ListView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ChildActivity;
import com.jalletec.indoona.app.helpers.NotificationSoundUtils;
import com.jalletec.indoona.core.util.ResourceUtils;
import com.jalletec.indoona.testing.Screens;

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
		assertEquals(ResourceUtils.getResourceUri("sms_notify_in"), NotificationSoundUtils.getMessageSoundUri("bob", false));

		// The chat sound set to none, with OK.
		Screens.clickPreference(screen, "notification_sound_msg_chat");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView rows = dialog.getListView();
		assertEquals("None", rows.getAdapter().getItem(0));
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", prefs.getString("notification_sound_msg_chat", null));
		assertEquals("Sound: None", screen.findPreference("notification_sound_msg_chat").getSummary().toString());
		assertNull(NotificationSoundUtils.getMessageSoundUri("bob", false));
		assertEquals(ResourceUtils.getResourceUri("sms_notify_in"), NotificationSoundUtils.getMessageSoundUri("bob", true));

		Screens.clickPreference(screen, "pref_enable_message_chat_vibr");
		assertTrue(NotificationSoundUtils.isVibrationEnabled(false, false));
		assertFalse(NotificationSoundUtils.isVibrationEnabled(false, true));

		Screens.row(screen, "reset").findViewById(R.id.reset_button).performClick();
		assertEquals(ResourceUtils.getResourceUri("sms_notify_in"), NotificationSoundUtils.getMessageSoundUri("bob", false));
		assertFalse(NotificationSoundUtils.isVibrationEnabled(false, false));
	}
}
