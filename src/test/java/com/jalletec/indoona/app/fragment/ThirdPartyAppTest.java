/*
 * Drives the third-party app detail screen against a fake HTTP server in two scenarios: connecting
 * an app and disconnecting one already connected. setUp stores a main config, credentials and an
 * auth result whose configuration gains an open_platform entry with connect and management API
 * paths. It also builds the app JSON that detailIntent parses into the screen's Profile extra. The
 * connect test follows control from the detail's connect button to the scopes consent screen, then
 * the OTP request, the app server's connect, list and set calls, and the channels screen; next()
 * links these steps by waiting for each started activity. The disconnect test seeds a stored
 * address book and a fake XMPP server, then checks that confirming leads to the disconnect request
 * and the bot chat's archive deletion.
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ThirdPartyAppDetailActivity;
import com.jalletec.indoona.app.activity.ThirdPartyAppManageActivity;
import com.jalletec.indoona.app.activity.ThirdPartyAppScopesActivity;
import com.jalletec.indoona.app.dialog.ConditionAlertDialog;
import com.jalletec.indoona.core.model.Profile;
import com.jalletec.indoona.core.model.Setting2;
import com.jalletec.indoona.core.operation.StorageManager;
import com.jalletec.indoona.core.parser.AppDirectoryParser;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.FakeXmppServer;
import com.jalletec.indoona.testing.Operations;
import com.jalletec.indoona.testing.TestAccount;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 52 and 53: connecting an app from its detail (consent to its scopes, the OTP of
 * /thirdparty/otp/create handed to the app's own server, then its channels set there), and
 * disconnecting a connected one (/thirdparty/user/disconnect, then the address book again).
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyAppTest {

	/**
	 * Shared by both tests: routes are registered with http.on and the requests the app made are
	 * read back with http.last(path), which yields null when that path was never hit.
	 */
	private FakeHttpServer http;
	private AppRunner runner;
	/**
	 * App description shared by both tests; the disconnect test builds a separate object from its
	 * toString output before adding contacts.
	 */
	private JSONObject app;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		runner = new AppRunner();
		// Order matters: the main config and its endpoints are set before credentials and the auth
		// result are stored for the session.
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.pointConfigAt(http);
		TestAccount.storeCredentials();
		JSONObject account = TestAccount.authResult(http, null);
		// These relative paths are requested under the app's /quiz path on the fake server; for
		// example wp/connect is expected as POST /quiz/wp/connect, and wp/list and wp/set
		// likewise.
		account.getJSONObject("configuration").put("open_platform", new JSONObject().put("wordpress", new JSONObject()
				.put("connect_api", new JSONObject().put("direct_connect", "wp/connect"))
				.put("management_api", new JSONObject().put("list", "wp/list").put("set", "wp/set"))));
		TestAccount.storeAuthResult(account);
		// Two scopes are offered, which gives the two consent rows asserted later; only profile is
		// mandatory, so consent without it must send nothing while chat may be dropped.
		app = new JSONObject().put("id", "a1").put("name", "Quiz").put("domain", "quiz").put("big_icon_url", http.url() + "/quiz.png")
				.put("website_url", http.url() + "/quiz").put("connect_url", http.url() + "/quiz/connect")
				.put("management_url", http.url() + "/quiz/manage")
				.put("scopes", new JSONArray().put("profile").put("chat")).put("mandatory_scopes", new JSONArray().put("profile"));
	}

	@After
	public void tearDown() throws Exception {
		runner.stop();
		http.stop();
	}

	@Test
	public void connectingAnAppAsksConsentThenSetsItsChannels() throws Exception {
		// Scope metadata is keyed by scope name; the profile row's title is later read from the
		// consent list as "Your profile".
		http.on("GET", "/2/thirdparty/scope/list", 200, new JSONObject()
				.put("profile", new JSONObject().put("title", "Your profile").put("description", "name and avatar"))
				.put("chat", new JSONObject().put("title", "Chat").put("description", "messages")).toString());
		// The OTP 123456 is expected to be passed on unchanged as the otp parameter to every call
		// on the app's own server.
		http.on("POST", "/2/thirdparty/otp/create", 200, "{\"otp\":\"123456\",\"ttl\":\"300\"}");
		http.on("POST", "/quiz/wp/connect", 200, "{\"success\":true,\"data\":{}}");
		// One channel, news, already selected; it becomes channels.get(0) and is sent back in the
		// set call as {"news":true}.
		http.on("GET", "/quiz/wp/list", 200, "{\"success\":true,\"data\":{\"news\":{\"name\":\"News\",\"selected\":true}}}");
		http.on("POST", "/quiz/wp/set", 200, "{\"success\":true,\"data\":{}}");

		// Before connecting, the button carries the connect label and disconnect is hidden.
		Activity detail = runner.start(detailIntent());
		Button connect = (Button) detail.findViewById(R.id.connect);
		assertEquals(detail.getString(R.string.third_party_app_connect), connect.getText().toString());
		assertEquals(View.GONE, detail.findViewById(R.id.disconnect).getVisibility());
		connect.performClick();
		// Waits until the click has started the consent screen; only the intent is returned, so it
		// is started explicitly next.
		final Intent scopes = next(ThirdPartyAppScopesActivity.class);
		// The scope list is fetched in the device language.
		assertEquals(Locale.getDefault().getLanguage(), http.last("/2/thirdparty/scope/list").param("lang"));

		// consent: every scope offered checked; without the mandatory one nothing is sent
		Activity consent = runner.start(scopes);
		ListView list = (ListView) consent.findViewById(R.id.scopelist);
		// Header and footer views are subtracted, so 2 means exactly one row per offered scope.
		assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		// The first non-header adapter position is the profile scope's row.
		View profile = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("Your profile", ((TextView) profile.findViewById(R.id.name_tv)).getText().toString());
		CheckBox profileBox = (CheckBox) profile.findViewById(R.id.cbScope);
		assertTrue(profileBox.isChecked());
		// Unchecking profile leaves only the optional chat scope.
		profileBox.performClick();
		View accept = consent.findViewById(R.id.accept);
		accept.performClick();
		// After the pump, accept is still enabled and no OTP was requested: consent lacking the
		// mandatory scope is refused without any request.
		runner.pump();
		assertTrue(accept.isEnabled());
		assertNull(http.last("/2/thirdparty/otp/create"));
		// Re-checking profile restores both scopes, so this accept proceeds.
		profileBox.performClick();
		accept.performClick();

		// the OTP goes to the app's server, which then lists the channels to manage
		final Intent manage = next(ThirdPartyAppManageActivity.class);
		FakeHttpServer.Request create = http.last("/2/thirdparty/otp/create");
		assertEquals("a1", create.param("app_id"));
		// Scopes are sent space-separated in no fixed order, so the regex accepts either order.
		assertTrue(create.param("scopes").matches("(profile chat|chat profile)"));
		assertEquals("123456", http.last("/quiz/wp/connect").param("otp"));
		assertEquals("123456", http.last("/quiz/wp/list").param("otp"));
		// The default passed is true, so this only passes when the extra is present and false.
		assertFalse(manage.getBooleanExtra("EXTRA_THIRD_PARTY_WEB", true));
		// Unchecked cast of the serializable channels extra built from the app server's list
		// answer.
		List<Setting2> channels = (List<Setting2>) manage.getSerializableExtra(ThirdPartyAppChannelsFragment.EXTRA_CHANNELS);
		assertEquals("news", channels.get(0).getKey());

		// done on the channels (a screen restored from its saved state, as after the process was
		// gone): the choice is set on the app's server and the screen closes
		Bundle saved = new Bundle();
		// This first controller exists only to fill saved; the next line builds a fresh screen
		// from the same intent restored from that Bundle.
		Robolectric.buildActivity(ThirdPartyAppManageActivity.class, manage).setup().saveInstanceState(saved);
		final Activity channelsScreen = Robolectric.buildActivity(ThirdPartyAppManageActivity.class, manage).setup(saved).get();
		runner.pump();
		// Done sends the channel choice to the app server's set path.
		shadowOf(channelsScreen).clickMenuItem(R.id.done);
		// The screen finishes only after the set call, so waiting on isFinishing orders the
		// request check below.
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return channelsScreen.isFinishing();
			}
		}));
		FakeHttpServer.Request set = http.last("/quiz/wp/set");
		assertEquals("123456", set.param("otp"));
		// options maps each channel key to its selection.
		assertEquals("{\"news\":true}", set.param("options"));
	}

	@Test
	public void disconnectingAConnectedAppDropsItAndItsChats() throws Exception {
		// the third-party address book stored by an earlier session: the app is connected, with one bot
		JSONObject connected = new JSONObject(app.toString())
				.put("contacts", new JSONArray().put(new JSONObject().put("xid", "xbot1").put("display_name", "Quiz Bot")));
		// Stores the address book as a JSON array holding the app plus its bot xbot1, as a
		// previous session would; the run must report success.
		assertTrue(Operations.run(StorageManager.getOrCreate(),
				new StorageManager.ThirdPartyContactsWriteOperation(new JSONArray().put(connected).toString())));
		// After disconnecting, the server's address book is empty under a newer version number, 2.
		http.on("GET", "/2/thirdparty/contact/list", 200, new JSONObject().put("version", 2).put("addressbook", new JSONArray()).toString());
		http.on("POST", "/2/thirdparty/user/disconnect", 200, "{}");
		FakeXmppServer xmpp = new FakeXmppServer();
		// The custom privacy query is answered with an empty list.
		xmpp.answer("urn:xmpp:custom_privacy", "<query xmlns='urn:xmpp:custom_privacy'><list/></query>");
		JSONObject account = TestAccount.authResult(http, xmpp);
		// This session's configuration has an empty open_platform section.
		account.getJSONObject("configuration").put("open_platform", new JSONObject());
		TestAccount.storeAuthResult(account);

		final Activity detail = runner.start(detailIntent());
		final View disconnect = detail.findViewById(R.id.disconnect);
		final FakeXmppServer server = xmpp;
		// Waits both for the disconnect button, shown because the stored book lists the app as
		// connected, and for a push_register stanza on the XMPP server, meaning the session is up.
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return disconnect.getVisibility() == View.VISIBLE && server.await("push_register", 0) != null;
			}
		}));
		// a connected app with a management page offers to manage its services
		Button manage = (Button) detail.findViewById(R.id.connect);
		// The connect button is reused, relabeled to manage services.
		assertEquals(View.VISIBLE, manage.getVisibility());
		assertEquals(detail.getString(R.string.third_party_app_manage_services), manage.getText().toString());

		// confirmed with "delete the chats" checked
		disconnect.performClick();
		runner.pump();
		// The confirmation dialog is found by the fragment tag equal to ConditionAlertDialog's
		// canonical name.
		AlertDialog confirm = (AlertDialog) ((DialogFragment) ((FragmentActivity) detail).getSupportFragmentManager()
				.findFragmentByTag(ConditionAlertDialog.class.getCanonicalName())).getDialog();
		// Ticking the condition asks for the app's chats to be deleted as well.
		confirm.findViewById(R.id.condition).performClick();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return detail.isFinishing();
			}
		}));
		// The disconnect request names the app; the screen ends with RESULT_OK and its disconnect
		// button hidden.
		assertEquals("a1", http.last("/2/thirdparty/user/disconnect").param("app_id"));
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertEquals(View.GONE, disconnect.getVisibility());
		// the chats with the app's bots are deleted on the server
		assertTrue(xmpp.await("archive_delete", 20000).contains("to=\"xbot1@" + TestAccount.DOMAIN + "\""));
		// This server belongs only to this test, so it is stopped here rather than in tearDown.
		xmpp.stop();
	}

	/**
	 * The intent carries the Profile parsed from the app JSON under EXTRA_THIRD_PARTY_APP.
	 */
	private Intent detailIntent() throws Exception {
		Profile profile = AppDirectoryParser.parseApp(app);
		return new Intent(runner.app, ThirdPartyAppDetailActivity.class).putExtra("EXTRA_THIRD_PARTY_APP", profile);
	}

	/** Waits for the app to start an activity of the type, and returns its intent. */
	private Intent next(final Class<? extends Activity> type) throws Exception {
		// Clearing first means only an activity started after this call can satisfy the wait.
		runner.startedActivities.clear();
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return runner.startedActivity(type) != null;
			}
		}));
		return runner.startedActivity(type);
	}
}
