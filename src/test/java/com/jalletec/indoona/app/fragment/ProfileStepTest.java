/*
 * Drives the launcher against a fake HTTP server with a stored config, stored credentials and an
 * auth result whose user is PENDING and has no profile, so the session start offers the profile
 * step. Both tests reach that step through profileStep, which accepts the launcher alert and
 * starts the recorded registration intent. The tests then press done with or without a typed name.
 * The activate route is registered on the server before profileStep runs, and the dialog helper
 * reports the condition alert that is currently showing.
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.jalletec.indoona.Main;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.BaseActivity2;
import com.jalletec.indoona.app.activity.RegistrationActivity;
import com.jalletec.indoona.app.dialog.ConditionAlertDialog;
import com.jalletec.indoona.core.operation.ApiAuthManager;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.TestAccount;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5: a registered account without a profile is sent (by the session start) to the profile
 * step, where the name activates it and the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileStepTest {

	private FakeHttpServer http;
	private AppRunner runner;
	/**
	 * The unmodified auth result: setUp stores a pending copy of it, and the first test serves
	 * this original from activate and expects it to be what ends up stored.
	 */
	private JSONObject account;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		runner = new AppRunner();
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.storeCredentials();
		account = TestAccount.authResult(http, null);
		// The string round trip parses a separate tree, so the pending edits on the next line
		// leave account unchanged.
		JSONObject pending = new JSONObject(account.toString());
		// put returns the same user object, so remove drops the profile from the copy that gets
		// stored.
		pending.getJSONObject("user").put("status", "PENDING").remove("profile");
		TestAccount.storeAuthResult(pending);
	}

	@After
	public void tearDown() throws Exception {
		runner.stop();
		http.stop();
	}

	@Test
	public void aNewAccountIsActivatedWithTheProfileName() throws Exception {
		// The route must exist before the name is submitted, so it is registered ahead of
		// profileStep.
		http.on("POST", "/2/account/activate", 200, account.toString());
		RegistrationActivity activity = profileStep();

		RegistrationFragment fragment = (RegistrationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		fragment.nameField.setText("Ann");
		shadowOf(activity).clickMenuItem(R.id.done);
		assertTrue(runner.waitFor(3000, () -> runner.startedActivity(Main.class) != null));
		FakeHttpServer.Request activate = http.last("/2/account/activate");
		assertEquals("Ann", activate.param("name"));
		// Only a name was typed, so the request carries no surname parameter.
		assertNull(activate.param("surname"));
		assertTrue(runner.startedActivity(Main.class).getBooleanExtra(BaseActivity2.EXTRA_FROM_REGISTRATION_PROCEDURE, false));
		// The activate response becomes the stored auth result, compared through its string form.
		assertEquals(account.toString(), ApiAuthManager.loadAuthResult(false).toString());
	}

	@Test
	public void aMissingNameAndAProvisioningErrorAreReported() throws Exception {
		// A 503 with an empty body is the case that produces the provisioning error alert.
		http.on("POST", "/2/account/activate", 503, "");
		RegistrationActivity activity = profileStep();
		RegistrationFragment fragment = (RegistrationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);

		// Done is pressed while the name field is still empty.
		shadowOf(activity).clickMenuItem(R.id.done);
		runner.pump();
		assertEquals(activity.getString(R.string.screen_registration_profile_data_alert_empty_name), AppRunner.message(dialog(activity)));
		// Null here means activate was never called, so the empty name was rejected before any
		// request.
		assertNull(http.last("/2/account/activate"));
		// Dismissing makes dialog() return null again, which the later wait for the error alert
		// depends on.
		dialog(activity).dismiss();

		fragment.nameField.setText("Ann");
		shadowOf(activity).clickMenuItem(R.id.done);
		assertTrue(runner.waitFor(3000, () -> dialog(activity) != null));
		assertEquals(activity.getString(R.string.alert_provisioning_error), AppRunner.message(dialog(activity)));
		// The positive button on the provisioning error ends the registration activity, as the
		// next assertion checks.
		dialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runner.pump();
		assertTrue(activity.isFinishing());
	}

	/** The launcher with an account that has no profile: the alert leads to the profile step. */
	private RegistrationActivity profileStep() throws Exception {
		runner.launch();
		// The launch must record some activity before the alert is read.
		assertTrue(runner.waitFor(3000, () -> runner.startedActivities.size() > 0));
		AlertDialog alert = runner.alert();
		assertNotNull(alert);
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(runner.waitFor(3000, () -> runner.startedActivity(RegistrationActivity.class) != null));
		Intent registration = runner.startedActivity(RegistrationActivity.class);
		// The registration intent has to open at the USER step for the stored user id "u1".
		assertEquals(RegistrationActivity.RegistrationStep.USER, registration.getSerializableExtra(RegistrationActivity.EXTRA_STARTING_SECTION));
		assertEquals("u1", registration.getSerializableExtra(RegistrationActivity.EXTRA_USER_ID));
		// Builds the registration activity from the recorded intent so the test can drive its
		// fragment and menu.
		return (RegistrationActivity) runner.start(registration);
	}

	/**
	 * Returns the alert of the ConditionAlertDialog fragment, or null when that fragment is
	 * absent, has no dialog yet, or its dialog is no longer showing, so a dismissed alert counts
	 * as gone when polled.
	 */
	private static AlertDialog dialog(RegistrationActivity activity) {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ConditionAlertDialog.class.getCanonicalName());
		return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing() ? null : (AlertDialog) fragment.getDialog();
	}
}
