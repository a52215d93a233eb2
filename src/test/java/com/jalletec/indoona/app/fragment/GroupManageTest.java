/*
 * Drives a group chat end to end against fake HTTP and XMPP servers created fresh for each test.
 * setUp stores a session that points the app at them. Each test then starts ChatActivity on the
 * group's JID through AppRunner and waits until the archive query shows the chat is online. It
 * pushes stanzas from the server side and checks what the app sends back or shows. The first test
 * covers the members query on a join, inviting picked contacts and leaving after confirmation; the
 * second watches the call item's action view appear on a conference begin and vanish on its end.
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.view.View;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.FakeXmppServer;
import com.jalletec.indoona.testing.Sent;
import com.jalletec.indoona.testing.TestAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Job 25: managing a group from its chat: the members are asked from the server when one joins,
 * picked contacts are invited, and leaving the group closes the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupManageTest {

	/**
	 * Group JID on the test account's domain; both tests open the chat with it, and every pushed
	 * stanza names it as sender and room.
	 */
	private static final String GROUP = "g1@group." + TestAccount.DOMAIN;
	private final AppRunner runner = new AppRunner();
	private FakeHttpServer http;
	private FakeXmppServer xmpp;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		xmpp = new FakeXmppServer();
		// Must run before any activity starts, so the session the app reads at launch points at
		// these two fake servers.
		TestAccount.storeSession(http, xmpp);
	}

	@After
	public void tearDown() throws Exception {
		// The runner stops before the servers it talks to.
		runner.stop();
		http.stop();
		xmpp.stop();
	}

	@Test
	public void membersAreFetchedOnAJoinPickedContactsAreInvitedAndLeavingClosesTheChat() throws Exception {
		// Registered before the chat starts, so the members query the app sends under this
		// namespace is answered with Bob and Cleo.
		xmpp.answer("urn:xmpp:custom_muc", "<query xmlns='urn:xmpp:custom_muc'><item jid='u2@" + TestAccount.DOMAIN
				+ "' name='Bob'/><item jid='u3@" + TestAccount.DOMAIN + "' name='Cleo'/></query>");
		final ChatActivity chat = (ChatActivity) runner.start(new Intent(runner.app, ChatActivity.class).putExtra(ChatActivity.EXTRA_PEER_JID, GROUP));
		// The archive retrieve request is taken as the sign that the chat has its XMPP session up;
		// the wait polls for up to 20000 ms.
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return xmpp.stanzas().toString().contains("urn:xmpp:archive_retrieve");
			}
		}));

		// a member joins: the chat asks the server for the members
		xmpp.push("<message from='" + GROUP + "' type='groupchat'><x xmlns='urn:xmpp:custom_muc_notify' type='join' room='" + GROUP
				+ "'><target jid='u3@" + TestAccount.DOMAIN + "' name='Cleo'/><requester jid='u2@" + TestAccount.DOMAIN + "' name='Bob'/></x></message>");
		// The join notice must make the app send an occupants get for this room; the asserts check
		// that one was found and what it holds.
		String occupants = Sent.stanza(runner, xmpp, "action=\"occupants\"");
		assertNotNull(occupants);
		assertTrue(occupants, occupants.contains("room=\"" + GROUP + "\"") && occupants.contains("type=\"get\""));
		// Lets the main looper handle the members answer before the menu is used.
		runner.pump();

		// add: the picked contacts are invited
		shadowOf(chat).clickMenuItem(R.id.action_add_to_group);
		// The add item starts a contact picker for a result; the test takes that intent and
		// answers RESULT_OK with the single bare name u4.
		Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
		shadowOf(chat).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("RESULT_JIDS", new ArrayList<String>(Arrays.asList("u4"))));
		runner.pump();
		String invite = Sent.stanza(runner, xmpp, "action=\"invite\"");
		assertNotNull(invite);
		// The invite carries the full JID, so the bare name u4 comes out as u4 at the test domain.
		assertTrue(invite, invite.contains("room=\"" + GROUP + "\"") && invite.contains("<item jid=\"u4@" + TestAccount.DOMAIN + "\"/>"));

		// leave, once confirmed
		shadowOf(chat).clickMenuItem(R.id.action_leave_group);
		runner.pump();
		AlertDialog dialog = null;
		// The leave confirmation is whichever DialogFragment the chat holds; if there are several,
		// the last one in the list is used.
		for (Fragment fragment : chat.getSupportFragmentManager().getFragments())
			if (fragment instanceof DialogFragment)
				dialog = (AlertDialog) ((DialogFragment) fragment).getDialog();
		assertNotNull(dialog);
		// Only the positive button leads to the leave stanza, after which the chat must finish
		// with RESULT_OK.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runner.pump();
		String leave = Sent.stanza(runner, xmpp, "action=\"leave\"");
		assertNotNull(leave);
		assertTrue(leave, leave.contains("room=\"" + GROUP + "\""));
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return chat.isFinishing();
			}
		}));
		assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
	}

	/**
	 * Job 37 (the part that runs without a media stack): a conference beginning in the group shows
	 * a running call on the chat's call button; its end clears it.
	 */
	@Test
	public void aConferenceBeginMarksTheGroupCallRunningAndItsEndClearsIt() throws Exception {
		final ChatActivity chat = (ChatActivity) runner.start(new Intent(runner.app, ChatActivity.class).putExtra(ChatActivity.EXTRA_PEER_JID, GROUP));
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return xmpp.stanzas().toString().contains("urn:xmpp:archive_retrieve");
			}
		}));
		// Before any conference event, the call item has no action view.
		assertEquals(null, callActionView(chat));

		xmpp.push("<message from='" + GROUP + "' type='groupchat'><x xmlns='urn:xmpp:conf_call_event' action='begin' jid='" + GROUP + "'/></message>");
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return callActionView(chat) != null;
			}
		}));
		xmpp.push("<message from='" + GROUP + "' type='groupchat'><x xmlns='urn:xmpp:conf_call_event' action='end' jid='" + GROUP + "'/></message>");
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return callActionView(chat) == null;
			}
		}));
	}

	/** The action view of the call item in the chat's freshly prepared options menu. */
	private static View callActionView(ChatActivity chat) {
		// Invalidating and then idling the main looper makes the activity rebuild its options
		// menu, so the action view reflects the state after the last pushed event rather than the
		// menu built earlier.
		chat.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return MenuItemCompat.getActionView(shadowOf(chat).getOptionsMenu().findItem(R.id.action_call));
	}
}
