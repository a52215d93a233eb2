/*
 * Runs one end-to-end scenario through a LocalSession: it registers an account, launches the main
 * screen, opens settings, and triggers the log report twice, first cancelled and then continued
 * and mailed. The Downloads directory, the latest toast and the runner's started-activity list
 * serve as the observable effects. The dialog helper reads whichever condition alert each step
 * shows.
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ChildActivity;
import com.jalletec.indoona.app.dialog.ConditionAlertDialog;
import com.jalletec.indoona.core.service.QueueManagementService;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.LocalSession;
import com.jalletec.indoona.testing.TestAccount;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings' "Report a problem", from the start with an account on the server
 * replacement: Continue saves the device log (stubs/bin/logcat) with the device details in
 * Downloads, and Send mails it to the configuration's support address; Cancel does nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportProblemTest {

	@Test
	public void continueSavesTheLogInDownloadsAndSendMailsItToSupport() throws Exception {
		LocalSession session = new LocalSession();
		AppRunner runner = session.runner;
		// Registers the test number under the name "Ann", so the launch opens the main screen with
		// an account.
		session.registerApp(TestAccount.MSISDN, "Ann");
		FragmentActivity main = (FragmentActivity) runner.launch();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		runner.pump();
		// Settings is the recorded ChildActivity intent, started so that its menu can be clicked.
		FragmentActivity settings = (FragmentActivity) runner.start(runner.startedActivity(ChildActivity.class));
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

		shadowOf(settings).clickMenuItem(R.id.action_report_logcat);
		runner.pump();
		assertEquals(settings.getString(R.string.logcat_report_alert_explanation_message), AppRunner.message(dialog(settings)));
		// Negative is the cancel path: afterwards there is no alert, no file and no toast.
		dialog(settings).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		runner.pump();
		assertNull(dialog(settings));
		// Downloads must start empty, which the later count of exactly one saved file relies on.
		assertArrayEquals(new String[0], downloads.list());
		assertNull(ShadowToast.getLatestToast());

		shadowOf(settings).clickMenuItem(R.id.action_report_logcat);
		runner.pump();
		// The log snapshot is taken before Continue, so every item in it must appear in the saved
		// file.
		List<ShadowLog.LogItem> logged = ShadowLog.getLogs();
		dialog(settings).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runner.pump();
		String[] saved = downloads.list();
		assertEquals(1, saved.length);
		// The name holds the msisdn without its "+", then any suffix, and ends in .txt.
		assertTrue(saved[0], saved[0].matches("indoona log-393331234567-.+\\.txt"));
		AlertDialog done = dialog(settings);
		// A second alert names the saved file.
		assertEquals("The log was saved to " + saved[0] + ".", AppRunner.message(done));
		File file = new File(downloads, saved[0]);
		String log = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// The header with the number and the app version comes before the log lines.
		assertTrue(log, log.startsWith("Number: " + TestAccount.MSISDN + "\nApp version: "));
		// the app's log lines, as it logged them up to Continue
		assertTrue(log.contains("\nI/" + QueueManagementService.class.getName() + ": Service onStartCommand()\n"));
		for (ShadowLog.LogItem item : logged)
			assertTrue(item.msg, log.contains("/" + item.tag + ": " + item.msg));

		// The index the next started intent will take, so the mail intent is read regardless of
		// earlier entries.
		int started = runner.startedActivities.size();
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runner.pump();
		Intent mail = runner.startedActivities.get(started);
		// A send intent of type message/rfc822 with the configured support address and the saved
		// file attached as the stream.
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "support@chat.local" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(Uri.fromFile(file), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		session.stop();
	}

	private static AlertDialog dialog(FragmentActivity activity) {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ConditionAlertDialog.class.getCanonicalName());
		return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing() ? null : (AlertDialog) fragment.getDialog();
	}
}
