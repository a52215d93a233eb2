package com.jalletec.indoona.testing;

import com.jalletec.indoona.core.analytics.NetworkMonitor;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.operation.ApiAuthManager;
import com.jalletec.indoona.core.operation.MessagingService;
import com.jalletec.indoona.core.operation.PrefsCache;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts the app's stored state where it would be after the config download and a registration:
 * the main configuration (PrefsCache "KEY_MAIN_CONFIGURATION_RESULT"), the credentials, and the
 * authenticate/myself result ("KEY_AUTHENTICATE_OR_MYSELF_OR_ACTIVATE_RESULT"), all pointing at
 * fake servers on 127.0.0.1. A test may change the JSON objects before storing them.
 */
public class TestAccount {

	public static final String MSISDN = "+393331234567";
	public static final String PASSWORD = "secret-password";
	public static final String XID = "u1";
	public static final String XMPP_PASSWORD = "xmpp-password";
	public static final String DOMAIN = "chat.test";

	/**
	 * The main configuration: CoreAPI (REST core is CoreAPI + "/2"), CountryListAPI (path
	 * "/countries"), versionInfo equal to the app's version and RegValidation.Sender. No
	 * CaptivePortal: with a TestURL present, every failure counts as a captive portal.
	 */
	public static JSONObject mainConfig(FakeHttpServer http) throws JSONException {
		JSONObject config = new JSONObject();
		config.put("CoreAPI", http.url());
		config.put("CountryListAPI", http.url() + "/countries");
		config.put("versionInfo", new JSONObject().put("latest", "3.0.0").put("mandatory", "3.0.0"));
		config.put("RegValidation", new JSONObject().put("Sender", new JSONArray().put("+39123")));
		return config;
	}

	/** Stores the configuration as MainConfigRequest does (24 h), and drops the app's in-memory copies. */
	public static void storeMainConfig(JSONObject config) {
		reset();
		PrefsCache.putWithExpiry("KEY_MAIN_CONFIGURATION_RESULT", config.toString(), 24 * 60 * 60);
	}

	/** Points the configuration download (setting KEY_CONFIG_URL) at http, path /app_3_prod/android. */
	public static void pointConfigAt(FakeHttpServer http) {
		PrefsCache.put(new PrefsCache.PrefEntry("KEY_CONFIG_URL", http.url() + "/app_3_prod/android", 0));
	}

	/** The credentials, as the registration saves them. */
	public static void storeCredentials() {
		ApiAuthManager.saveCredentials(MSISDN, PASSWORD);
	}

	/**
	 * An active account as authenticate/myself answer it: upload_api at http + "/upload" (REST
	 * upload is then "/upload/2/..."), XMPP at xmpp (null:
	 * a closed port on 127.0.0.1), credentials XID / XMPP_PASSWORD.
	 */
	public static JSONObject authResult(FakeHttpServer http, FakeXmppServer xmpp) throws JSONException {
		JSONObject user = new JSONObject().put("id", "u1").put("status", "ACTIVE")
				.put("profile", new JSONObject().put("name", "Ann").put("surname", "Lee"));
		JSONObject credentials = new JSONObject()
				.put("xmessaging", new JSONObject().put("xid", XID).put("password", XMPP_PASSWORD));
		JSONObject privateInfo = new JSONObject().put("msisdn", MSISDN).put("country", "IT")
				.put("addressbook_version", 1).put("tp_addressbook_version", 1).put("credentials", credentials);
		JSONObject xmessaging = new JSONObject().put("domain", DOMAIN).put("group_domain", "group." + DOMAIN)
				.put("xmpp", new JSONObject().put("servers", new JSONArray().put("127.0.0.1"))
						.put("ports", new JSONArray().put(xmpp != null ? xmpp.port() : 9)));
		JSONObject configuration = new JSONObject().put("upload_api", http.url() + "/upload").put("xmessaging", xmessaging);
		return new JSONObject().put("user", user).put("private", privateInfo).put("configuration", configuration);
	}

	/** Stores the result as the authenticate/myself operation does (24 h). */
	public static void storeAuthResult(JSONObject result) {
		ApiAuthManager.setAuthResult(null);
		PrefsCache.putWithExpiry("KEY_AUTHENTICATE_OR_MYSELF_OR_ACTIVATE_RESULT", result.toString(), 86400);
	}

	/** All of the above for an active account on http and xmpp: configuration, its download address, credentials, auth result. */
	public static void storeSession(FakeHttpServer http, FakeXmppServer xmpp) throws JSONException {
		storeMainConfig(mainConfig(http));
		pointConfigAt(http);
		storeCredentials();
		storeAuthResult(authResult(http, xmpp));
	}

	/**
	 * Drops what outlives a test in memory: ApiAuthManager's config, token and auth result, and the
	 * REST queues (which answer an equal operation from their last result for a while).
	 */
	public static void reset() {
		AccountApi.release(null);
		MessagingService.destroy(null);
		ApiAuthManager.setMainConfig(null);
		ApiAuthManager.setAuthResult(null);
		try {
			Field token = ApiAuthManager.class.getDeclaredField("publicApiToken");
			token.setAccessible(true);
			token.set(null, null);
			// a network monitor that an earlier test's threads made for that test's Application
			Field monitor = NetworkMonitor.class.getDeclaredField("instance");
			monitor.setAccessible(true);
			monitor.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
