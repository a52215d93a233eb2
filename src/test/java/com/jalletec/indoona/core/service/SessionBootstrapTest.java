package com.jalletec.indoona.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalletec.indoona.core.operation.ApiAuthManager;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.FakeXmppServer;
import com.jalletec.indoona.testing.TestAccount;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1: the launcher with stored credentials authenticates, then runs the session tasks: the
 * periodic myself, the XMPP login with the account's credentials, and the config refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionBootstrapTest {

	private FakeHttpServer http;
	private FakeXmppServer xmpp;
	private AppRunner runner;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		xmpp = new FakeXmppServer();
		runner = new AppRunner();
		JSONObject config = TestAccount.mainConfig(http);
		http.serveAs("https://config.chatapp.example");
		http.on("GET", "/app_3_prod/android", 200, config.toString());
		TestAccount.storeMainConfig(config);
		TestAccount.storeCredentials();
	}

	@After
	public void tearDown() throws Exception {
		runner.stop();
		http.stop();
		xmpp.stop();
	}

	@Test
	public void launchingWithStoredCredentialsStartsTheSession() throws Exception {
		JSONObject account = TestAccount.authResult(http, xmpp);
		http.on("POST", "/2/account/authenticate", 200, account.toString());
		http.on("GET", "/2/xmessaging/push_notification/suspended", 200, "[]");
		xmpp.setPassword(TestAccount.XMPP_PASSWORD);

		runner.launch();
		assertTrue(runner.waitFor(5000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return http.last("/2/xmessaging/push_notification/suspended") != null && xmpp.await("push_register", 0) != null;
			}
		}));
		FakeHttpServer.Request authenticate = http.last("/2/account/authenticate");
		assertEquals(TestAccount.MSISDN, authenticate.param("msisdn"));
		assertEquals(TestAccount.PASSWORD, authenticate.param("password"));
		// the config was refreshed, the account result kept
		assertNotNull(http.last("/app_3_prod/android"));
		assertEquals(account.toString(), ApiAuthManager.loadAuthResult(false).toString());
		// XMPP: logged in with the account's credentials, fast auth from no last login, push registered
		assertEquals(TestAccount.XID, xmpp.user());
		assertNotNull(xmpp.await("<query xmlns=\"urn:xmpp:fast_auth\" last_login=\"0\"", 0));
		assertTrue(xmpp.await("push_register", 0).contains("<msisdn>" + TestAccount.MSISDN + "</msisdn>"));
	}
}
