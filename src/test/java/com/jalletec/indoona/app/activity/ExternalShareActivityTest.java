/*
 * Builds ExternalShareActivity with ACTION_SEND and ACTION_SEND_MULTIPLE intents and checks where
 * it goes next. A QueueManagementService is created before each test and its binder is handed to
 * Robolectric, so binding to that component reaches it. The share helper can pick an option from
 * the selector dialog, then returns the next started activity. The tests check that shared text
 * and a video stream land in the picker's target bundle, that several non-image files are refused
 * with a dialog, and that a reset account is sent to registration.
 */
package com.jalletec.indoona.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.fragment.ChatMultiUserAddressBookFragment;
import com.jalletec.indoona.core.service.QueueManagementService;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.TestAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sharing from another app: once the queue service is up, a logged-in user picks "friend" or
 * "group" and the picker opens with what was shared; without an account the user is sent to
 * registration.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalShareActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private FakeHttpServer http;
	private ServiceController<QueueManagementService> queues;

	@Before
	public void bindQueues() throws Exception {
		http = new FakeHttpServer();
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.storeAuthResult(TestAccount.authResult(http, null));
		queues = Robolectric.buildService(QueueManagementService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QueueManagementService.class), queues.get().onBind(null));
	}

	@After
	public void stop() {
		// Drains the main looper first, then destroys the service and stops the server.
		shadowOf(Looper.getMainLooper()).idle();
		queues.destroy();
		http.stop();
	}

	/** Opens the share screen and returns the activity it starts next, after the chosen option (or none). */
	private Intent share(Intent send, int option) {
		ExternalShareActivity activity = Robolectric.buildActivity(ExternalShareActivity.class, send).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// A negative option skips the selector, for cases where none is shown. Otherwise it
		// indexes the selector's list: 0 is used for the friend picker and 1 for the video share.
		if (option >= 0) {
			AlertDialog selector = (AlertDialog) ShadowDialog.getLatestDialog();
			shadowOf(selector.getListView()).performItemClick(option);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Null when the activity started nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void sharedTextGoesToTheFriendPicker() {
		TestAccount.storeCredentials();
		Intent picker = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "see you at 8"), 0);

		assertEquals(ChatMultiUserInitializerActivity.class.getName(), picker.getComponent().getClassName());
		assertTrue(picker.getBooleanExtra("CHAT_MULTI_SHARE", false));
		assertEquals(ChatMultiUserAddressBookFragment.class.getCanonicalName(), picker.getStringExtra("CHAT_MULTI_FRAGMENT"));
		Bundle target = picker.getBundleExtra("CHAT_TARGET_PARAMETERS");
		assertEquals("see you at 8", target.getString(ExternalShareActivity.EXTRA_AVAILABLE_TEXT));
	}

	@Test
	public void theSharedKindDecidesWhatIsSentAndALoggedOutUserRegisters() {
		TestAccount.storeCredentials();
		Uri clip = Uri.parse("content://media/external/video/7");
		Intent picker = share(new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, clip), 1);
		Bundle target = picker.getBundleExtra("CHAT_TARGET_PARAMETERS");
		// The video/mp4 type reaches the picker as movie, and the stream URI arrives equal to the
		// one shared.
		assertEquals("movie", target.getString(ExternalShareActivity.EXTRA_AVAILABLE_MIME_TYPE));
		assertEquals(clip, target.getParcelable(ExternalShareActivity.EXTRA_AVAILABLE_STREAM));

		// Several files of a kind other than images are refused with a message.
		share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*"), -1);
		AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.error_share_unknown_file_type),
				((android.widget.TextView) refusal.findViewById(R.id.label)).getText().toString());

		// The account is reset and the default preferences file, named after the package plus
		// _preferences, is cleared, so no stored login remains.
		TestAccount.reset();
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().clear().commit();
		Intent registration = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"), -1);
		assertEquals(RegistrationActivity.class.getName(), registration.getComponent().getClassName());
	}
}
