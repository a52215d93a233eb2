package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.core.e.extensions.ComposingState;
import com.jalletec.indoona.core.e.extensions.ReceiptExtension;
import com.jalletec.indoona.core.e.iq.MucQuery;
import com.jalletec.indoona.core.operation.MessageSender;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.util.XmppUtils;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.TestAccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import localserver.LocalServer;
import localserver.ServerState;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Issue 22: the app, logged in as one account, and a second client (Bob, the XMPP client of
 * stubs/ used directly) talk through the XMPP side of the server in stubs/localserver; the REST
 * side is a fake here.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppServerJourneyTest {

	private static final String ME = TestAccount.XID + "@" + ServerState.DOMAIN;
	private static final String BOB = "u2@" + ServerState.DOMAIN;
	private final AppRunner runner = new AppRunner();
	private final List<String> bobReceived = new CopyOnWriteArrayList<String>();
	private final AtomicInteger deletionsPushed = new AtomicInteger();
	private FakeHttpServer http;
	private LocalServer server;
	private XMPPConnection bob;
	/** The chat on screen: opening another one closes it. */
	private ActivityController<ChatActivity> shown;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		server = new LocalServer().start(0, 0);
		account(TestAccount.MSISDN, TestAccount.XID, TestAccount.XMPP_PASSWORD, "Ann");
		account("+393330000002", "u2", "bob-password", "Bob");
		account("+393330000003", "u3", "cleo-password", "Cleo");
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.pointConfigAt(http);
		TestAccount.storeCredentials();
		JSONObject auth = TestAccount.authResult(http, null);
		JSONObject xmessaging = auth.getJSONObject("configuration").getJSONObject("xmessaging")
				.put("domain", ServerState.DOMAIN).put("group_domain", ServerState.GROUP_DOMAIN);
		xmessaging.getJSONObject("xmpp").put("ports", new JSONArray().put(server.state.xmppPort));
		TestAccount.storeAuthResult(auth);
		LocalBroadcastManager.getInstance(runner.app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				deletionsPushed.incrementAndGet();
			}
		}, new IntentFilter(MessageSender.ACTION_DELETE_XMPP_MESSAGE));
	}

	@After
	public void tearDown() throws Exception {
		shown.pause().stop().destroy();
		runner.stop();
		bob.disconnect();
		server.stop();
		http.stop();
	}

	private void account(String msisdn, String id, String xmppPassword, String name) {
		ServerState.Account account = new ServerState.Account(msisdn, id);
		account.xmppPassword = xmppPassword;
		account.name = name;
		server.state.add(account);
	}

	/** Opens the chat with the jid once the app is logged in; then Bob logs in, if he has not yet. */
	private ChatActivity openChat(String jid) throws Exception {
		if (shown != null)
			shown.pause().stop().destroy();
		shown = Robolectric.buildActivity(ChatActivity.class, new Intent(runner.app, ChatActivity.class).putExtra(ChatActivity.EXTRA_PEER_JID, jid)).setup();
		ChatActivity chat = shown.get();
		assertTrue(runner.waitFor(20000, () -> XmppGeneralManager.getOrCreate().isConnected()));
		if (bob == null) {
			bob = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", server.state.xmppPort, ServerState.DOMAIN));
			bob.addPacketListener(packet -> bobReceived.add(packet.toXML()), packet -> true);
			bob.connect();
			bob.login("u2", "bob-password", "phone");
		}
		return chat;
	}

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
		String[] found = new String[1];
		runner.waitFor(20000, () -> {
			for (String stanza : bobReceived)
				if (Arrays.stream(parts).allMatch(stanza::contains))
					found[0] = stanza;
			return found[0] != null;
		});
		assertNotNull(Arrays.toString(parts) + " not in " + bobReceived, found[0]);
		return found[0];
	}

	private boolean shows(ChatActivity chat, String text) {
		return ChatFragmentTest.rows(chat).toString().contains(text);
	}

	@Test
	public void bothChatWithTypingAndTicksAndDeletionsStayWhenTheChatIsOpenedAgain() throws Exception {
		ChatActivity chat = openChat(BOB);
		View screen = chat.getWindow().getDecorView();
		((EditText) screen.findViewById(R.id.compose_et)).setText("hello bob");
		assertTrue(bobGot("<composing").contains("from=\"" + ME + "/"));
		screen.findViewById(R.id.send_ib).performClick();
		String sent = bobGot("<body>hello bob</body>");
		assertTrue(runner.waitFor(20000, () -> shows(chat, "hello bob")));
		ChatFragmentTest.assertTick(runner, chat, "hello bob", R.drawable.msg_check);
		bobSends(ME, Message.Type.normal, null, new ReceiptExtension(sent.replaceAll("^<message id=\"([^\"]+)\".*$", "$1"), 0));
		ChatFragmentTest.assertTick(runner, chat, "hello bob", R.drawable.msg_check2);

		TextView subtitle = (TextView) screen.findViewById(R.id.action_bar_subtitle);
		bobSends(ME, Message.Type.chat, null, new ComposingState());
		assertTrue(runner.waitFor(20000, () -> subtitle.getVisibility() == View.VISIBLE
				&& subtitle.getText().toString().equals(chat.getString(R.string.chat_user_is_typing_text))));
		bobSends(ME, Message.Type.chat, "hi ann", null);
		assertTrue(runner.waitFor(20000, () -> shows(chat, "hi ann")));
		bobGot("<received xmlns=\"urn:xmpp:custom_receipts\"", "from=\"" + ME + "/");

		ChatFragmentTest.select(runner, chat, "hello bob").performIdentifierAction(R.id.action_delete, 0);
		ChatFragmentTest.pressOk(runner, chat);
		assertTrue(runner.waitFor(20000, () -> deletionsPushed.get() == 1));
		ChatActivity again = openChat(BOB);
		assertTrue(runner.waitFor(20000, () -> shows(again, "hi ann")));
		assertFalse(shows(again, "hello bob"));

		shadowOf(again).clickMenuItem(R.id.action_delete_all);
		ChatFragmentTest.pressOk(runner, again);
		assertTrue(runner.waitFor(20000, () -> deletionsPushed.get() == 2));
		bobSends(ME, Message.Type.chat, "after clearing", null);
		ChatActivity third = openChat(BOB);
		assertTrue(runner.waitFor(20000, () -> shows(third, "after clearing")));
		assertFalse(shows(third, "hi ann"));
	}

	@Test
	public void aGroupIsMadeGrownShrunkRenamedAndLeft() throws Exception {
		openChat(BOB);
		String group = ((MucQuery) XmppUtils.sendPacketAndWait(bob, MucQuery.create("Trip", "open"))).getRoomJid();
		XmppUtils.sendPacketAndWait(bob, MucQuery.invite(group, Arrays.asList(ME)));
		assertTrue(runner.waitFor(20000, () -> XmppGeneralManager.getOrCreate().findEntry(group) != null));
		ChatActivity chat = openChat(group);
		bobSends(group, Message.Type.groupchat, "hello group", null);
		assertTrue(runner.waitFor(20000, () -> shows(chat, "hello group")));

		shadowOf(chat).clickMenuItem(R.id.action_add_to_group);
		Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
		shadowOf(chat).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("RESULT_JIDS", new ArrayList<String>(Arrays.asList("u3"))));
		bobGot("type=\"join\"", "<target jid=\"u3@" + ServerState.DOMAIN + "\"", "<requester jid=\"" + ME + "\"");
		assertTrue(runner.waitFor(20000, () -> shows(chat, "Cleo")));

		XmppUtils.sendPacketAndWait(bob, MucQuery.kick(group, "u3@" + ServerState.DOMAIN));
		assertTrue(runner.waitFor(20000, () -> shows(chat, chat.getString(R.string.group_event_kick_requestor, "Cleo", "Bob"))));
		XmppUtils.sendPacketAndWait(bob, MucQuery.changeSubject(group, "Trip to the sea"));
		TextView title = (TextView) chat.getWindow().getDecorView().findViewById(R.id.action_bar_title);
		assertTrue(runner.waitFor(20000, () -> title.getText().toString().equals("Trip to the sea")));

		shadowOf(chat).clickMenuItem(R.id.action_leave_group);
		ChatFragmentTest.pressOk(runner, chat);
		assertTrue(runner.waitFor(20000, () -> chat.isFinishing()));
		bobGot("type=\"leave\"", "<target jid=\"" + ME + "\"");
	}
}
