/*
 * Runs the whole app with AppRunner against a FakeHttpServer and a FakeXmppServer, using a session
 * stored by TestAccount, and pushes stanzas into the live connection. The first test shows a chat
 * from a sender not in contacts sending a lookup IQ, a receipt going back to the sender, and the
 * sender being added as a contact named from the lookup answer. A second sender, x77, is looked up
 * through the HTTP contact lookup endpoint. The other test adds a group to the roster and checks
 * that a group message's notification is titled with the roster name. Waits poll conditions with
 * timeouts instead of fixed delays.
 */
package com.jalletec.indoona.core.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.FakeXmppServer;
import com.jalletec.indoona.testing.TestAccount;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Messages arriving in a running session (the app started from the launcher, connected to an XMPP server on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class MessageRouterTest {

	/**
	 * Owns the launched app; stopped first in tearDown, before either fake server goes away.
	 */
	private final AppRunner runner = new AppRunner();
	private FakeHttpServer http;
	private FakeXmppServer xmpp;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		xmpp = new FakeXmppServer();
		// Stores a session built from both fake servers before anything launches.
		TestAccount.storeSession(http, xmpp);
	}

	@After
	public void tearDown() throws Exception {
		runner.stop();
		http.stop();
		xmpp.stop();
	}

	/**
	 * A chat to the test user u1 from the given bare jid with resource phone, carrying a custom
	 * time element of 3000.
	 */
	private static String message(String id, String from, String body) {
		return "<message id='" + id + "' from='" + from + "/phone' to='u1@" + TestAccount.DOMAIN + "' type='chat'><body>" + body
				+ "</body><time xmlns='urn:xmpp:custom_time'>3000</time></message>";
	}

	/** Starts the app and waits until it is connected, with its roster and contacts. */
	private void launchUntilConnected() throws Exception {
		runner.launch();
		// Ready means connected, with a roster and a ContactsService instance; polled for up to
		// 20000 ms.
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return XmppGeneralManager.trimCompleted() != null && XmppGeneralManager.trimCompleted().isConnected()
						&& XmppGeneralManager.trimCompleted().getRoster() != null
						&& ContactsService.getInstance() != null;
			}
		}));
	}

	@Test
	public void aMessageFromAnUnknownUserIsDeliveredAfterLookingTheUserUp() throws Exception {
		launchUntilConnected();
		// The answer is set before the message is pushed, so the lookup the message causes can be
		// answered at once.
		xmpp.answer("urn:xmpp:lookup_request", "<query xmlns='urn:xmpp:lookup_request'><user xid='u3' name='Carl' contact='e164:+393330000003'/></query>");
		xmpp.push(message("m9", "u3@" + TestAccount.DOMAIN, "who am I"));
		// Waits up to 20000 ms for a stanza from the app matching the lookup namespace; null means
		// none came.
		String lookup = xmpp.await("urn:xmpp:lookup_request", 20000);
		assertNotNull(lookup);
		assertTrue(lookup, lookup.contains("<xid>u3</xid>"));
		// Polls with a zero timeout inside waitFor; the result is not asserted here, since the
		// assertNotNull below fails if no receipt came.
		runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return xmpp.await("id=\"m9\"", 0) != null;
			}
		});
		// delivered: the receipt goes back to the sender
		String receipt = xmpp.await("id=\"m9\"", 0);
		assertNotNull(receipt);
		// The receipt goes to the sender's bare jid, u3 at the test domain.
		assertTrue(receipt, receipt.contains("urn:xmpp:custom_receipts") && receipt.contains("to=\"u3@" + TestAccount.DOMAIN + "\""));
		UserAddress carl = ContactsService.getInstance().findContact("u3");
		assertNotNull(carl);
		assertEquals("Carl", carl.getName());

		// an id of an outside app's contact is looked up over REST
		http.on("POST", "/2/thirdparty/contact/lookup", 200, "{}");
		xmpp.push(message("m10", "x77@" + TestAccount.DOMAIN, "from an app"));
		FakeHttpServer.Request contactLookup = http.await("/2/thirdparty/contact/lookup", 20000);
		assertNotNull(contactLookup);
		// The request names the sender's local part as contact_xid.
		assertEquals("x77", contactLookup.param("contact_xid"));
	}

	@Test
	public void aGroupMessageIsNotifiedUnderTheGroupsRosterNameNotItsAvatarUrl() throws Exception {
		// Group jid on the group subdomain, used for the roster push, the wait and the message.
		final String group = "g1@group." + TestAccount.DOMAIN;
		launchUntilConnected();
		// the group joins the roster, with its name and avatar (its members are then asked for)
		xmpp.answer("urn:xmpp:custom_muc", "<query xmlns='urn:xmpp:custom_muc'><item jid='u2@" + TestAccount.DOMAIN + "' name='Bob'/></query>");
		// Roster push giving the group the name Trip and an avatar url; the notification title
		// must be the name, not the url.
		xmpp.push("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='" + group
				+ "' name='Trip' avatar='http://127.0.0.1/avatar/g1.jpg' subscription='both'/></query></iq>");
		// Waits until both the entry lookup and the roster know the group, so the message below is
		// not handled before the group exists.
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return XmppGeneralManager.trimCompleted().findEntry(group) != null && XmppGeneralManager.trimCompleted().getRoster().contains(group);
			}
		}));
		// A group message from the group jid, with the sender in its resource.
		xmpp.push("<message id='m11' from='" + group + "/+393330000002|u2|phone' type='groupchat'><body>hi all</body>"
				+ "<time xmlns='urn:xmpp:custom_time'>3000</time></message>");
		final NotificationManager manager = (NotificationManager) runner.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(manager).size() > 0;
			}
		}));
		// The title is the group's roster name.
		assertEquals("Trip", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle());
	}
}
