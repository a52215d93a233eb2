/*
 * Drives the authorize flow end to end against a FakeHttpServer. A browsable VIEW link to the
 * deep-linking host must resolve to Main. Main must then request the application detail with the
 * link's client_id, start ThirdPartyAppScopesActivity and finish itself. Accepting on that screen
 * must request an authorization code for the detail's id and scopes, then start a VIEW intent to
 * the detail's redirect_uri carrying the state and the code. The canned answers are registered
 * before the link is started, and each step is polled for up to 20 seconds.
 */
package com.jalletec.indoona.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.jalletec.indoona.Main;
import com.jalletec.indoona.R;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.TestAccount;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 54: an outside app's authorize link opens Main, which asks /thirdparty/application/detail
 * for the client and shows its scopes for consent; accepting gets a code from
 * /thirdparty/authorization_code/get and sends the browser back to the app with state and code.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorizeLinkTest {

	private FakeHttpServer http;
	private AppRunner runner;

	/**
	 * Stores the main config, points the config at the fake server, and stores credentials and an
	 * auth result, so Main starts as a logged-in user.
	 */
	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		runner = new AppRunner();
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.pointConfigAt(http);
		TestAccount.storeCredentials();
		TestAccount.storeAuthResult(TestAccount.authResult(http, null));
	}

	@After
	public void tearDown() throws Exception {
		runner.stop();
		http.stop();
	}

	@Test
	public void anAuthorizeLinkEndsInTheAppWithACode() throws Exception {
		// The detail answers with id a1, unlike the link's client_id c1, so the assertions below
		// show which request carried which identifier. The detail also lists chat, yet only
		// profile, the scope the link asked for, is expected in the code request.
		http.on("GET", "/2/thirdparty/application/detail", 200, new JSONObject().put("id", "a1").put("name", "Quiz")
				.put("redirect_uri", http.url() + "/quiz/callback").put("scopes", new JSONArray().put("profile").put("chat")).toString());
		http.on("GET", "/2/thirdparty/scope/list", 200, new JSONObject()
				.put("profile", new JSONObject().put("title", "Your profile").put("description", "name and avatar")).toString());
		http.on("GET", "/2/thirdparty/authorization_code/get", 200, "{\"code\":\"k1\"}");

		// the system hands the link to Main
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + runner.app.getString(R.string.url_deep_linking_host)
				+ "/authorize?client_id=c1&scope=profile&state=s%201")).addCategory(Intent.CATEGORY_BROWSABLE);
		// Resolution goes through the package manager, so this fails if no intent filter for this
		// link points at Main.
		ResolveInfo handler = runner.app.getPackageManager().resolveActivity(link, 0);
		assertEquals(Main.class.getName(), handler.activityInfo.name);
		final Activity main = runner.start(link.setClassName(runner.app, handler.activityInfo.name));
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return runner.startedActivity(ThirdPartyAppScopesActivity.class) != null;
			}
		}));
		FakeHttpServer.Request detail = http.last("/2/thirdparty/application/detail");
		assertEquals("c1", detail.param("client_id"));
		// The detail request names the client only by client_id; app_id must be absent.
		assertEquals(null, detail.param("app_id"));
		// Main hands off to the consent screen and finishes instead of staying under it.
		assertTrue(main.isFinishing());

		// consent to the scopes the link asks for, then back to the app
		final Activity consent = runner.start(runner.startedActivity(ThirdPartyAppScopesActivity.class));
		runner.startedActivities.clear();
		consent.findViewById(R.id.accept).performClick();
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return consent.isFinishing();
			}
		}));
		FakeHttpServer.Request code = http.last("/2/thirdparty/authorization_code/get");
		assertEquals("a1", code.param("app_id"));
		assertEquals("profile", code.param("scopes"));
		Intent back = runner.startedActivities.get(0);
		assertEquals(Intent.ACTION_VIEW, back.getAction());
		// The state decoded from the link, "s 1", is encoded again as s%201. It is followed by the
		// code k1 from the server's answer, and both are appended to the detail's redirect_uri.
		assertEquals(http.url() + "/quiz/callback?state=s%201&code=k1", back.getDataString());
	}
}
