// Replacement for the app's configuration, REST core (CoreAPI + "/2") and REST upload (upload_api
// + "/2") servers, and for the own server of the directory's app with channels: see LocalServer.
// Its data files (main configuration, countries, app directory, sticker catalog, placeholder images
// in static/, the call rates and captive-portal welcome pages) are read from stubs/localserver/, where
// "$SERVER" stands for this server's address.
// Billing answers unpaid (402).
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestServer implements HttpHandler {

	static final String DATA = "stubs/localserver/";
	private static final int TOKEN_TTL = 3600;
	/** What a session token without an account may call; any other call needs an authenticated one. */
	private static final List<String> ANONYMOUS = Arrays.asList("account/send_auth_token", "account/auth_token_call",
			"account/register", "account/authenticate");
	private static final Pattern TOKEN = Pattern.compile("session_token=\"([^\"]*)\"");
	/** The paths of the third-party apps' own servers (see thirdParty), as the account answer gives them. */
	private static final String DIRECT_CONNECT = "connect";
	private static final String CHANNELS_LIST = "channels";
	private static final String CHANNELS_SET = "channels/set";

	/** A file uploaded or served: its name, mime type and bytes. */
	private static class Blob {
		final String name;
		final String type;
		final byte[] data;

		Blob(String name, String type, byte[] data) {
			this.name = name;
			this.type = type;
			this.data = data;
		}
	}

	/** A session token: the account it authenticated (null before authenticate) and its expiry. */
	private static class Session {
		String accountId;
		long expires;
	}

	private final ServerState state;
	/** The XMPP side, which puts a connected app's contacts into the account's roster. */
	private final XmppServer xmpp;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	/** Uploaded files by the path they are served at, and their descriptions by file id. */
	private final Map<String, Blob> blobs = new HashMap<String, Blob>();
	private final Map<String, JSONObject> files = new LinkedHashMap<String, JSONObject>();
	/** The files of each chat (see chatKey), oldest first. */
	private final Map<String, List<JSONObject>> galleries = new HashMap<String, List<JSONObject>>();
	private HttpServer server;

	public RestServer(ServerState state, XmppServer xmpp) {
		this.state = state;
		this.xmpp = xmpp;
	}

	/** Listens on 127.0.0.1 at port (0: a free one) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = new HashMap<String, String>();
		Map<String, Blob> parts = new HashMap<String, Blob>();
		try {
			readParams(exchange, params, parts);
			if (path.equals("/app_3_prod/android"))
				reply(exchange, 200, data("config.json"));
			else if (path.equals("/countries"))
				reply(exchange, 200, data("countries.json"));
			// the captive-portal test URL, as a network that is not captive answers it
			else if (path.equals("/generate_204"))
				reply(exchange, 204, null);
			else if (path.matches("/\\w+\\.html") && Files.exists(Paths.get(DATA + path)))
				serve(exchange, new Blob(path.substring(1), "text/html; charset=UTF-8", Files.readAllBytes(Paths.get(DATA + path))));
			else if (path.startsWith("/static/"))
				serve(exchange, staticFile(path.substring(8)));
			else if (path.startsWith("/files/"))
				serve(exchange, blobs.get(path));
			else if (path.startsWith("/apps/"))
				thirdParty(exchange, path.substring(6), params);
			// the app sends only its uploads to upload_api + "/2"; its other calls of the upload
			// API (avatar/clear, xmessaging/...) go to CoreAPI + "/2": both answer all paths
			else if (path.startsWith("/2/") || path.startsWith("/upload/2/"))
				api(exchange, path.substring(path.indexOf("/2/") + 3), params, parts);
			else
				reply(exchange, 404, null);
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, null);
		}
	}

	/**
	 * The session token of the Authorization header is checked (an unknown or expired one: 401, or
	 * 403 with an Authorized header on the calls before authentication, so that the app authorizes
	 * again) and renewed through the Authorized header of the answer.
	 */
	private void api(HttpExchange exchange, String name, Map<String, String> params, Map<String, Blob> parts) throws Exception {
		if (name.equals("account/authorize")) {
			authorized(exchange, newSession());
			reply(exchange, 200, null);
			return;
		}
		Matcher matcher = TOKEN.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
		String token = matcher.find() ? matcher.group(1) : null;
		Session session = sessions.get(token);
		if (session != null && session.expires < System.currentTimeMillis()) {
			sessions.remove(token);
			session = null;
		}
		ServerState.Account me = session == null || session.accountId == null ? null : state.account(session.accountId);
		if (session == null && ANONYMOUS.contains(name)) {
			exchange.getResponseHeaders().set("Authorized", "chatappAuth realm=\"" + state.httpUrl + "\"");
			reply(exchange, 403, null);
			return;
		}
		if (me == null && !ANONYMOUS.contains(name)) {
			reply(exchange, 401, null);
			return;
		}
		session.expires = System.currentTimeMillis() + TOKEN_TTL * 1000L;
		authorized(exchange, token);
		Object answer = answer(name, me, session, params, parts);
		if (answer instanceof Integer)
			reply(exchange, (Integer) answer, null);
		else
			reply(exchange, 200, answer);
	}

	/** The answer to a REST call: a JSON object or array, or an HTTP status. */
	private Object answer(String name, ServerState.Account me, Session session, Map<String, String> params, Map<String, Blob> parts)
			throws Exception {
		String msisdn = params.get("msisdn");
		ServerState.Account account = msisdn == null ? null : state.accountByMsisdn(msisdn);
		switch (name) {
		case "account/send_auth_token":
		case "account/auth_token_call":
			// a call tells the PIN already sent, if any
			String pin = name.endsWith("call") && state.pins.containsKey(msisdn) ? state.pins.get(msisdn)
					: String.format("%04d", random.nextInt(10000));
			state.pins.put(msisdn, pin);
			System.out.println((name.endsWith("call") ? "Call to " : "SMS to ") + msisdn + ": PIN " + pin);
			return new JSONObject();
		case "account/register":
			pin = state.pins.get(msisdn);
			if (pin == null || !pin.equals(params.get("token")))
				return 401;
			state.pins.remove(msisdn);
			if (account == null) {
				synchronized (state) {
					account = new ServerState.Account(msisdn, "u" + (state.byId.size() + 1));
					state.add(account);
				}
				account.country = country(msisdn);
				account.xmppPassword = token();
				account.settings.put("avatar_privacy", "all");
				account.settings.put("description_privacy", "all");
				account.settings.put("push_text_privacy", "false");
			}
			account.password = params.get("password");
			return new JSONObject();
		case "account/authenticate":
			if (account == null || account.password == null || !account.password.equals(params.get("password")))
				return 401;
			session.accountId = account.id;
			return accountJson(account);
		case "account/activate":
			me.active = true;
			// and keeps the profile as update_profile does
		case "account/update_profile":
			me.name = params.get("name");
			me.surname = params.get("surname");
			// and answers the account as myself does
		case "account/myself":
			return accountJson(me);
		case "account/update_settings":
			// the app sends push_text_privacy as 1/0 and reads it as "true"/"false"; a key not sent is kept
			for (String key : new String[] { "avatar_privacy", "description_privacy", "push_text_privacy" })
				if (params.containsKey(key))
					me.settings.put(key, key.startsWith("push") ? String.valueOf(params.get(key).equals("1")) : params.get(key));
			return new JSONObject();
		case "account/logout":
			sessions.values().remove(session);
			return new JSONObject();
		case "account/measure/send":
			return new JSONObject();
		case "contact/add":
			if ("true".equals(params.get("reset")))
				me.addressBook.clear();
			JSONArray sent = new JSONArray(params.get("contacts"));
			for (int i = 0; i < sent.length(); i++)
				me.addressBook.add(sent.getJSONObject(i).getString("msisdn"));
			me.addressBookVersion++;
			return addressBook(me, "true".equals(params.get("include_contacts")));
		case "contact/delete":
			JSONArray deleted = new JSONArray(params.get("msisdns"));
			for (int i = 0; i < deleted.length(); i++)
				me.addressBook.remove(deleted.getString(i));
			me.addressBookVersion++;
			// and answers the address book as get does
		case "contact/get":
			return addressBook(me, true);
		case "contact/lookup":
			Set<String> numbers = new LinkedHashSet<String>(strings(new JSONArray(params.get("msisdns"))));
			if ("true".equals(params.get("with_all_contacts")))
				numbers.addAll(me.addressBook);
			return appContacts(me, numbers);
		case "thirdparty/application/store":
			JSONObject directory = data("apps.json");
			JSONArray categories = directory.getJSONArray("categories");
			for (int i = 0; i < categories.length(); i++)
				categories.getJSONObject(i).put("apps", new JSONArray(apps(categories.getJSONObject(i).getString("id"), null)));
			return new JSONObject().put("categories", categories);
		case "thirdparty/application/paged_list":
			List<JSONObject> found = apps(params.get("tags"), null);
			int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : found.size();
			int from = Math.min(found.size(), (params.containsKey("page") ? Integer.parseInt(params.get("page")) - 1 : 0) * count);
			return new JSONObject().put("total_match", String.valueOf(found.size()))
					.put("applications", new JSONArray(found.subList(from, Math.min(found.size(), from + count))));
		case "thirdparty/application/detail":
			found = apps(null, params.containsKey("app_id") ? params.get("app_id") : params.get("client_id"));
			return found.isEmpty() ? (Object) 404 : found.get(0);
		case "thirdparty/scope/list":
			return data("apps.json").getJSONObject("scopes");
		case "thirdparty/otp/create":
		case "thirdparty/authorization_code/get":
			if (apps(null, params.get("app_id")).isEmpty())
				return 404;
			if (name.endsWith("get")) {
				connect(me, params.get("app_id"));
				return new JSONObject().put("code", token());
			}
			String otp = String.format("%06d", random.nextInt(1000000));
			me.otps.put(otp, params.get("app_id"));
			return new JSONObject().put("otp", otp).put("ttl", "300");
		case "thirdparty/user/disconnect":
			if (me.apps.remove(params.get("app_id")) != null) {
				me.appsVersion++;
				xmpp.appConnected(me, apps(null, params.get("app_id")).get(0), false);
			}
			return new JSONObject();
		case "thirdparty/contact/list":
			JSONArray connected = new JSONArray();
			for (String app : me.apps.keySet())
				connected.put(apps(null, app).get(0));
			return new JSONObject().put("version", me.appsVersion).put("addressbook", connected);
		case "thirdparty/contact/lookup":
			JSONArray lookup = new JSONArray();
			for (JSONObject app : apps(null, null)) {
				JSONArray contacts = app.optJSONArray("contacts");
				for (int i = 0; contacts != null && i < contacts.length(); i++)
					if (contacts.getJSONObject(i).getString("xid").equals(params.get("contact_xid")))
						lookup.put(app);
			}
			return new JSONObject().put("lookup", lookup);
		case "voip/credit/info":
			return new JSONObject().put("balance", "0").put("free_seconds", "0").put("max_free_seconds", 0)
					.put("currency_code", "EUR").put("renew_timestamp", "0");
		case "voip/credit/webshop":
		case "payment/init":
			return 402;
		case "avatar/upload":
			me.avatarUrl = store(parts.get("media")).getString("url");
			return new JSONObject().put("avatar_url", me.avatarUrl);
		case "avatar/clear":
			me.avatarUrl = null;
			return new JSONObject();
		case "xmessaging/file_upload":
			Blob file = parts.get("file");
			JSONObject info = new JSONObject().put("id", "f" + (files.size() + 1)).put("type", type(file.type))
					.put("name", file.name).put("message_id", params.get("message_id"))
					.put("message_time", System.currentTimeMillis()).put("file", store(file));
			if (parts.containsKey("preview"))
				info.put("preview", store(parts.get("preview")));
			files.put(info.getString("id"), info);
			// a file with no chat (a group's picture) goes into no chat's gallery
			if (params.containsKey("chat_xid"))
				gallery(me, params.get("chat_xid")).add(info);
			return info;
		case "xmessaging/file_info":
			info = file(params.get("file_id"));
			return info == null ? (Object) 404 : info;
		case "xmessaging/file_forward":
			info = file(params.get("file_id"));
			if (info == null)
				return 404;
			info = new JSONObject(info.toString()).put("id", "f" + (files.size() + 1));
			files.put(info.getString("id"), info);
			return info;
		case "xmessaging/file_gallery":
			List<JSONObject> chat = new ArrayList<JSONObject>(gallery(me, params.get("chat_xid")));
			Collections.reverse(chat);
			int start = 0;
			// max_id: the message id of the last file the app holds
			for (int i = 0; params.containsKey("max_id") && i < chat.size(); i++)
				if (chat.get(i).optString("message_id").equals(params.get("max_id")))
					start = i + 1;
			int end = params.containsKey("count") ? Math.min(chat.size(), start + Integer.parseInt(params.get("count"))) : chat.size();
			return new JSONObject().put("total_count", String.valueOf(end - start)).put("files", new JSONArray(chat.subList(start, end)));
		case "xmessaging/push_notification/suspend":
			int ttl = Integer.parseInt(params.get("ttl"));
			me.suspended.put(params.get("chat_xid"), ttl > 0 ? System.currentTimeMillis() + ttl * 1000L : Long.MAX_VALUE);
			return new JSONObject();
		case "xmessaging/push_notification/resume":
			me.suspended.remove(params.get("chat_xid"));
			return new JSONObject();
		case "xmessaging/push_notification/suspended":
			JSONArray suspended = new JSONArray();
			for (Map.Entry<String, Long> chatXid : me.suspended.entrySet()) {
				long left = (chatXid.getValue() - System.currentTimeMillis()) / 1000;
				if (chatXid.getValue() == Long.MAX_VALUE)
					suspended.put(new JSONObject().put("chat_xid", chatXid.getKey()).put("blocked", true));
				else if (left > 0)
					suspended.put(new JSONObject().put("chat_xid", chatXid.getKey()).put("time_left", left));
			}
			return suspended;
		case "xmessaging/stickers/catalog":
			return stickers(me);
		case "xmessaging/stickers/purchase":
		case "xmessaging/stickers/uninstall":
			String familyId = params.get("family_id");
			JSONObject family = data("stickers.json").getJSONObject("stickers").optJSONObject(familyId);
			if (family == null)
				return 404;
			if (name.endsWith("uninstall"))
				me.stickersRemoved.add(familyId);
			else if (family.getInt("price") > 0)
				return 402;
			else if (me.stickersRemoved.remove(familyId) || !me.stickersGot.containsKey(familyId))
				me.stickersGot.put(familyId, System.currentTimeMillis() / 1000);
			return stickers(me).getJSONObject("stickers").getJSONObject(familyId);
		}
		return 404;
	}

	/** The account as authenticate, activate and myself answer it, with this server's addresses. */
	private JSONObject accountJson(ServerState.Account account) throws JSONException {
		JSONObject user = new JSONObject().put("id", account.id).put("status", account.active ? "ACTIVE" : "PENDING");
		if (account.name != null)
			user.put("profile", new JSONObject().put("name", account.name).put("surname", account.surname).put("avatar_url", account.avatarUrl));
		String sip = "@" + ServerState.DOMAIN;
		JSONObject credentials = new JSONObject()
				.put("xmessaging", new JSONObject().put("xid", account.id).put("password", account.xmppPassword))
				.put("voip", new JSONObject().put("indoona_impu", account.id).put("pstn_impu", account.id)
						.put("impi", account.id).put("password", account.xmppPassword));
		JSONObject privateInfo = new JSONObject().put("msisdn", account.msisdn).put("country", account.country)
				.put("addressbook_version", account.addressBookVersion).put("tp_addressbook_version", account.appsVersion)
				.put("settings", new JSONObject(account.settings)).put("credentials", credentials);
		JSONObject xmessaging = new JSONObject().put("domain", ServerState.DOMAIN).put("group_domain", ServerState.GROUP_DOMAIN)
				.put("xmpp", new JSONObject().put("servers", new JSONArray().put("127.0.0.1")).put("ports", new JSONArray().put(state.xmppPort)))
				.put("stickers", new JSONObject().put("url", state.httpUrl + "/static").put("modified_at", data("stickers.json").getLong("modified_at")));
		JSONObject limits = new JSONObject().put("picture_max_size", 5 << 20).put("picture_max_resolution", new JSONArray().put(1600).put(1600))
				.put("picture_compression", 0.8).put("movie_max_size", 20 << 20).put("sound_max_size", 5 << 20).put("file_max_size", 20 << 20);
		JSONObject node = new JSONObject().put("name", "local").put("proxy_servers", new JSONArray().put("127.0.0.1"))
				.put("proxy_ports", new JSONArray().put(5060)).put("turn_servers", new JSONArray().put("127.0.0.1")).put("turn_port", 3478);
		JSONObject voip = new JSONObject().put("domain", ServerState.DOMAIN).put("turn_enabled", false)
				.put("ims_nodes", new JSONArray().put(node)).put("conference_call_uri", ServerState.CONFERENCE).put("registration_expire_time", 3600)
				.put("audio_codecs", new JSONArray().put("opus/48000").put("PCMA/8000")).put("video_codecs", new JSONArray().put("VP8/90000"));
		JSONObject openPlatform = new JSONObject().put("wordpress", new JSONObject()
				.put("connect_api", new JSONObject().put("direct_connect", DIRECT_CONNECT))
				.put("management_api", new JSONObject().put("list", CHANNELS_LIST).put("set", CHANNELS_SET)));
		JSONObject configuration = new JSONObject().put("upload_api", state.httpUrl + "/upload").put("indoona_fares", state.httpUrl + "/rates.html").put("limits", limits)
				.put("xmessaging", xmessaging).put("voip", voip).put("open_platform", openPlatform);
		return new JSONObject().put("user", user).put("private", privateInfo).put("configuration", configuration);
	}

	/**
	 * The third-party apps' own servers, at the app's website_url ("$SERVER/apps/" + app id) with
	 * the open-platform paths of the account answer. Each call takes, once, an OTP that
	 * thirdparty/otp/create made for an account and that app: the direct connect connects the app
	 * for the account; the management list answers the app's channels as the account chose them,
	 * and the set keeps a choice ("options": channel id -> on).
	 */
	private void thirdParty(HttpExchange exchange, String path, Map<String, String> params) throws Exception {
		String appId = path.substring(0, Math.max(0, path.indexOf('/')));
		String call = path.substring(appId.length() + 1);
		List<JSONObject> app = apps(null, appId);
		ServerState.Account account = null;
		synchronized (state) {
			for (ServerState.Account each : state.byId.values())
				if (appId.equals(each.otps.get(params.get("otp"))))
					account = each;
		}
		if (app.isEmpty() || !Arrays.asList(DIRECT_CONNECT, CHANNELS_LIST, CHANNELS_SET).contains(call)) {
			reply(exchange, 404, null);
			return;
		}
		if (account == null || !call.equals(DIRECT_CONNECT) && !account.apps.containsKey(appId)) {
			reply(exchange, 403, null);
			return;
		}
		account.otps.remove(params.get("otp"));
		JSONObject channels = app.get(0).optJSONObject("channels");
		channels = channels == null ? new JSONObject() : channels;
		if (call.equals(DIRECT_CONNECT))
			connect(account, appId);
		else if (call.equals(CHANNELS_SET)) {
			JSONObject options = new JSONObject(params.get("options"));
			for (Iterator<String> ids = options.keys(); ids.hasNext();) {
				String id = ids.next();
				if (channels.has(id))
					account.apps.get(appId).put(id, options.getBoolean(id));
			}
		}
		JSONObject data = new JSONObject();
		if (call.equals(CHANNELS_LIST))
			for (Iterator<String> ids = channels.keys(); ids.hasNext();) {
				String id = ids.next();
				Boolean chosen = account.apps.get(appId).get(id);
				data.put(id, chosen == null ? channels.getJSONObject(id) : channels.getJSONObject(id).put("selected", chosen));
			}
		reply(exchange, 200, new JSONObject().put("success", true).put("data", data));
	}

	/** Connects the app for the account (with no channels chosen yet), once: its contacts enter the account's roster. */
	private void connect(ServerState.Account account, String appId) throws JSONException {
		if (!account.apps.containsKey(appId)) {
			account.apps.put(appId, new LinkedHashMap<String, Boolean>());
			account.appsVersion++;
			xmpp.appConnected(account, apps(null, appId).get(0), true);
		}
	}

	/** The account's address book version and, when asked, the accounts among its numbers. */
	private JSONObject addressBook(ServerState.Account me, boolean withContacts) throws JSONException {
		JSONObject answer = new JSONObject().put("version", me.addressBookVersion);
		return withContacts ? answer.put("indoona_contacts", appContacts(me, me.addressBook)) : answer;
	}

	/** The active accounts (other than me) that the numbers, as my device has them, belong to. */
	private JSONArray appContacts(ServerState.Account me, Iterable<String> numbers) throws JSONException {
		Map<ServerState.Account, JSONObject> found = new LinkedHashMap<ServerState.Account, JSONObject>();
		for (String number : numbers) {
			ServerState.Account other = state.accountByMsisdn(e164(me, number));
			if (other == null || !other.active || other == me)
				continue;
			if (!found.containsKey(other))
				found.put(other, new JSONObject().put("xid", other.id).put("name", other.name).put("surname", other.surname)
						.put("e164", other.msisdn).put("avatar", other.avatarUrl).put("msisdns", new JSONArray()));
			found.get(other).getJSONArray("msisdns").put(number);
		}
		return new JSONArray(found.values());
	}

	/** A number as a device has it, in E.164: national numbers in the country of me. */
	private String e164(ServerState.Account me, String number) throws JSONException {
		String digits = number.replaceAll("[^0-9]", "");
		if (number.trim().startsWith("+"))
			return "+" + digits;
		if (digits.startsWith("00"))
			return "+" + digits.substring(2);
		return "+" + data("countries.json").getJSONObject(me.country).getString("cc") + digits;
	}

	/** The country (ISO code) whose calling code starts the number, the longest one. */
	private String country(String msisdn) throws JSONException {
		JSONObject countries = data("countries.json");
		String country = null;
		for (Iterator<String> codes = countries.keys(); codes.hasNext();) {
			String code = codes.next();
			String cc = countries.getJSONObject(code).getString("cc");
			if (msisdn.startsWith("+" + cc) && (country == null || cc.length() > countries.getJSONObject(country).getString("cc").length()))
				country = code;
		}
		return country;
	}

	/** Apps of the directory: those tagged tag (null: any) with the id (null: any). */
	private List<JSONObject> apps(String tag, String id) throws JSONException {
		List<JSONObject> apps = new ArrayList<JSONObject>();
		JSONArray all = data("apps.json").getJSONArray("applications");
		for (int i = 0; i < all.length(); i++) {
			JSONObject app = all.getJSONObject(i);
			if ((tag == null || strings(app.getJSONArray("tags")).contains(tag)) && (id == null || id.equals(app.getString("id"))))
				apps.add(app);
		}
		return apps;
	}

	/** The sticker catalog as the account has it: families got and removed. */
	private JSONObject stickers(ServerState.Account me) throws JSONException {
		JSONObject catalog = data("stickers.json").put("storage", state.httpUrl + "/static");
		for (String id : me.stickersGot.keySet())
			catalog.getJSONObject("stickers").getJSONObject(id).put("purchased", me.stickersGot.get(id));
		for (String id : me.stickersRemoved)
			catalog.getJSONObject("stickers").getJSONObject(id).put("uninstalled", true);
		return catalog;
	}

	/** A placeholder image, or a sticker family's archive of its images. */
	private Blob staticFile(String name) throws IOException, JSONException {
		if (name.contains("/") || name.contains(".."))
			return null;
		if (name.endsWith(".png"))
			return Files.exists(Paths.get(DATA + "static/" + name)) ? new Blob(name, "image/png", Files.readAllBytes(Paths.get(DATA + "static/" + name))) : null;
		JSONObject families = data("stickers.json").getJSONObject("stickers");
		for (Iterator<String> ids = families.keys(); ids.hasNext();) {
			JSONObject family = families.getJSONObject(ids.next());
			if (!family.getString("archive").equals(name))
				continue;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			for (String image : strings(family.getJSONArray("ids"))) {
				zip.putNextEntry(new ZipEntry(image));
				zip.write(Files.readAllBytes(Paths.get(DATA + "static/" + image)));
			}
			zip.close();
			return new Blob(name, "application/zip", bytes.toByteArray());
		}
		return null;
	}

	/** Keeps an uploaded file, served back at the URL of the description returned. */
	private JSONObject store(Blob blob) throws IOException, JSONException {
		String path = "/files/" + (blobs.size() + 1) + "/" + URLEncoder.encode(blob.name, "UTF-8");
		blobs.put(path, blob);
		return new JSONObject().put("url", state.httpUrl + path).put("mime_type", blob.type).put("size", blob.data.length);
	}

	/** A file's description by its id or by its URL. */
	private JSONObject file(String idOrUrl) throws JSONException {
		for (JSONObject info : files.values())
			if (info.getString("id").equals(idOrUrl) || info.getJSONObject("file").getString("url").equals(idOrUrl))
				return info;
		return null;
	}

	/** The files of a chat: a group's, or those of the two accounts of a one-to-one chat. */
	private List<JSONObject> gallery(ServerState.Account me, String chatXid) {
		String peer = chatXid.contains("@") ? chatXid.substring(0, chatXid.indexOf('@')) : chatXid;
		String key = state.account(peer) == null ? peer : me.id.compareTo(peer) < 0 ? me.id + "|" + peer : peer + "|" + me.id;
		if (!galleries.containsKey(key))
			galleries.put(key, new ArrayList<JSONObject>());
		return galleries.get(key);
	}

	private static String type(String mimeType) {
		return mimeType.startsWith("image/") ? "picture" : mimeType.startsWith("video/") ? "movie" : mimeType.startsWith("audio/") ? "sound" : "file";
	}

	private static List<String> strings(JSONArray array) throws JSONException {
		List<String> strings = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++)
			strings.add(array.getString(i));
		return strings;
	}

	private JSONObject data(String file) throws JSONException {
		try {
			return new JSONObject(new String(Files.readAllBytes(Paths.get(DATA + file)), StandardCharsets.UTF_8).replace("$SERVER", state.httpUrl));
		} catch (IOException e) {
			throw new JSONException(e.toString());
		}
	}

	private String newSession() {
		String token = token();
		Session session = new Session();
		session.expires = System.currentTimeMillis() + TOKEN_TTL * 1000L;
		sessions.put(token, session);
		return token;
	}

	private String token() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes)
			token.append(String.format("%02x", b));
		return token.toString();
	}

	private void authorized(HttpExchange exchange, String token) {
		exchange.getResponseHeaders().set("Authorized",
				"chatappAuth realm=\"" + state.httpUrl + "\",session_token=\"" + token + "\",ttl=" + TOKEN_TTL);
	}

	/** Query and form parameters into params; multipart files into parts (their text fields into params). */
	private static void readParams(HttpExchange exchange, Map<String, String> params, Map<String, Blob> parts) throws IOException {
		decode(exchange.getRequestURI().getRawQuery(), params);
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (!type.startsWith("multipart/form-data")) {
			decode(new String(body, StandardCharsets.UTF_8), params);
			return;
		}
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0)
				continue;
			String head = part.substring(0, split);
			byte[] data = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			String name = between(head, "; name=\"");
			String fileName = between(head, "filename=\"");
			if (fileName == null)
				params.put(name, new String(data, StandardCharsets.UTF_8));
			else
				parts.put(name, new Blob(fileName, head.substring(head.indexOf("Content-Type: ") + 14).trim(), data));
		}
	}

	private static String between(String text, String start) {
		int from = text.indexOf(start);
		return from < 0 ? null : text.substring(from + start.length(), text.indexOf('"', from + start.length()));
	}

	private static void decode(String encoded, Map<String, String> params) throws IOException {
		if (encoded == null || encoded.isEmpty())
			return;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static void serve(HttpExchange exchange, Blob blob) throws IOException {
		if (blob == null) {
			reply(exchange, 404, null);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", blob.type);
		send(exchange, 200, blob.data);
	}

	private static void reply(HttpExchange exchange, int status, Object json) throws IOException {
		if (json != null)
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		send(exchange, status, json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
