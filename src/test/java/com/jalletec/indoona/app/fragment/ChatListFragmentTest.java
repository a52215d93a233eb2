/*
 * Tests the Chats tab of the main screen against fake HTTP and XMPP servers. openChats launches
 * the app, waits until the session is connected and has a roster, and finds the ChatListFragment.
 * pushChatWithBob has the server push a roster item carrying a last message and an unread count.
 * The tests then tap, create or delete chats, checking the stanzas the app sends and the rows the
 * list shows. Rows are read as text by binding fresh view holders rather than reading laid-out
 * children.
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.ChatMultiUserInitializerActivity;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.FakeXmppServer;
import com.jalletec.indoona.testing.TestAccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Chats tab of the main screen, with the app's services connected to an XMPP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest {

	private static final String PEER = "u2@" + TestAccount.DOMAIN;
	private final AppRunner runner = new AppRunner();
	private FakeHttpServer http;
	private FakeXmppServer xmpp;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		xmpp = new FakeXmppServer();
		// The session pointing at both fake servers is stored before the app launches, so its
		// services connect to them.
		TestAccount.storeSession(http, xmpp);
		// Main shows its tabs once both the account's and the SIM's country are known
		shadowOf((TelephonyManager) runner.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("it");
	}

	@After
	public void tearDown() throws Exception {
		// The runner stops first, then both servers.
		runner.stop();
		http.stop();
		xmpp.stop();
	}

	/** The Chats tab, once the session is connected and the stored roster loaded. */
	private ChatListFragment openChats() throws Exception {
		// The wait asserts that within 20 seconds the session is connected and has a roster. If no
		// ChatListFragment is attached after that, the test fails and lists the fragments that are
		// attached.
		final FragmentActivity main = (FragmentActivity) runner.launch();
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return XmppGeneralManager.trimCompleted() != null && XmppGeneralManager.trimCompleted().isConnected()
						&& XmppGeneralManager.trimCompleted().getRoster() != null;
			}
		}));
		for (Fragment fragment : main.getSupportFragmentManager().getFragments())
			if (fragment instanceof ChatListFragment)
				return (ChatListFragment) fragment;
		throw new AssertionError("no chat list in " + main.getSupportFragmentManager().getFragments());
	}

	/** The texts of the list's rows, each row's texts joined by "|". */
	private static List<String> rows(ChatListFragment chats) {
		// Each position gets a new holder of its own view type and is bound with bindViewHolder,
		// so row texts are read without the RecyclerView laying the rows out.
		RecyclerView list = (RecyclerView) chats.getView().findViewById(R.id.list);
		RecyclerView.Adapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			List<String> texts = new ArrayList<String>();
			texts(holder.itemView, texts);
			rows.add(android.text.TextUtils.join("|", texts));
		}
		return rows;
	}

	/**
	 * Only a view's own visibility is checked, so hidden or empty TextViews are skipped, but
	 * visible children of a hidden parent are still collected.
	 */
	private static void texts(View view, List<String> texts) {
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), texts);
	}

	/** The server pushes the roster entry of a chat with Bob: last message "see you" (time 5000), 2 unread. */
	private void pushChatWithBob(final ChatListFragment chats) throws Exception {
		// The last message is escaped with &lt; and &gt; into the item's last_message element. The
		// item also carries the display name, subscription both, 2 unread and the group
		// Conversations.
		String last = "<message id='l1' from='" + PEER + "/phone' to='u1@" + TestAccount.DOMAIN + "' type='chat'><body>see you</body>"
				+ "<time xmlns='urn:xmpp:custom_time'>5000</time></message>";
		xmpp.push("<iq type='set' id='push1'><query xmlns='jabber:iq:roster' ver='2'><item jid='" + PEER + "' name='Bob' subscription='both' unread='2'>"
				+ "<group>Conversations</group><last_message>" + last.replace("<", "&lt;").replace(">", "&gt;") + "</last_message></item></query></iq>");
		// This wait's result is ignored; the callers' assertions on the rows are what fail.
		runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return !rows(chats).isEmpty();
			}
		});
		View screen = chats.getActivity().getWindow().getDecorView();
		// Measuring and laying out the window at 480 by 800 gives the RecyclerView real child
		// rows, which the tests reach with getChildAt(0).
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
	}

	@Test
	public void aRosterPushListsTheChatWithItsLastMessageAndATapOpensIt() throws Exception {
		final ChatListFragment chats = openChats();
		pushChatWithBob(chats);
		// A row reads its date, the name and the last message, in the order the row lays out its
		// texts.
		assertEquals("[01 Jan 1970|Bob|see you]", rows(chats).toString());

		View row = ((RecyclerView) chats.getView().findViewById(R.id.list)).getChildAt(0);
		// The pushed unread count of 2 makes the badge visible.
		assertEquals(View.VISIBLE, row.findViewById(R.id.ivBadge).getVisibility());
		row.performClick();
		runner.pump();
		Intent chat = runner.startedActivity(ChatActivity.class);
		assertNotNull(chat);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(PEER, chat.getStringExtra(ChatActivity.EXTRA_PEER_JID));
		assertEquals("Bob", chat.getStringExtra(ChatActivity.EXTRA_PEER_DISPLAY_NAME));
	}

	@Test
	public void aNewChatPickedFromTheContactsOpensAndItsFirstMessageAddsThePeerToTheRoster() throws Exception {
		ChatListFragment chats = openChats();
		// The floating button handler is called directly with a null view. It must start the
		// multi-user picker in pick mode, showing ContactPickerFragment.
		chats.onFabClick(null);
		runner.pump();
		Intent picker = runner.startedActivity(ChatMultiUserInitializerActivity.class);
		assertNotNull(picker);
		assertEquals(ContactPickerFragment.class.getCanonicalName(), picker.getStringExtra("CHAT_MULTI_FRAGMENT"));
		assertTrue(picker.getBooleanExtra("CHAT_MULTI_PICK", false));
		// The picker returns the bare user "u2", which must become PEER in the started chat's
		// intent.
		shadowOf(chats.getActivity()).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("RESULT_JIDS", new ArrayList<String>(Arrays.asList("u2"))));
		runner.pump();
		Intent open = runner.startedActivity(ChatActivity.class);
		assertNotNull(open);
		assertEquals(PEER, open.getStringExtra(ChatActivity.EXTRA_PEER_JID));

		ChatActivity chat = (ChatActivity) runner.start(open);
		assertNotNull(xmpp.await("urn:xmpp:archive_retrieve", 20000));
		runner.pump();
		((EditText) chat.findViewById(R.id.compose_et)).setText("hi");
		chat.findViewById(R.id.send_ib).performClick();
		runner.pump();
		String add = xmpp.await("jabber:iq:roster", 20000);
		assertNotNull(add);
		// Sending the first message to this peer must add it to the roster with a roster set in
		// group Conversations.
		assertTrue(add, add.contains("type=\"set\"") && add.contains("<item jid=\"" + PEER + "\"") && add.contains("<group>Conversations</group>"));
	}

	@Test
	public void aChatDeletedFromTheListLeavesTheRosterAndItsHistoryIsDeleted() throws Exception {
		final ChatListFragment chats = openChats();
		pushChatWithBob(chats);
		((RecyclerView) chats.getView().findViewById(R.id.list)).getChildAt(0).performLongClick();
		runner.pump();
		// "delete chat", then OK
		((AlertDialog) shownDialog(chats).getDialog()).getListView().performItemClick(null, 1, 1);
		runner.pump();
		((AlertDialog) shownDialog(chats).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runner.pump();
		// Deleting must send a roster remove for the peer and a delete_history with no msgid; if
		// the remove is missing, the failure message lists every stanza sent. The list must
		// already be empty, with no further wait.
		String remove = xmpp.await("subscription=\"remove\"", 20000);
		assertNotNull(xmpp.stanzas().toString(), remove);
		assertTrue(remove, remove.contains("<item jid=\"" + PEER + "\""));
		String history = xmpp.await("<delete_history", 20000);
		assertNotNull(history);
		assertTrue(history, history.contains("to=\"" + PEER + "\"") && !history.contains("msgid"));
		assertEquals("[]", rows(chats).toString());
	}

	/**
	 * Returns the last DialogFragment whose dialog is showing, and fails the test if there is
	 * none.
	 */
	private static DialogFragment shownDialog(ChatListFragment chats) {
		DialogFragment dialog = null;
		for (Fragment fragment : chats.getActivity().getSupportFragmentManager().getFragments())
			if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog().isShowing())
				dialog = (DialogFragment) fragment;
		assertNotNull("no dialog shown", dialog);
		return dialog;
	}
}
