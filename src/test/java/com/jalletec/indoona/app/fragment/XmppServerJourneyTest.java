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
import com.jalletec.indoona.testing.LocalSession;
import com.jalletec.indoona.testing.TestAccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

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
 * Issue 22: against the whole server replacement in stubs/localserver, as the README's start runs
 * it, the app, registered as one account, and a second client (Bob, registered the same way, the
 * XMPP client of stubs/ used directly) talk through its XMPP side.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppServerJourneyTest {

	private final List<String> bobReceived = new CopyOnWriteArrayList<String>();
	private final AtomicInteger deletionsPushed = new AtomicInteger();
	private LocalSession session;
	private AppRunner runner;
	private String me, bobJid, cleo;
	private XMPPConnection bob;
	/** The chat on screen: opening another one closes it. */
	private ActivityController<ChatActivity> shown;

	@Before
	public void setUp() throws Exception {
		session = new LocalSession();
		runner = session.runner;
		JSONObject bobAccount = session.register("+393330000002", "bob-password", "Bob");
		bobJid = LocalSession.jid(bobAccount);
		bob = LocalSession.client(bobAccount);
		bob.addPacketListener(packet -> bobReceived.add(packet.toXML()), packet -> true);
		cleo = LocalSession.jid(session.register("+393330000003", "cleo-password", "Cleo"));
		me = LocalSession.jid(session.registerApp(TestAccount.MSISDN, "Ann"));
		LocalBroadcastManager.getInstance(runner.app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				deletionsPushed.incrementAndGet();
			}
		}, new IntentFilter(MessageSender.ACTION_DELETE_XMPP_MESSAGE));
	}

	@After
	public void tearDown() throws Exception {
		shown.pause().stop().destroy();
		bob.disconnect();
		session.stop();
	}

	/** Opens the chat with the jid, once the app is connected. */
	private ChatActivity openChat(String jid) throws Exception {
		if (shown != null)
			shown.pause().stop().destroy();
		shown = Robolectric.buildActivity(ChatActivity.class, new Intent(runner.app, ChatActivity.class).putExtra(ChatActivity.EXTRA_PEER_JID, jid)).setup();
		assertTrue(runner.waitFor(20000, () -> XmppGeneralManager.getOrCreate().isConnected()));
		return shown.get();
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
		ChatActivity chat = openChat(bobJid);
		View screen = chat.getWindow().getDecorView();
		((EditText) screen.findViewById(R.id.compose_et)).setText("hello bob");
		assertTrue(bobGot("<composing").contains("from=\"" + me + "/"));
		screen.findViewById(R.id.send_ib).performClick();
		String sent = bobGot("<body>hello bob</body>");
		assertTrue(runner.waitFor(20000, () -> shows(chat, "hello bob")));
		ChatFragmentTest.assertTick(runner, chat, "hello bob", R.drawable.msg_check);
		bobSends(me, Message.Type.normal, null, new ReceiptExtension(sent.replaceAll("^<message id=\"([^\"]+)\".*$", "$1"), 0));
		ChatFragmentTest.assertTick(runner, chat, "hello bob", R.drawable.msg_check2);

		TextView subtitle = (TextView) screen.findViewById(R.id.action_bar_subtitle);
		bobSends(me, Message.Type.chat, null, new ComposingState());
		assertTrue(runner.waitFor(20000, () -> subtitle.getVisibility() == View.VISIBLE
				&& subtitle.getText().toString().equals(chat.getString(R.string.chat_user_is_typing_text))));
		bobSends(me, Message.Type.chat, "hi ann", null);
		assertTrue(runner.waitFor(20000, () -> shows(chat, "hi ann")));
		bobGot("<received xmlns=\"urn:xmpp:custom_receipts\"", "from=\"" + me + "/");

		ChatFragmentTest.select(runner, chat, "hello bob").performIdentifierAction(R.id.action_delete, 0);
		ChatFragmentTest.pressOk(runner, chat);
		assertTrue(runner.waitFor(20000, () -> deletionsPushed.get() == 1));
		ChatActivity again = openChat(bobJid);
		assertTrue(runner.waitFor(20000, () -> shows(again, "hi ann")));
		assertFalse(shows(again, "hello bob"));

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
		String group = ((MucQuery) XmppUtils.sendPacketAndWait(bob, MucQuery.create("Trip", "open"))).getRoomJid();
		XmppUtils.sendPacketAndWait(bob, MucQuery.invite(group, Arrays.asList(me)));
		assertTrue(runner.waitFor(20000, () -> XmppGeneralManager.getOrCreate().findEntry(group) != null));
		ChatActivity chat = openChat(group);
		bobSends(group, Message.Type.groupchat, "hello group", null);
		assertTrue(runner.waitFor(20000, () -> shows(chat, "hello group")));

		shadowOf(chat).clickMenuItem(R.id.action_add_to_group);
		Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
		shadowOf(chat).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("RESULT_JIDS", new ArrayList<String>(Arrays.asList(cleo.replaceAll("@.*", "")))));
		bobGot("type=\"join\"", "<target jid=\"" + cleo + "\"", "<requester jid=\"" + me + "\"");
		assertTrue(runner.waitFor(20000, () -> shows(chat, "Cleo")));

		XmppUtils.sendPacketAndWait(bob, MucQuery.kick(group, cleo));
		assertTrue(runner.waitFor(20000, () -> shows(chat, chat.getString(R.string.group_event_kick_requestor, "Cleo", "Bob"))));
		XmppUtils.sendPacketAndWait(bob, MucQuery.changeSubject(group, "Trip to the sea"));
		TextView title = (TextView) chat.getWindow().getDecorView().findViewById(R.id.action_bar_title);
		assertTrue(runner.waitFor(20000, () -> title.getText().toString().equals("Trip to the sea")));

		shadowOf(chat).clickMenuItem(R.id.action_leave_group);
		ChatFragmentTest.pressOk(runner, chat);
		assertTrue(runner.waitFor(20000, () -> chat.isFinishing()));
		bobGot("type=\"leave\"", "<target jid=\"" + me + "\"");
	}
}
