package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.FakeXmppServer;
import com.jalletec.indoona.testing.TestAccount;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 50: the Apps tab lists the chats with connected apps (x-prefixed roster entries), named from
 * the third-party address book of /thirdparty/contact/list, and opens their chat; a roster entry
 * of an app contact not yet known is looked up with /thirdparty/contact/lookup.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyListTest {

	private FakeHttpServer http;
	private FakeXmppServer xmpp;
	private AppRunner runner;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		xmpp = new FakeXmppServer();
		runner = new AppRunner();
		// the tabs are built for a device with a SIM
		shadowOf((TelephonyManager) runner.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("it");
		TestAccount.storeSession(http, xmpp);
	}

	@After
	public void tearDown() throws Exception {
		runner.stop();
		http.stop();
		xmpp.stop();
	}

	@Test
	public void theAppsTabListsAppChatsLookedUpOnTheServer() throws Exception {
		JSONObject quizBot = new JSONObject().put("id", "a1").put("name", "Quiz")
				.put("contacts", new JSONArray().put(new JSONObject().put("xid", "xbot1").put("display_name", "Quiz Bot")));
		http.on("GET", "/2/thirdparty/contact/list", 200, new JSONObject().put("version", 1)
				.put("addressbook", new JSONArray().put(quizBot)).toString());
		http.on("POST", "/2/thirdparty/contact/lookup", 200, new JSONObject().put("lookup", new JSONArray().put(quizBot)).toString());

		final FragmentActivity main = (FragmentActivity) runner.launch();
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return xmpp.await("push_register", 0) != null;
			}
		}));
		// the server pushes the roster: a chat with an app contact the app does not know yet, and one with a user
		xmpp.push("<iq type='set' id='push1'><query xmlns='jabber:iq:roster'>"
				+ "<item jid='xbot1@" + TestAccount.DOMAIN + "' name='xbot1' subscription='both' contact='ext:a1'/>"
				+ "<item jid='u2@" + TestAccount.DOMAIN + "' name='Bob' subscription='both'/></query></iq>");
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				ThirdPartyListFragment apps = appsTab(main);
				return apps != null && apps.adapter.getItemCount() == 3 && http.last("/2/thirdparty/contact/list") != null
						&& ContactsService.getInstance().findContact("xbot1") != null;
			}
		}));
		assertEquals("xbot1", http.last("/2/thirdparty/contact/lookup").param("contact_xid"));
		assertEquals(Locale.getDefault().getLanguage(), http.last("/2/thirdparty/contact/list").param("lang"));

		// the headers (store, my apps), then the app chat under the contact's name; a tap opens the chat
		ThirdPartyListFragment apps = appsTab(main);
		RecyclerView list = (RecyclerView) apps.getView().findViewById(R.id.list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(2);
		assertEquals("Quiz Bot", ((TextView) row.itemView.findViewById(R.id.name_tv)).getText().toString());
		row.itemView.performClick();
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("xbot1@" + TestAccount.DOMAIN, chat.getStringExtra(ChatActivity.EXTRA_PEER_JID));
		assertEquals("Quiz Bot", chat.getStringExtra(ChatActivity.EXTRA_PEER_DISPLAY_NAME));
	}

	static ThirdPartyListFragment appsTab(FragmentActivity main) {
		if (main.getSupportFragmentManager().getFragments() != null)
		for (Fragment fragment : main.getSupportFragmentManager().getFragments())
			if (fragment instanceof ThirdPartyListFragment)
				return (ThirdPartyListFragment) fragment;
		return null;
	}
}
