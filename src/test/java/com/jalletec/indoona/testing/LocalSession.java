package com.jalletec.indoona.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.operation.PrefsCache;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localserver.LocalServer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;

/**
 * The app against the server replacement in stubs/localserver, as the README's start runs it: the
 * server started on 127.0.0.1 and the configuration download pointed at it (setting
 * KEY_CONFIG_URL), on a phone with an Italian SIM. Accounts are registered on the server through
 * its REST side with the calls the app's registration makes.
 */
public class LocalSession {

	public final LocalServer server;
	public final AppRunner runner = new AppRunner();
	private static final Pattern TOKEN = Pattern.compile("session_token=\"([^\"]*)\"");
	private String token;

	public LocalSession() throws Exception {
		server = new LocalServer().start(0, 0);
		TelephonyManager telephony = (TelephonyManager) runner.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimCountryIso("it");
		shadowOf(telephony).setLine1Number("3331234567");
		TestAccount.reset();
		PrefsCache.put(new PrefsCache.PrefEntry("KEY_CONFIG_URL", server.configUrl(), 0));
	}

	/**
	 * Registers the number (authorize, send_auth_token, register with the PIN the server sent,
	 * authenticate, activate with the name) and returns the activate answer: the account's id,
	 * XMPP credentials and this server's addresses.
	 */
	public JSONObject register(String msisdn, String password, String name) throws Exception {
		rest("account/authorize");
		rest("account/send_auth_token", "msisdn", msisdn, "action", "registration", "format", "numeric", "force_sms", "true");
		rest("account/register", "msisdn", msisdn, "token", server.state.pins.get(msisdn), "password", password);
		rest("account/authenticate", "msisdn", msisdn, "password", password);
		return rest("account/activate", "name", name);
	}

	/**
	 * The app's own account: registered, its credentials stored as the app's registration stores
	 * them, then the app as after its start (configuration, authorize, authenticate, myself).
	 */
	public JSONObject registerApp(String msisdn, String name) throws Exception {
		String password = AccountApi.randomUuid();
		JSONObject account = register(msisdn, password, name);
		AccountApi.saveCredentials(msisdn, password);
		assertTrue(Operations.run(AccountApi.getOrCreateInstance(), new AccountApi.MyselfOperation(true)));
		return account;
	}

	/** A second client of an account registered here, logged in over XMPP with the credentials and address the REST side gave. */
	public static XMPPConnection client(JSONObject account) throws Exception {
		JSONObject credentials = account.getJSONObject("private").getJSONObject("credentials").getJSONObject("xmessaging");
		JSONObject xmessaging = account.getJSONObject("configuration").getJSONObject("xmessaging");
		XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration(xmessaging.getJSONObject("xmpp").getJSONArray("servers").getString(0),
				xmessaging.getJSONObject("xmpp").getJSONArray("ports").getInt(0), xmessaging.getString("domain")));
		connection.connect();
		connection.login(credentials.getString("xid"), credentials.getString("password"), "phone");
		return connection;
	}

	/** The account's XMPP address, as an answer of register gives it. */
	public static String jid(JSONObject account) throws Exception {
		return account.getJSONObject("user").getString("id") + "@"
				+ account.getJSONObject("configuration").getJSONObject("xmessaging").getString("domain");
	}

	/** A REST core call as the app makes it: a form POST with the session token, which the answer renews. */
	private JSONObject rest(String path, String... params) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.state.httpUrl + "/2/" + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		if (token != null)
			connection.setRequestProperty("Authorization", "chatappAuth realm=\"" + server.state.httpUrl + "\",session_token=\"" + token + "\"");
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2)
			form.append(i > 0 ? "&" : "").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(path, 200, connection.getResponseCode());
		Matcher matcher = TOKEN.matcher(String.valueOf(connection.getHeaderField("Authorized")));
		if (matcher.find())
			token = matcher.group(1);
		byte[] body = connection.getInputStream().readAllBytes();
		return body.length == 0 ? null : new JSONObject(new String(body, StandardCharsets.UTF_8));
	}

	public void stop() {
		runner.stop();
		server.stop();
	}
}
