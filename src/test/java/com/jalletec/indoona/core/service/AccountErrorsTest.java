/*
 * Each test launches the app against a FakeHttpServer whose authenticate endpoint answers with an
 * error status. It waits until that request was made and an activity was started, then reads the
 * alert dialog and follows its positive button. setUp stores a config that points at the server,
 * saved credentials and an inserted number before every test, and tearDown stops the runner before
 * the server. alertAfterLaunch is the shared launch-and-wait step, so a test must register its
 * authenticate answer before calling it.
 */
package com.jalletec.indoona.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.RegistrationActivity;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.operation.PrefsCache;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.TestAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 6: what the session start does when authenticate answers 401 (the device must register
 * again: caches cleared, back to the PIN or the number step), 403 (banned) or 503 (provisioning
 * error: every screen closes).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountErrorsTest {

	private FakeHttpServer http;
	private AppRunner runner;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		runner = new AppRunner();
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.storeCredentials();
		// This inserted number must come back unchanged as EXTRA_INSERTED_MSISDN in the
		// registration intent of the 401 test.
		PrefsCache.put(new PrefsCache.PrefEntry("KEY_INSERTED_MSISDN", "3331234567", 0));
	}

	@After
	public void tearDown() throws Exception {
		runner.stop();
		http.stop();
	}

	@Test
	public void anUnauthorisedDeviceIsSentBackToThePinStep() throws Exception {
		http.on("POST", "/2/account/authenticate", 401, "");
		AlertDialog dialog = alertAfterLaunch();
		assertEquals(runner.app.getString(R.string.alert_device_reactivate), AppRunner.message(dialog));
		// the stored account is gone
		assertNull(AccountApi.getMsisdn());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clicking the button starts the activity asynchronously, so the test polls for up to 3000
		// ms instead of reading startedActivities at once.
		assertTrue(runner.waitFor(3000, () -> runner.startedActivity(RegistrationActivity.class) != null));
		Intent registration = runner.startedActivity(RegistrationActivity.class);
		assertEquals(RegistrationActivity.RegistrationStep.PIN, registration.getSerializableExtra(RegistrationActivity.EXTRA_STARTING_SECTION));
		assertEquals(TestAccount.MSISDN, registration.getStringExtra("EXTRA_E164_MSISDN"));
		assertEquals("3331234567", registration.getStringExtra("EXTRA_INSERTED_MSISDN"));
	}

	@Test
	public void aBannedUserIsToldAndAProvisioningErrorClosesTheApp() throws Exception {
		http.on("POST", "/2/account/authenticate", 403, "");
		assertEquals(runner.app.getString(R.string.alert_user_banned), AppRunner.message(alertAfterLaunch()));
		// The first runner is stopped here and the field is replaced, so tearDown stops the second
		// runner. The second server is stopped at the end of the test because tearDown only stops
		// the one in the field.
		runner.stop();

		AppRunner second = new AppRunner();
		runner = second;
		FakeHttpServer other = new FakeHttpServer();
		TestAccount.storeMainConfig(TestAccount.mainConfig(other));
		other.on("POST", "/2/account/authenticate", 503, "");
		Activity main = second.launch();
		assertTrue(second.waitFor(3000, () -> second.startedActivities.size() > 0));
		AlertDialog dialog = second.alert();
		assertEquals(runner.app.getString(R.string.alert_provisioning_error), AppRunner.message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// pump lets the work triggered by the click run before isFinishing is checked.
		second.pump();
		assertTrue(main.isFinishing());
		other.stop();
	}

	private AlertDialog alertAfterLaunch() throws Exception {
		runner.launch();
		assertTrue(runner.waitFor(3000, () -> http.last("/2/account/authenticate") != null && runner.startedActivities.size() > 0));
		AlertDialog dialog = runner.alert();
		assertNotNull(dialog);
		return dialog;
	}
}
