package com.jalletec.indoona.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.CaptivePortalActivity;
import com.jalletec.indoona.app.activity.RegistrationActivity;
import com.jalletec.indoona.app.dialog.ConditionAlertDialog;
import com.jalletec.indoona.app.fragment.SplashFragment;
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
 * Job 7: when the config server is answered by a Wi-Fi sign-in page (not JSON) and the config
 * names a captive-portal test URL, the app opens its sign-in screen and tells the user to sign
 * into the network, without retrying the config.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptivePortalTest {

	private FakeHttpServer http;
	private AppRunner runner;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		http.serveAs("https://config.chatapp.example");
		runner = new AppRunner();
		JSONObject config = TestAccount.mainConfig(http);
		config.put("CaptivePortal", new JSONObject().put("TestURL", http.url() + "/generate_204")
				.put("WelcomeUrl", http.url() + "/welcome").put("ProtocolSchema", "http"));
		TestAccount.storeMainConfig(config);
		http.on("GET", "/app_3_prod/android", 200, "<html><body>Sign in to the hotel Wi-Fi</body></html>");
	}

	@After
	public void tearDown() throws Exception {
		runner.stop();
		http.stop();
	}

	@Test
	public void aSignInPageInsteadOfTheConfigOpensTheSignInScreen() throws Exception {
		runner.launch();
		Intent registration = runner.startedActivity(RegistrationActivity.class);
		final RegistrationActivity activity = (RegistrationActivity) runner.start(registration);
		((SplashFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).startButton.performClick();

		assertTrue(runner.waitFor(3000, () -> runner.startedActivity(CaptivePortalActivity.class) != null && dialog(activity) != null));
		assertEquals(activity.getString(R.string.alert_sign_into_wifi_network), AppRunner.message(dialog(activity)));
		// not retried (a retry would come after 1 s)
		int requests = http.requests().size();
		Thread.sleep(1500);
		runner.pump();
		assertEquals(requests, http.requests().size());
	}

	private static AlertDialog dialog(RegistrationActivity activity) {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ConditionAlertDialog.class.getCanonicalName());
		return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing() ? null : (AlertDialog) fragment.getDialog();
	}
}
