/*
 * Each test scripts answers on a local FakeHttpServer, points the stored main config at it, runs
 * operations through the AccountApi queue, and then reads back the requests the server recorded.
 * Setup stores the config and the credentials, and builds the account JSON that the scripted
 * authenticate endpoints return. The tests expect answers for the same method and path to be
 * served in the order they are registered, so a 401 or 403 followed by a 200 models a failure and
 * its recovery. Teardown releases the queue and stops the server, so no state carries over between
 * tests.
 */
package com.jalletec.indoona.core.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.Operations;
import com.jalletec.indoona.testing.TestAccount;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The REST core rules of ApiAuthManager and AccountApi against a server on 127.0.0.1: paths and
 * methods, the Authorization header built from the token of the "Authorized" response header, and
 * the recovery of 401 (authenticate again) and 403 with a token (authorize, then authenticate).
 */
@RunWith(RobolectricTestRunner.class)
public class ApiAuthManagerTest {

	/**
	 * The fake server puts this value in the "Authorized" response header. The client is expected
	 * to store it whole and build the Authorization header from its realm and session_token.
	 */
	private static final String TOKEN = "chatappAuth realm=\"r1\",session_token=\"t1\",ttl=600";

	private FakeHttpServer http;
	private JSONObject account;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.storeCredentials();
		// No XMPP server is passed, since these tests make only REST requests.
		account = TestAccount.authResult(http, null);
	}

	@After
	public void tearDown() {
		// After a release, the next getOrCreateInstance builds a new queue, so a cached result of
		// an equal operation cannot reach the next test.
		AccountApi.release(null);
		http.stop();
	}

	@Test
	public void theTokenOfAnAnswerSignsTheNextRequests() throws Exception {
		// Only this answer carries a token, and the later requests must be signed with it.
		http.on("POST", "/2/account/authenticate", 200, account.toString()).header("Authorized", TOKEN);
		http.on("GET", "/2/account/myself", 200, account.toString());
		http.on("POST", "/2/account/send_auth_token", 200, "{}");

		assertTrue(run(new ApiAuthManager.AuthenticateRequest(TestAccount.MSISDN, TestAccount.PASSWORD, true)));
		FakeHttpServer.Request authenticate = http.last("/2/account/authenticate");
		assertEquals(TestAccount.MSISDN, authenticate.param("msisdn"));
		assertEquals(TestAccount.PASSWORD, authenticate.param("password"));
		// The client generates device_id itself, so the test checks only that it is present.
		assertNotNull(authenticate.param("device_id"));
		// the authenticate result is kept for the session, the token stored with its ttl
		assertEquals(account.toString(), ApiAuthManager.loadAuthResult(false).toString());
		assertEquals(TOKEN, PrefsCache.getString("KEY_PUBLIC_API_AUTHORIZATION_TOKEN", null));

		assertTrue(run(new AccountApi.MyselfOperation(true)));
		FakeHttpServer.Request myself = http.last("/2/account/myself");
		assertEquals("GET", myself.method);
		// Worked example from TOKEN: realm "r1" and session_token "t1" are kept, app_id is
		// inserted between them, and ttl=600 is dropped.
		assertEquals("chatappAuth realm=\"r1\",app_id=\"YOUR_APP_ID\",session_token=\"t1\"", myself.header("Authorization"));

		assertTrue(run(new AccountApi.SendAuthTokenOperation(TestAccount.MSISDN)));
		FakeHttpServer.Request send = http.last("/2/account/send_auth_token");
		assertEquals("POST", send.method);
		assertEquals("registration", send.param("action"));
		assertEquals("numeric", send.param("format"));
		// force_sms is sent as the text "true".
		assertEquals("true", send.param("force_sms"));
	}

	@Test
	public void unauthorisedAndForbiddenAnswersAreRecovered() throws Exception {
		// 401: authenticate with the stored credentials, then the same request again
		http.on("GET", "/2/account/myself", 401, "");
		http.on("GET", "/2/account/myself", 200, account.toString());
		http.on("POST", "/2/account/authenticate", 200, account.toString()).header("Authorized", TOKEN);
		assertTrue(run(new AccountApi.MyselfOperation(true)));
		// The failed myself comes first, then the authenticate it triggered, then the retried
		// myself.
		assertEquals("[myself, authenticate, myself]", paths(http.requests()));
		assertEquals(TestAccount.PASSWORD, http.last("/2/account/authenticate").param("password"));

		// 403 with a token header: authorize with the app id, authenticate, then again
		FakeHttpServer second = new FakeHttpServer();
		TestAccount.storeMainConfig(TestAccount.mainConfig(second));
		second.on("POST", "/2/account/update_profile", 403, "").header("Authorized", TOKEN);
		second.on("POST", "/2/account/update_profile", 200, "{}");
		// The authorize answer carries a new token (r2, t2), which must replace t1 before
		// authenticate is sent.
		second.on("GET", "/2/account/authorize", 200, "").header("Authorized", "chatappAuth realm=\"r2\",session_token=\"t2\",ttl=60");
		second.on("POST", "/2/account/authenticate", 200, account.toString());
		assertTrue(run(new AccountApi.UpdateProfileOperation("Ann", "")));
		assertEquals("[update_profile, authorize, authenticate, update_profile]", paths(second.requests()));
		assertEquals("YOUR_APP_ID", second.last("/2/account/authorize").param("app_id"));
		// authenticate is signed with t2 from authorize, not with the t1 kept from the first part.
		assertTrue(second.last("/2/account/authenticate").header("Authorization").contains("session_token=\"t2\""));
		// The empty surname given to UpdateProfileOperation is left out of the request.
		assertNull(second.last("/2/account/update_profile").param("surname"));
		second.stop();

		// 403 without a token header is the user's ban: no recovery (a new queue, as the queue
		// answers an equal operation from its last result for 10 s)
		AccountApi.release(null);
		FakeHttpServer third = new FakeHttpServer();
		TestAccount.storeMainConfig(TestAccount.mainConfig(third));
		third.on("GET", "/2/account/myself", 403, "");
		AccountApi.MyselfOperation banned = new AccountApi.MyselfOperation(true);
		assertFalse(run(banned));
		// The HTTP status of the failed answer is kept as the operation's error.
		assertEquals(Integer.valueOf(403), banned.getError());
		assertEquals("[myself]", paths(third.requests()));
		third.stop();
	}

	/**
	 * Keeps the text after the last slash of each path and joins the pieces. For example, requests
	 * to /2/account/myself and /2/account/authenticate give "[myself, authenticate]", and an empty
	 * list gives "[]".
	 */
	private static String paths(List<FakeHttpServer.Request> requests) {
		StringBuilder paths = new StringBuilder();
		for (FakeHttpServer.Request request : requests)
			paths.append(paths.length() > 0 ? ", " : "").append(request.path.substring(request.path.lastIndexOf('/') + 1));
		return "[" + paths + "]";
	}

	/**
	 * Uses AccountApi.getOrCreateInstance, so a queue is created on first use after each release.
	 * The result is true on success and false on a failure such as the 403 ban.
	 */
	private static boolean run(OperationQueue.Operation<?, ?> operation) throws InterruptedException {
		return Operations.run(AccountApi.getOrCreateInstance(), operation);
	}
}
