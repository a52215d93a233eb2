package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.AlertActivity;
import com.jalletec.indoona.app.activity.RegistrationActivity;
import com.jalletec.indoona.app.dialog.ConditionAlertDialog;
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
 * Job 2: the splash screen's start loads the config and compares versionInfo with the app's
 * version (3.0.0): a higher mandatory version blocks and sends the user to the store; a higher
 * latest version only offers the store, and declining goes on to the number step. The config
 * refresh at session start shows a mandatory update from the service.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {

	private FakeHttpServer http;
	private AppRunner runner;
	private JSONObject config;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		http.serveAs("https://config.chatapp.example");
		runner = new AppRunner();
		config = TestAccount.mainConfig(http);
		TestAccount.reset();
	}

	@After
	public void tearDown() throws Exception {
		runner.stop();
		http.stop();
	}

	@Test
	public void aMandatoryUpdateSendsTheUserToTheStore() throws Exception {
		config.put("versionInfo", new JSONObject().put("latest", "9.0.0").put("mandatory", "9.0.0"));
		http.on("GET", "/app_3_prod/android", 200, config.toString());
		final RegistrationActivity activity = startSplash();

		AlertDialog dialog = dialog(activity);
		assertTrue(AppRunner.message(dialog).contains("9.0.0"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runner.pump();
		assertEquals("market://details?id=com.jalletec.indoona", runner.startedActivities.get(runner.startedActivities.size() - 1).getDataString());
		// the start stays offered, to load the config again
		SplashFragment splash = (SplashFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertEquals(View.VISIBLE, splash.startButton.getVisibility());
	}

	@Test
	public void anOptionalUpdateCanBeDeclined() throws Exception {
		config.put("versionInfo", new JSONObject().put("latest", "3.0.1").put("mandatory", "2.9"));
		http.on("GET", "/app_3_prod/android", 200, config.toString());
		http.on("GET", "/countries", 200, "{\"IT\":{\"n\":\"Italy\",\"cc\":\"39\"}}");
		RegistrationActivity activity = startSplash();

		AlertDialog dialog = dialog(activity);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// declined: the launch goes on (country list) to the number step
		final RegistrationActivity shown = activity;
		assertTrue(runner.waitFor(3000, new Callable<Boolean>() {
			public Boolean call() {
				return shown.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RegistrationFragment;
			}
		}));
		assertEquals("en", http.last("/countries").param("lang"));
	}

	@Test
	public void aMandatoryUpdateFoundAtSessionStartIsShownOverAnyScreen() throws Exception {
		config.put("versionInfo", new JSONObject().put("latest", "9.0.0").put("mandatory", "9.0.0"));
		http.on("GET", "/app_3_prod/android", 200, config.toString());
		TestAccount.storeMainConfig(config);
		TestAccount.storeCredentials();
		TestAccount.storeAuthResult(TestAccount.authResult(http, null));

		runner.launch();
		assertTrue(runner.waitFor(3000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return http.last("/app_3_prod/android") != null && runner.startedActivity(AlertActivity.class) != null;
			}
		}));
		AlertDialog dialog = runner.alert();
		assertTrue(AppRunner.message(dialog).contains("9.0.0"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runner.pump();
		assertEquals("market://details?id=com.jalletec.indoona", runner.startedActivities.get(runner.startedActivities.size() - 1).getDataString());
	}

	/** The launcher leads to the splash (no account); its start button loads the config. */
	private RegistrationActivity startSplash() throws Exception {
		runner.launch();
		Intent registration = runner.startedActivity(RegistrationActivity.class);
		assertNotNull(registration);
		final RegistrationActivity activity = (RegistrationActivity) runner.start(registration);
		Fragment splash = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		((SplashFragment) splash).startButton.performClick();
		assertTrue(runner.waitFor(3000, new Callable<Boolean>() {
			public Boolean call() {
				return activity.getSupportFragmentManager().findFragmentByTag(ConditionAlertDialog.class.getCanonicalName()) != null;
			}
		}));
		assertNotNull(http.last("/app_3_prod/android"));
		return activity;
	}

	private static AlertDialog dialog(RegistrationActivity activity) {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(ConditionAlertDialog.class.getCanonicalName());
		return (AlertDialog) fragment.getDialog();
	}
}
