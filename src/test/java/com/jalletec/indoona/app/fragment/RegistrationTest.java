package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ViewAnimator;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.RegistrationActivity;
import com.jalletec.indoona.app.dialog.ConditionAlertDialog;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.operation.PrefsCache;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.TestAccount;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 3-5: the number step (authorize, then the PIN request), the PIN step (register with a new
 * password, then authenticate) and the profile step (activate), each as the registration screen
 * runs it against a REST core on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	private static final String TOKEN = "chatappAuth realm=\"r1\",session_token=\"t1\",ttl=600";

	private FakeHttpServer http;
	private AppRunner runner;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		http.serveAs("https://config.chatapp.example");
		runner = new AppRunner();
		JSONObject config = TestAccount.mainConfig(http);
		http.on("GET", "/app_3_prod/android", 200, config.toString());
		http.on("GET", "/countries", 200, "{\"IT\":{\"n\":\"Italy\",\"cc\":\"39\"}}");
		http.on("GET", "/2/account/authorize", 200, "").header("Authorized", TOKEN);
		TestAccount.reset();
		TelephonyManager telephony = (TelephonyManager) runner.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimCountryIso("it");
		shadowOf(telephony).setLine1Number("3331234567");
		// the SMS receiver only hears broadcasts of holders of this permission (the system's)
		shadowOf(runner.app).grantPermissions(android.Manifest.permission.BROADCAST_SMS);
	}

	@After
	public void tearDown() throws Exception {
		runner.stop();
		http.stop();
	}

	@Test
	public void theNumberStepAsksForAPin() throws Exception {
		http.on("POST", "/2/account/send_auth_token", 200, "{}");
		RegistrationActivity activity = numberStep();
		RegistrationFragment fragment = fragment(activity);
		// pre-filled from the SIM's line number and country
		assertEquals("3331234567", fragment.numberField.getText().toString());
		assertTrue(fragment.countryLabel.getText().toString().contains("+39"));

		shadowOf(activity).clickMenuItem(R.id.done);
		assertTrue(waitForPinStep(fragment));
		FakeHttpServer.Request send = http.last("/2/account/send_auth_token");
		assertEquals("YOUR_APP_ID", http.last("/2/account/authorize").param("app_id"));
		assertEquals("+393331234567", send.param("msisdn"));
		assertEquals("registration", send.param("action"));
		assertTrue(send.header("Authorization").contains("session_token=\"t1\""));
		assertEquals("+393331234567", AccountApi.getMsisdn());
	}

	@Test
	public void aWrongOrRefusedNumberIsReported() throws Exception {
		http.on("POST", "/2/account/send_auth_token", 429, "");
		RegistrationActivity activity = numberStep();
		RegistrationFragment fragment = fragment(activity);

		// not a mobile number of the country: told at once, nothing sent
		fragment.numberField.setText("12");
		shadowOf(activity).clickMenuItem(R.id.done);
		runner.pump();
		assertEquals(activity.getString(R.string.screen_registration_msisdn_alert_invalid_number), AppRunner.message(dialog(activity)));
		assertNull(http.last("/2/account/authorize"));

		// too many requests
		dialog(activity).dismiss();
		fragment.numberField.setText("3331234567");
		shadowOf(activity).clickMenuItem(R.id.done);
		assertTrue(runner.waitFor(3000, () -> http.last("/2/account/send_auth_token") != null && dialog(activity) != null));
		assertEquals(activity.getString(R.string.screen_registration_msisdn_alert_too_many_requests), AppRunner.message(dialog(activity)));
		assertEquals(0, ((ViewAnimator) fragment.getView().findViewById(R.id.view_animator)).getDisplayedChild());
	}

	@Test
	public void aPinBySmsRegistersAndSignsIn() throws Exception {
		http.on("POST", "/2/account/send_auth_token", 200, "{}");
		JSONObject account = TestAccount.authResult(http, null);
		http.on("POST", "/2/account/register", 200, "{}");
		http.on("POST", "/2/account/authenticate", 200, account.toString());
		final RegistrationActivity activity = numberStep();
		shadowOf(activity).clickMenuItem(R.id.done);
		assertTrue(waitForPinStep(fragment(activity)));

		// the PIN SMS from a sender of the config's RegValidation.Sender
		runner.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { smsPdu("+39123", "PIN 4711") }));
		assertTrue(runner.waitFor(3000, () -> runner.startedActivity(com.jalletec.indoona.Main.class) != null));
		FakeHttpServer.Request register = http.last("/2/account/register");
		assertEquals("+393331234567", register.param("msisdn"));
		assertEquals("4711", register.param("token"));
		String password = register.param("password");
		assertEquals(36, password.length());
		FakeHttpServer.Request authenticate = http.last("/2/account/authenticate");
		assertEquals(password, authenticate.param("password"));
		// the new credentials are kept; the main screen gets the account
		assertEquals(password, AccountApi.getPassword());
		Intent main = runner.startedActivity(com.jalletec.indoona.Main.class);
		assertEquals(account.toString(), main.getStringExtra(com.jalletec.indoona.app.activity.BaseActivity2.EXTRA_AUTHENTICATE_OBJECT));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutSmsThePinComesByCallAndAWrongPinIsReported() throws Exception {
		http.on("POST", "/2/account/send_auth_token", 200, "{}");
		http.on("POST", "/2/account/auth_token_call", 200, "{}");
		http.on("POST", "/2/account/register", 401, "");
		final RegistrationActivity activity = numberStep();
		shadowOf(activity).clickMenuItem(R.id.done);
		assertTrue(waitForPinStep(fragment(activity)));

		// an SMS from an unknown sender is ignored; after 60 s a call brings the PIN
		runner.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { smsPdu("+39999", "PIN 4711") }));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
		assertTrue(runner.waitFor(3000, () -> http.last("/2/account/auth_token_call") != null));
		assertEquals("+393331234567", http.last("/2/account/auth_token_call").param("msisdn"));
		assertNull(http.last("/2/account/register"));

		fragment(activity).pinField.setText("4712");
		shadowOf(activity).clickMenuItem(R.id.done);
		assertTrue(runner.waitFor(3000, () -> dialog(activity) != null));
		assertEquals(activity.getString(R.string.screen_registration_pincode_alert_pincode_incorrect), AppRunner.message(dialog(activity)));
		assertNull(AccountApi.getPassword());
	}

	/** A GSM SMS-DELIVER PDU from an international number, with a 7-bit text of ASCII letters, digits and spaces. */
	private static byte[] smsPdu(String sender, String text) {
		String digits = sender.substring(1);
		StringBuilder hex = new StringBuilder("0004");
		hex.append(String.format("%02X91", digits.length()));
		String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
		for (int i = 0; i < padded.length(); i += 2)
			hex.append(padded.charAt(i + 1)).append(padded.charAt(i));
		hex.append("0000").append("52101021436500").append(String.format("%02X", text.length()));
		int bits = 0, count = 0;
		for (char c : text.toCharArray()) {
			bits |= (c & 0x7F) << count;
			count += 7;
			while (count >= 8) {
				hex.append(String.format("%02X", bits & 0xFF));
				bits >>= 8;
				count -= 8;
			}
		}
		if (count > 0)
			hex.append(String.format("%02X", bits & 0xFF));
		byte[] pdu = new byte[hex.length() / 2];
		for (int i = 0; i < pdu.length; i++)
			pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return pdu;
	}

	/** The launcher leads to the splash; its start loads the config and the countries, then the number step. */
	private RegistrationActivity numberStep() throws Exception {
		runner.launch();
		Intent registration = runner.startedActivity(RegistrationActivity.class);
		final RegistrationActivity activity = (RegistrationActivity) runner.start(registration);
		((SplashFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).startButton.performClick();
		assertTrue(runner.waitFor(3000, () -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RegistrationFragment
				&& fragment(activity).countryLabel.getText().length() > 0));
		return activity;
	}

	private boolean waitForPinStep(final RegistrationFragment fragment) throws Exception {
		return runner.waitFor(3000, () -> ((ViewAnimator) fragment.getView().findViewById(R.id.view_animator)).getDisplayedChild() == 1);
	}

	private static RegistrationFragment fragment(RegistrationActivity activity) {
		return (RegistrationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static AlertDialog dialog(RegistrationActivity activity) {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ConditionAlertDialog.class.getCanonicalName());
		return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing() ? null : (AlertDialog) fragment.getDialog();
	}
}
