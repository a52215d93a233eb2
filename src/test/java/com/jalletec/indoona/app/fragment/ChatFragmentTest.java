/*
 * End-to-end chat tests that run the real ChatActivity against a fake HTTP server and a fake XMPP
 * server. Each test sets the server's canned answers or pushes stanzas, drives the screen through
 * views, action menus and dialogs, then waits up to 20 seconds for a stanza the app sent or for a
 * change in the list's rows. The static helpers read rows as text, find a row's status icon,
 * select a row to get its action menu, and press OK on the shown dialog. rows, assertTick, select
 * and pressOk are package-visible, so other tests in this package can call them.
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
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

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Chat screen jobs through ChatActivity, with the app's own services connecting to an XMPP server
 * on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

	private static final String PEER = "u2@" + TestAccount.DOMAIN;
	/** History with the peer: our message h1 (time 1000, read by the peer), then the peer's h2 (time 2000). */
	private static final String TWO_MESSAGES = "<query xmlns='urn:xmpp:archive_retrieve'><history with='" + PEER + "'>"
			+ "<bookmark before='900' historycap='true'/>"
			+ historyItem("to", 1, "h1", TestAccount.XID + "@" + TestAccount.DOMAIN, PEER, "earlier words", 1000)
			+ historyItem("from", 0, "h2", PEER + "/phone", TestAccount.XID + "@" + TestAccount.DOMAIN, "hi from u2", 2000)
			+ "</history></query>";
	/**
	 * A new runner per test instance; tearDown stops it first and then the two servers.
	 */
	private final AppRunner runner = new AppRunner();
	private FakeHttpServer http;
	private FakeXmppServer xmpp;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		xmpp = new FakeXmppServer();
		// The session pointing at both fake servers is stored before any activity starts, so the
		// chat's services connect to them.
		TestAccount.storeSession(http, xmpp);
	}

	@After
	public void tearDown() throws Exception {
		runner.stop();
		http.stop();
		xmpp.stop();
	}

	/**
	 * Starts a chat with PEER and waits up to 20 seconds for its history request, an
	 * archive_retrieve stanza, to reach the fake server; the test fails if none arrives. pump then
	 * runs pending main-thread work so any answered history is applied.
	 */
	private ChatActivity openChat() throws Exception {
		ChatActivity chat = (ChatActivity) runner.start(new Intent(runner.app, ChatActivity.class).putExtra(ChatActivity.EXTRA_PEER_JID, PEER));
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return xmpp.stanzas().toString().contains("urn:xmpp:archive_retrieve");
			}
		}));
		runner.pump();
		return chat;
	}

	private ChatActivity openChatShowing(final String text) throws Exception {
		final ChatActivity chat = openChat();
		// The result of this wait is not asserted, so callers check the rows themselves.
		runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return rows(chat).toString().contains(text);
			}
		});
		return chat;
	}

	/** The texts of the chat's rows, each row's texts joined by "|". */
	public static List<String> rows(ChatActivity chat) {
		// Each row is built fresh with getView and a null convertView, so rows off screen are read
		// too; a null adapter gives an empty list.
		ListView list = ((StickyListHeadersListView) chat.findViewById(R.id.conversation_lv)).getWrappedList();
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			List<String> texts = new ArrayList<String>();
			texts(adapter.getView(i, null, list), texts);
			rows.add(android.text.TextUtils.join("|", texts));
		}
		return rows;
	}

	/**
	 * Depth-first, collecting non-empty TextView texts in layout order; visibility is not checked
	 * here.
	 */
	private static void texts(View view, List<String> texts) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), texts);
	}

	/**
	 * Builds one archive item. The whole message stanza, with its custom time, is escaped with
	 * &lt; and &gt; so it sits as text in the item's body, while direction and ack become the
	 * wrapper element and its attribute. Example: ("from", 0, "h2", ...) gives <from
	 * ack='0'><body>&lt;message id='h2' ...&gt;...</body></from>.
	 */
	private static String historyItem(String direction, int ack, String id, String from, String to, String body, long time) {
		String message = "<message id='" + id + "' from='" + from + "' to='" + to + "' type='chat'><body>" + body
				+ "</body><time xmlns='urn:xmpp:custom_time'>" + time + "</time></message>";
		return "<" + direction + " ack='" + ack + "'><body>" + message.replace("<", "&lt;").replace(">", "&gt;") + "</body></" + direction + ">";
	}

	@Test
	public void openingAChatShowsTheServerHistoryAndReceiptsTheLastIncomingMessage() throws Exception {
		// The fake server answers the archive_retrieve query with the two-message history.
		xmpp.answer("urn:xmpp:archive_retrieve", TWO_MESSAGES);
		ChatActivity chat = openChatShowing("hi from u2");
		List<String> rows = rows(chat);
		assertTrue(rows.toString().contains("earlier words"));
		assertTrue(rows.toString().contains("hi from u2"));
		// The receipt must name h2, the peer's last incoming message, not our own h1.
		String receipt = xmpp.await("urn:xmpp:custom_receipts", 20000);
		assertNotNull(receipt);
		assertTrue(receipt.contains("id=\"h2\""));
	}

	@Test
	public void aTypedMessageGoesToThePeerAndTheServerEchoAndThePeerReceiptTickIt() throws Exception {
		final ChatActivity chat = openChat();
		View screen = chat.getWindow().getDecorView();
		EditText input = (EditText) screen.findViewById(R.id.compose_et);
		input.setText("hello there");
		// typing tells the peer, sending ends it
		String composing = xmpp.await("<composing xmlns=\"http://jabber.org/protocol/chatstates\"", 20000);
		assertNotNull(composing);
		// The stanza itself is the failure message, so a wrong address shows what was sent.
		assertTrue(composing, composing.contains("to=\"" + PEER + "\""));
		screen.findViewById(R.id.send_ib).performClick();
		runner.pump();
		assertNotNull(xmpp.await("<paused xmlns=\"http://jabber.org/protocol/chatstates\"", 20000));
		String sent = xmpp.await("hello there", 20000);
		assertNotNull(sent);
		assertTrue(sent.contains("to=\"" + PEER + "\"") && sent.contains("type=\"chat\""));
		// Straight after sending, before the server echoes it, the row shows the waiting icon.
		assertEquals(R.drawable.msg_wait, tick(chat, "hello there"));
		// The pattern captures the id only when it is the message's first attribute; otherwise
		// replaceAll returns the stanza unchanged.
		String id = sent.replaceAll("^<message id=\"([^\"]+)\".*$", "$1");

		// The server's echo, sent from the bare domain with the same id and a time, moves the row
		// to one check. The peer's receipt for that id then moves it to two checks.
		xmpp.push("<message id='" + id + "' from='" + TestAccount.DOMAIN + "'><time xmlns='urn:xmpp:custom_time'>5000</time></message>");
		assertTick(runner, chat, "hello there", R.drawable.msg_check);
		xmpp.push("<message from='" + PEER + "/phone'><received xmlns='urn:xmpp:custom_receipts' id='" + id + "' time='5000'/></message>");
		assertTick(runner, chat, "hello there", R.drawable.msg_check2);
	}

	@Test
	public void thePeerTypingShowsUnderTheTitleUntilItPauses() throws Exception {
		final ChatActivity chat = openChat();
		final TextView subtitle = (TextView) chat.getWindow().getDecorView().findViewById(R.id.action_bar_subtitle);
		xmpp.push("<message from='" + PEER + "/phone' to='u1@" + TestAccount.DOMAIN + "' type='chat'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
		// This wait's result is ignored; the assertions after it are what fail.
		runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return subtitle.getText().toString().equals(chat.getString(R.string.chat_user_is_typing_text));
			}
		});
		assertEquals(View.VISIBLE, subtitle.getVisibility());
		assertEquals(chat.getString(R.string.chat_user_is_typing_text), subtitle.getText().toString());
		xmpp.push("<message from='" + PEER + "/phone' to='u1@" + TestAccount.DOMAIN + "' type='chat'><paused xmlns='http://jabber.org/protocol/chatstates'/></message>");
		runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return subtitle.getVisibility() != View.VISIBLE;
			}
		});
		assertEquals(View.GONE, subtitle.getVisibility());
	}

	/**
	 * Waits up to 20 seconds for the row showing text to carry icon, then asserts it, so a timeout
	 * fails showing the expected and actual resource ids.
	 */
	static void assertTick(final AppRunner runner, final ChatActivity chat, final String text, final int icon) throws Exception {
		runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return tick(chat, text) == icon;
			}
		});
		assertEquals(icon, tick(chat, text));
	}

	/** The status icon of the row showing the text, 0 for none. */
	private static int tick(ChatActivity chat, String text) {
		// The first row whose texts include the text wins. Index 2 of getCompoundDrawables is the
		// time text's right-hand drawable, and its resource id is read from the shadow.
		ListView list = ((StickyListHeadersListView) chat.findViewById(R.id.conversation_lv)).getWrappedList();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			List<String> texts = new ArrayList<String>();
			texts(row, texts);
			if (texts.contains(text)) {
				Drawable icon = ((TextView) row.findViewById(R.id.time_tv)).getCompoundDrawables()[2];
				return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	@Test
	public void selectedMessagesAreCopiedAndDeletedOnTheServerAndOlderOnesWithThem() throws Exception {
		xmpp.answer("urn:xmpp:archive_retrieve", TWO_MESSAGES);
		final ChatActivity chat = openChatShowing("hi from u2");

		Menu actions = select(runner, chat, "hi from u2");
		assertTrue(actions.findItem(R.id.action_copy).isVisible());
		assertFalse(actions.findItem(R.id.action_send).isVisible());
		// Copy puts the row's text on the primary clip, which is read back through the clipboard
		// service.
		actions.performIdentifierAction(R.id.action_copy, 0);
		runner.pump();
		ClipboardManager clipboard = (ClipboardManager) runner.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hi from u2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// Deleting takes a fresh selection and then an OK on the confirmation dialog.
		select(runner, chat, "hi from u2").performIdentifierAction(R.id.action_delete, 0);
		pressOk(runner, chat);
		String delete = xmpp.await("urn:xmpp:archive_delete", 20000);
		assertNotNull(delete);
		// The request names our account, the peer, h2's id and its history time 2000.
		assertTrue(delete, delete.contains("<delete_msg from=\"u1@chat.test\" to=\"" + PEER + "\" msgid=\"h2\">")
				&& delete.contains(">2000</time>"));
		// the server confirms with the deletion pushed to the account's devices
		xmpp.push("<iq type='set' id='d1'><query xmlns='urn:xmpp:archive_delete'><delete_msg from='u1@chat.test' to='" + PEER + "' msgid='h2'/></query></iq>");
		// Waits for the pushed deletion to clear the row from the list.
		runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return !rows(chat).toString().contains("hi from u2");
			}
		});
		assertFalse(rows(chat).toString().contains("hi from u2"));

		// Delete-older-than on h1 sends a delete_history bounded by h1's id and its time 1000.
		Menu older = select(runner, chat, "earlier words");
		assertTrue(older.findItem(R.id.action_delete_older_than).isVisible());
		older.performIdentifierAction(R.id.action_delete_older_than, 0);
		pressOk(runner, chat);
		String history = xmpp.await("<delete_history", 20000);
		assertNotNull(history);
		assertTrue(history, history.contains("to=\"" + PEER + "\" msgid=\"h1\">") && history.contains(">1000</time>"));
	}

	@Test
	public void aMessageIsForwardedToAFriendAndClearingTheChatDeletesItsWholeHistory() throws Exception {
		xmpp.answer("urn:xmpp:archive_retrieve", TWO_MESSAGES);
		final ChatActivity chat = openChatShowing("hi from u2");

		// Forward opens a chooser; row 0 starts the multi-user picker with the forward flag set.
		select(runner, chat, "hi from u2").performIdentifierAction(R.id.action_forward, 0);
		runner.pump();
		// "to a friend"
		((AlertDialog) shownDialog(chat).getDialog()).getListView().performItemClick(null, 0, 0);
		runner.pump();
		Intent picker = runner.startedActivity(ChatMultiUserInitializerActivity.class);
		assertNotNull(picker);
		assertTrue(picker.getBooleanExtra("CHAT_MULTI_FORWARD", false));
		// The picker returns the bare user "u3". The chat starts a chat with u3 in the test
		// domain, and starting that chat sends the forwarded body.
		shadowOf(chat).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("RESULT_JIDS", new ArrayList<String>(Arrays.asList("u3"))));
		runner.pump();
		Intent friendChat = runner.startedActivity(ChatActivity.class);
		assertNotNull(friendChat);
		assertEquals("u3@" + TestAccount.DOMAIN, friendChat.getStringExtra(ChatActivity.EXTRA_PEER_JID));
		runner.start(friendChat);
		String forwarded = xmpp.await("<body>hi from u2</body>", 20000);
		assertNotNull(forwarded);
		assertTrue(forwarded, forwarded.contains("to=\"u3@" + TestAccount.DOMAIN + "\""));

		// Clearing from the options menu sends a delete_history for the peer with no msgid. After
		// the server pushes the same deletion, the list must be empty.
		shadowOf(chat).clickMenuItem(R.id.action_delete_all);
		pressOk(runner, chat);
		String clear = xmpp.await("<delete_history", 20000);
		assertNotNull(clear);
		assertTrue(clear, clear.contains("to=\"" + PEER + "\"") && !clear.contains("msgid"));
		xmpp.push("<iq type='set' id='d2'><query xmlns='urn:xmpp:archive_delete'><delete_history from='u1@chat.test' to='" + PEER + "'/></query></iq>");
		runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return rows(chat).isEmpty();
			}
		});
		assertEquals("[]", rows(chat).toString());
	}

	/** Long-presses the row showing the text, which checks it in the list's multi-choice mode; returns the action menu. */
	static Menu select(AppRunner runner, ChatActivity chat, String text) throws Exception {
		// When several rows contain the text, the last one is chosen, because later matches
		// overwrite position; if none matches, position stays -1.
		ListView list = ((StickyListHeadersListView) chat.findViewById(R.id.conversation_lv)).getWrappedList();
		int position = -1;
		List<String> rows = rows(chat);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).contains(text))
				position = i;
		list.setItemChecked(position, true);
		runner.pump();
		// The action mode started by the multi-choice selection is read from ListView's private
		// mChoiceActionMode field; if no mode started it is null and getMenu throws.
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		return mode.getMenu();
	}

	/** Presses OK on the confirmation the chat shows. */
	static void pressOk(AppRunner runner, ChatActivity chat) throws Exception {
		// Pumping first lets the confirmation dialog show before it is looked up.
		runner.pump();
		((AlertDialog) shownDialog(chat).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runner.pump();
	}

	/**
	 * Returns the last DialogFragment in the manager's list whose dialog is showing, and fails the
	 * test if there is none.
	 */
	private static DialogFragment shownDialog(ChatActivity chat) {
		DialogFragment dialog = null;
		for (Fragment fragment : chat.getSupportFragmentManager().getFragments())
			if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog().isShowing())
				dialog = (DialogFragment) fragment;
		assertNotNull("no dialog shown", dialog);
		return dialog;
	}
}
