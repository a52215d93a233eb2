/*
 * Runs the app against a local server (LocalSession) with an XMPP side and account state, using a
 * second account's Smack connection, bob, as the peer. setUp registers two plain accounts and the
 * app's own account, records every stanza bob receives in bobReceived, and counts
 * ACTION_DELETE_XMPP_MESSAGE broadcasts in deletionsPushed; the tests wait on both. openChat keeps
 * a single ChatActivity controller in shown and destroys the previous one, so each reopening
 * reloads a chat from the server. The tests cover a one-to-one chat with composing state, receipts
 * and deletions, a group's life from creation to leaving, and the Apps tab with a connected app's
 * bot and channel contacts.
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.dialog.ConditionAlertDialog;
import com.jalletec.indoona.app.dialog.SelectorDialog;
import com.jalletec.indoona.core.e.extensions.ComposingState;
import com.jalletec.indoona.core.e.extensions.ReceiptExtension;
import com.jalletec.indoona.core.e.iq.MucQuery;
import com.jalletec.indoona.core.e.iq.RetrieveHistoryIq;
import com.jalletec.indoona.core.operation.MessageSender;
import com.jalletec.indoona.core.operation.ThirdPartyOperation;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.util.XmppUtils;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.LocalSession;
import com.jalletec.indoona.testing.Operations;
import com.jalletec.indoona.testing.TestAccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import localserver.ServerState;
import localserver.XmppServer;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Against the whole server replacement in stubs/localserver, as the README's start runs
 * it, the app, registered as one account, and a second client (Bob, registered the same way, the
 * XMPP client of stubs/ used directly) talk through its XMPP side.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppServerJourneyTest {

	/**
	 * Copy-on-write, so the packet listener can append while bobGot iterates without a
	 * ConcurrentModificationException.
	 */
	private final List<String> bobReceived = new CopyOnWriteArrayList<String>();
	/**
	 * Cumulative within a test: the first deletion brings it to 1, clearing all brings it to 2.
	 */
	private final AtomicInteger deletionsPushed = new AtomicInteger();
	private LocalSession session;
	private AppRunner runner;
	/**
	 * me, bobJid and cleo are bare JIDs from LocalSession.jid; me is the app's own account.
	 */
	private String me, bobJid, cleo;
	private XMPPConnection bob;
	/** The chat on screen: opening another one closes it. */
	private ActivityController<ChatActivity> shown;

	@Before
	public void setUp() throws Exception {
		session = new LocalSession();
		runner = session.runner;
		// Registers the peer account and opens its own client connection.
		JSONObject bobAccount = session.register("+393330000002", "bob-password", "Bob");
		bobJid = LocalSession.jid(bobAccount);
		bob = LocalSession.client(bobAccount);
		// The filter accepts every packet, and each is kept as its XML text.
		bob.addPacketListener(packet -> bobReceived.add(packet.toXML()), packet -> true);
		cleo = LocalSession.jid(session.register("+393330000003", "cleo-password", "Cleo"));
		// The app's account is registered last, with the test account's number.
		me = LocalSession.jid(session.registerApp(TestAccount.MSISDN, "Ann"));
		// Counts each message-deletion broadcast the app sends locally.
		LocalBroadcastManager.getInstance(runner.app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				deletionsPushed.incrementAndGet();
			}
		}, new IntentFilter(MessageSender.ACTION_DELETE_XMPP_MESSAGE));
	}

	@After
	public void tearDown() throws Exception {
		// Every test calls openChat, so shown is set when this runs.
		shown.pause().stop().destroy();
		bob.disconnect();
		session.stop();
	}

	/** Opens the chat with the jid, once the app is connected. */
	private ChatActivity openChat(String jid) throws Exception {
		// Tears down the chat on screen so only one ChatActivity is live at a time.
		if (shown != null)
			shown.pause().stop().destroy();
		shown = Robolectric.buildActivity(ChatActivity.class, new Intent(runner.app, ChatActivity.class).putExtra(ChatActivity.EXTRA_PEER_JID, jid)).setup();
		// Waits for the XMPP connection so the caller can interact with the chat right away.
		assertTrue(runner.waitFor(20000, () -> XmppGeneralManager.getOrCreate().isConnected()));
		return shown.get();
	}

	/**
	 * body may be null, as for receipts and composing notices; the extension is added only when
	 * given.
	 */
	private void bobSends(String to, Message.Type type, String body, PacketExtension extension) {
		Message message = new Message();
		message.setTo(to);
		message.setType(type);
		message.setBody(body);
		if (extension != null)
			message.addExtension(extension);
		bob.sendPacket(message);
	}

	/** The first stanza Bob received containing all the parts, waited for. */
	private String bobGot(String... parts) throws Exception {
		// One-element array, because the lambda cannot assign a local variable.
		String[] found = new String[1];
		runner.waitFor(20000, () -> {
			// Overwrites found[0] on each match, so it ends with the last matching stanza in the
			// list.
			for (String stanza : bobReceived)
				if (Arrays.stream(parts).allMatch(stanza::contains))
					found[0] = stanza;
			return found[0] != null;
		});
		// On failure the message lists the parts sought and every stanza received.
		assertNotNull(Arrays.toString(parts) + " not in " + bobReceived, found[0]);
		return found[0];
	}

	private boolean shows(ChatActivity chat, String text) {
		// Matches the text anywhere in the string form of the chat's rows.
		return ChatFragmentTest.rows(chat).toString().contains(text);
	}

	@Test
	public void bothChatWithTypingAndTicksAndDeletionsStayWhenTheChatIsOpenedAgain() throws Exception {
		ChatActivity chat = openChat(bobJid);
		View screen = chat.getWindow().getDecorView();
		((EditText) screen.findViewById(R.id.compose_et)).setText("hello bob");
		assertTrue(bobGot("<composing").contains("from=\"" + me + "/"));
		screen.findViewById(R.id.send_ib).performClick();
		String sent = bobGot("<body>hello bob</body>");
		assertTrue(runner.waitFor(20000, () -> shows(chat, "hello bob")));
		ChatFragmentTest.assertTick(runner, chat, "hello bob", R.drawable.msg_check);
		// The regex takes the id attribute of the sent stanza, e.g. <message id="abc" ...> yields
		// abc; a receipt for it moves the tick from msg_check to msg_check2.
		bobSends(me, Message.Type.normal, null, new ReceiptExtension(sent.replaceAll("^<message id=\"([^\"]+)\".*$", "$1"), 0));
		ChatFragmentTest.assertTick(runner, chat, "hello bob", R.drawable.msg_check2);

		TextView subtitle = (TextView) screen.findViewById(R.id.action_bar_subtitle);
		// A composing notice from bob shows the typing text in the subtitle.
		bobSends(me, Message.Type.chat, null, new ComposingState());
		assertTrue(runner.waitFor(20000, () -> subtitle.getVisibility() == View.VISIBLE
				&& subtitle.getText().toString().equals(chat.getString(R.string.chat_user_is_typing_text))));
		bobSends(me, Message.Type.chat, "hi ann", null);
		assertTrue(runner.waitFor(20000, () -> shows(chat, "hi ann")));
		// The app acknowledges bob's message with a custom receipt.
		bobGot("<received xmlns=\"urn:xmpp:custom_receipts\"", "from=\"" + me + "/");

		// Deleting one message, confirmed, sends the first deletion broadcast.
		ChatFragmentTest.select(runner, chat, "hello bob").performIdentifierAction(R.id.action_delete, 0);
		ChatFragmentTest.pressOk(runner, chat);
		assertTrue(runner.waitFor(20000, () -> deletionsPushed.get() == 1));
		// The reopened chat loads from the server: the reply stays, the deleted message is gone.
		ChatActivity again = openChat(bobJid);
		assertTrue(runner.waitFor(20000, () -> shows(again, "hi ann")));
		assertFalse(shows(again, "hello bob"));

		// Delete-all sends the second broadcast; afterwards only the newer message remains on
		// reopening.
		shadowOf(again).clickMenuItem(R.id.action_delete_all);
		ChatFragmentTest.pressOk(runner, again);
		assertTrue(runner.waitFor(20000, () -> deletionsPushed.get() == 2));
		bobSends(me, Message.Type.chat, "after clearing", null);
		ChatActivity third = openChat(bobJid);
		assertTrue(runner.waitFor(20000, () -> shows(third, "after clearing")));
		assertFalse(shows(third, "hi ann"));
	}

	@Test
	public void aGroupIsMadeGrownShrunkRenamedAndLeft() throws Exception {
		openChat(bobJid);
		// bob creates an open room and invites me; the chat opens once the room is in the app's
		// roster.
		String group = ((MucQuery) XmppUtils.sendPacketAndWait(bob, MucQuery.create("Trip", "open"))).getRoomJid();
		XmppUtils.sendPacketAndWait(bob, MucQuery.invite(group, Arrays.asList(me)));
		assertTrue(runner.waitFor(20000, () -> XmppGeneralManager.getOrCreate().findEntry(group) != null));
		ChatActivity chat = openChat(group);
		bobSends(group, Message.Type.groupchat, "hello group", null);
		// The room shows both bob's message and bob's join event.
		assertTrue(runner.waitFor(20000, () -> shows(chat, "hello group") && shows(chat, chat.getString(R.string.group_event_join_myself, "Bob"))));

		shadowOf(chat).clickMenuItem(R.id.action_add_to_group);
		// The picker's result carries cleo's local part, the text before @, in RESULT_JIDS.
		Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
		shadowOf(chat).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("RESULT_JIDS", new ArrayList<String>(Arrays.asList(cleo.replaceAll("@.*", "")))));
		// bob sees cleo's join, requested by me.
		bobGot("type=\"join\"", "<target jid=\"" + cleo + "\"", "<requester jid=\"" + me + "\"");
		assertTrue(runner.waitFor(20000, () -> shows(chat, chat.getString(R.string.group_event_join_invited_by_myself, "Cleo"))));

		// bob's kick of cleo shows as an event naming both.
		XmppUtils.sendPacketAndWait(bob, MucQuery.kick(group, cleo));
		assertTrue(runner.waitFor(20000, () -> shows(chat, chat.getString(R.string.group_event_kick_requestor, "Cleo", "Bob"))));
		// The new subject becomes the title and is also logged as an event.
		XmppUtils.sendPacketAndWait(bob, MucQuery.changeSubject(group, "Trip to the sea"));
		TextView title = (TextView) chat.getWindow().getDecorView().findViewById(R.id.action_bar_title);
		assertTrue(runner.waitFor(20000, () -> title.getText().toString().equals("Trip to the sea")
				&& shows(chat, chat.getString(R.string.group_event_change_subject, "Bob", "Trip to the sea"))));

		// Leaving, once confirmed, finishes the chat and bob sees me leave.
		shadowOf(chat).clickMenuItem(R.id.action_leave_group);
		ChatFragmentTest.pressOk(runner, chat);
		assertTrue(runner.waitFor(20000, () -> chat.isFinishing()));
		bobGot("type=\"leave\"", "<target jid=\"" + me + "\"");
	}

	/**
	 * Connecting Quiz puts its contacts into the Apps tab; its bot chats through the
	 * server with whoever plays the app's server; its channel's contact publishes to the accounts
	 * that chose the channel; a row removed leaves the roster with its history; disconnecting empties the tab.
	 */
	@Test
	public void theAppsTabChatsWithAConnectedAppsContacts() throws Exception {
		// The server's XMPP side plays the app's server through sentToApp, sendFromApp and
		// publish.
		XmppServer quiz = session.server.xmpp;
		// Local parts are taken by stripping from @; the bot's JID uses the local server's domain.
		String ann = me.replaceAll("@.*", ""), bobId = bobJid.replaceAll("@.*", ""), bot = "xquiz1@" + ServerState.DOMAIN;
		// Bob has Quiz connected with its daily channel switched off
		session.server.state.account(bobId).apps.put("quiz", new HashMap<String, Boolean>(Collections.singletonMap("daily", false)));
		FragmentActivity main = (FragmentActivity) runner.launch();
		// Connects quiz with the profile scope directly, without the UI.
		assertTrue(Operations.run(ThirdPartyOperation.getOrCreateInstance(), new ThirdPartyOperation.AuthorizationCodeRequest("quiz", Arrays.asList("profile"))));
		// Rows read as "name|preview"; both app contacts appear with empty previews.
		assertTrue(runner.waitFor(20000, () -> appsTab(main).containsAll(Arrays.asList("Quiz Bot|", "Quiz Daily|"))));

		ChatActivity chat = openChat(bot);
		View screen = chat.getWindow().getDecorView();
		// Waits for the info panel to hide before composing.
		assertTrue(runner.waitFor(20000, () -> screen.findViewById(R.id.info_message_interface_rl).getVisibility() == View.GONE));
		((EditText) screen.findViewById(R.id.compose_et)).setText("my answer");
		screen.findViewById(R.id.send_ib).performClick();
		assertTrue(runner.waitFor(20000, () -> !quiz.sentToApp("quiz").isEmpty()));
		// The app's server receives the answer from a full JID of me.
		assertTrue(quiz.sentToApp("quiz").poll().matches("<message .*from=\"" + me + "/.*<body>my answer</body>.*"));
		assertTrue(quiz.sendFromApp("xquiz1", ann, "right answer"));
		// The reply shows in the chat and as the bot row's preview.
		assertTrue(runner.waitFor(20000, () -> shows(chat, "right answer") && appsTab(main).contains("Quiz Bot|right answer")));

		// The channel post reaches the app account but not bob, who switched daily off, while the
		// bot still reaches bob.
		quiz.publish("xquiz2", "daily", "question of the day");
		quiz.sendFromApp("xquiz1", bobId, "hi bob");
		bobGot("<body>hi bob</body>");
		assertFalse(bobReceived.toString().contains("question of the day"));
		assertTrue(runner.waitFor(20000, () -> appsTab(main).contains("Quiz Daily|question of the day")));

		// the bot's row removed (delete, confirmed): out of the roster, its history deleted on the server
		RecyclerView list = (RecyclerView) ThirdPartyListTest.appsTab(main).getView().findViewById(R.id.list);
		// Adds 2 because appsTab's list indexes skip the two header rows.
		list.findViewHolderForAdapterPosition(2 + appsTab(main).indexOf("Quiz Bot|right answer")).itemView.performLongClick();
		runner.pump();
		((AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(SelectorDialog.class.getCanonicalName())).getDialog())
				.getListView().performItemClick(null, 1, 1);
		runner.pump();
		((AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(ConditionAlertDialog.class.getCanonicalName())).getDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Removal both broadcasts the deletion and drops the bot from the roster.
		assertTrue(runner.waitFor(20000, () -> deletionsPushed.get() == 1 && XmppGeneralManager.getOrCreate().findEntry(bot) == null));
		XmppGeneralManager.ChatHistoryOperation history = new XmppGeneralManager.ChatHistoryOperation(bot, 25, 0);
		// The server's history for the bot chat is now empty.
		assertTrue(Operations.run(XmppGeneralManager.getOrCreate(), history));
		assertTrue(((RetrieveHistoryIq) history.getResult()).getMessages().isEmpty());

		// Disconnecting quiz leaves no rows below the headers.
		assertTrue(Operations.run(ThirdPartyOperation.getOrCreateInstance(), new ThirdPartyOperation.DisconnectUserRequest("quiz")));
		assertTrue(runner.waitFor(20000, () -> appsTab(main).isEmpty()));
	}

	/** The rows of the Apps tab below its two headers: a contact's name and last message. */
	private static List<String> appsTab(FragmentActivity main) {
		ThirdPartyListFragment apps = ThirdPartyListTest.appsTab(main);
		// With no fragment or view yet, an empty list is returned, which callers treat as not
		// ready.
		RecyclerView list = apps == null || apps.getView() == null ? null : (RecyclerView) apps.getView().findViewById(R.id.list);
		List<String> rows = new ArrayList<String>();
		if (list == null)
			return rows;
		// RecyclerView binds view holders only after measure and layout; without them
		// findViewHolderForAdapterPosition yields null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Starts at 2 to skip the two headers.
		for (int i = 2; i < list.getAdapter().getItemCount(); i++) {
			View row = list.findViewHolderForAdapterPosition(i).itemView;
			rows.add(((TextView) row.findViewById(R.id.name_tv)).getText() + "|" + ((TextView) row.findViewById(R.id.message_preview_tv)).getText());
		}
		return rows;
	}
}
