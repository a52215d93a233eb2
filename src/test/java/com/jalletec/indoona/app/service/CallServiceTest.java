package com.jalletec.indoona.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.CallActivity;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.ChildActivity;
import com.jalletec.indoona.app.fragment.AddressBookFragment;
import com.jalletec.indoona.app.fragment.ChatFragmentTest;
import com.jalletec.indoona.app.fragment.VideoCallFragment;
import com.jalletec.indoona.app.helpers.DateUtils;
import com.jalletec.indoona.core.analytics.CallHistoryDatabase;
import com.jalletec.indoona.core.call.CallRecord;
import com.jalletec.indoona.core.call.CallSession2;
import com.jalletec.indoona.core.call.CallSession2.CallStateHolder.CallState;
import com.jalletec.indoona.core.call.SipController;
import com.jalletec.indoona.core.e.iq.MucQuery;
import com.jalletec.indoona.core.gcm.GcmIntentService;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.service.QueueManagementService;
import com.jalletec.indoona.core.util.XmppUtils;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.ContactsSession;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.FakeXmppServer;
import com.jalletec.indoona.testing.LocalSession;
import com.jalletec.indoona.testing.Operations;
import com.jalletec.indoona.testing.TestAccount;

import org.doubango.tinyWRAP.CallSession;
import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.SipStack;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Jobs 34, 36 and 37: calls through CallService as the app places and receives them, over the SIP
 * stand-in's network. The far end of a call the app places rings and picks up; a call push is
 * followed by the caller's INVITE, which rings on the incoming screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {

	/** The account's SIP identity (its PSTN identity at the voip domain) and a caller's. */
	private static final String ME = "sip:+393330000000@voip.test", CAROL = "sip:carol@voip.test";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<QueueManagementService> queues;
	private ContactsSession contacts;
	private final AppRunner runner = new AppRunner();
	private FakeHttpServer http;
	private FakeXmppServer xmpp;
	private LocalSession session;
	/** The group that the group call tests make. */
	private String trip;

	/** No call and no registration left by an earlier test. */
	@Before
	public void noCurrentCall() throws Exception {
		// an earlier call's unregistering ends first; it clears the session itself once the session has ended
		for (int i = 0; i < 500 && SipController.getInstance().isConnected(); i++)
			Thread.sleep(10);
		SipController.getInstance().setCurrentCall(null);
		// a registration that nothing unregisters
		if (SipController.getInstance().isConnected())
			SipController.getInstance().setSession(null);
	}

	@After
	public void stop() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		if (queues != null)
			queues.destroy();
		if (contacts != null)
			contacts.stop();
		runner.stop();
		if (http != null)
			http.stop();
		if (xmpp != null)
			xmpp.stop();
		if (session != null)
			session.stop();
	}

	/** Stores the account with its voip configuration and SIP credentials. */
	private static void storeAccount(JSONObject account) throws Exception {
		account.getJSONObject("configuration").put("voip", new JSONObject("{\"domain\":\"voip.test\",\"turn_enabled\":false,"
				+ "\"conference_call_uri\":\"conference@voip.test\",\"registration_expire_time\":3600,\"ims_nodes\":[{\"name\":\"n1\","
				+ "\"proxy_servers\":[\"127.0.0.1\"],\"proxy_ports\":[9],\"turn_servers\":[\"127.0.0.1\"],\"turn_port\":9}]}"));
		account.getJSONObject("private").getJSONObject("credentials").put("voip",
				new JSONObject("{\"impi\":\"me\",\"indoona_impu\":\"me\",\"pstn_impu\":\"+393330000000\",\"password\":\"pw\"}"));
		TestAccount.storeAuthResult(account);
	}

	/** The queue service, created and bound as Android binds it for CallService. */
	private void startQueues() throws Exception {
		http = new FakeHttpServer();
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		storeAccount(TestAccount.authResult(http, null));
		queues = Robolectric.buildService(QueueManagementService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QueueManagementService.class), queues.get().onBind(null));
	}

	/** The start of CallService that the app asked for, with the action. */
	private Intent callServiceStart(String action) throws Exception {
		Intent started;
		do {
			Operations.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
			started = shadowOf(app).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(CallService.class.getName()));
		assertEquals(action, started.getAction());
		return started;
	}

	/** Starts the CallService that the app asked for; its SIP work begins once the queue service connects. */
	private CallService startCallService(String action) throws Exception {
		Intent started = callServiceStart(action);
		CallService service = Robolectric.buildService(CallService.class, started).create().get();
		service.onStartCommand(started, 0, 1);
		return service;
	}

	/** The call screen that the call service opened, created and shown. */
	private CallActivity callScreen() throws Exception {
		Intent started;
		do {
			Operations.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
			started = shadowOf(app).getNextStartedActivity();
		} while (!started.getComponent().getClassName().equals(CallActivity.class.getName()));
		return Robolectric.buildActivity(CallActivity.class, started).setup().get();
	}

	/** Waits for the call's state, then lets the screen show it. */
	private static void await(CallSession2 call, CallState state) throws Exception {
		Operations.waitFor(() -> call.getState() == state);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String status(CallActivity screen) {
		return ((TextView) screen.findViewById(R.id.call_status_tv)).getText().toString();
	}

	/** Lets the call run a second: the screen shows its time. */
	private static void talk(CallSession2 call, CallActivity screen) throws Exception {
		Operations.waitFor(() -> call.getDuration() >= 1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DateUtils.formatElapsedClock(call.getDuration()), status(screen));
	}

	/** Waits for the end of the call, then lets the app close the screen (2 s after it). */
	private static void awaitEnd(CallSession2 call, CallActivity screen) throws Exception {
		await(call, CallState.CallStateTerminated);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(screen.isFinishing());
	}

	/** The one call in the history. */
	private CallRecord recorded() throws Exception {
		List<CallRecord> records = new CallHistoryDatabase(app).getCallHistory(Long.MAX_VALUE, 0, false);
		assertEquals(1, records.size());
		return records.get(0);
	}

	@Test
	public void aContactCalledFromTheContactsTabRingsAnswersAndIsRecordedWithTheDuration() throws Exception {
		contacts = new ContactsSession();
		storeAccount(TestAccount.authResult(contacts.http, null));
		contacts.device.addContact("Anna Rossi", "+393331110001");
		contacts.start(ContactsSession.appContact("u2", "Anna", "Rossi", "+393331110001"));
		ChildActivity.start(app, "Contacts", AddressBookFragment.class.getCanonicalName(), null, null);
		ChildActivity tab = Robolectric.buildActivity(ChildActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		RecyclerView list = (RecyclerView) tab.findViewById(R.id.list);
		Operations.waitFor(() -> list.getChildCount() > 1);
		list.getChildAt(1).findViewById(R.id.action_call_fl).performClick();

		CallService service = startCallService("ACTION_MAKE_CALL");
		CallActivity screen = callScreen();
		assertEquals("Anna Rossi", ((TextView) screen.findViewById(R.id.display_name_tv)).getText().toString());
		CallSession2 call = service.getCall();
		await(call, CallState.CallStateRemoteRinging);
		assertEquals(screen.getString(R.string.call_state_remote_ringing), status(screen));
		await(call, CallState.CallStateInCall);
		talk(call, screen);
		screen.findViewById(R.id.mute_btn).performClick();
		assertTrue(service.isMicrophoneMuted() && screen.findViewById(R.id.mute_btn).isSelected());
		screen.findViewById(R.id.speaker_btn).performClick();
		assertTrue(service.isSpeakerOn());

		screen.findViewById(R.id.hangup_btn).performClick();
		awaitEnd(call, screen);
		CallRecord record = recorded();
		assertEquals(CallRecord.CallDirection.Outgoing, record.getDirection());
		assertEquals("u2", record.getNumber());
		assertTrue(record.getEndTime() - record.getStartTime() >= 1000);
	}

	/** A call push from Carol, then her call once the app has registered: the incoming screen rings. */
	private CallActivity carolCalls() throws Exception {
		startQueues();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "incall")
				.putExtra("sender", "Carol").putExtra("e164", "+393339999999").putExtra("xid", "carol");
		Robolectric.buildService(GcmIntentService.class, push).create().startCommand(0, 1);
		CallService service = startCallService("ACTION_RECEIVE_CALL");
		Operations.waitFor(() -> SipController.getInstance().isConnected());
		assertTrue(SipStack.call(ME, CAROL));
		CallActivity screen = callScreen();
		await(service.getCall(), CallState.CallStateIncoming);
		assertEquals(screen.getString(R.string.call_state_incoming), status(screen));
		return screen;
	}

	@Test
	public void anAcceptedCallAfterAPushConnectsAndIsRecordedAsIncoming() throws Exception {
		CallActivity screen = carolCalls();
		CallSession2 call = CallService.getInstance().getCall();
		screen.findViewById(R.id.accept_btn).performClick();
		await(call, CallState.CallStateInCall);
		talk(call, screen);
		// Carol hangs up
		assertTrue(SipStack.hangUp(CAROL));
		awaitEnd(call, screen);
		CallRecord record = recorded();
		assertEquals(CallRecord.CallDirection.Incoming, record.getDirection());
		assertEquals("Carol", record.getLabel());
		assertTrue(record.getEndTime() - record.getStartTime() >= 1000);
	}

	/**
	 * Issues 33 and 39: Carol hangs up and calls again at once; her push comes while SIP is still registered and
	 * the unregistering of the call that ended is queued, her INVITE once that has run.
	 */
	@Test
	public void aCallPushRightAfterACallRingsAsIncoming() throws Exception {
		carolCalls();
		CallService service = CallService.getInstance();
		CallSession2 first = service.getCall();
		assertTrue(SipStack.hangUp(CAROL));
		// the end of the call is posted to the main looper, which will queue the unregistering
		for (int i = 0; i < 2000 && first.getState() != CallState.CallStateTerminated; i++)
			Thread.sleep(10);
		assertTrue(SipController.getInstance().isConnected());
		// her next push, handed on as GcmIntentService does, right after that
		new Handler(Looper.getMainLooper()).post(() -> {
			CallService.receiveIncomingCall(app, "Carol", "+393339999999", "carol");
			try {
				// Android hands the start to the running service
				service.onStartCommand(callServiceStart("ACTION_RECEIVE_CALL"), 0, 2);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		Operations.waitFor(() -> !SipController.getInstance().isConnected());
		Operations.waitFor(() -> SipController.getInstance().isConnected());
		assertTrue(SipStack.call(ME, CAROL));
		await(service.getCall(), CallState.CallStateIncoming);
		CallActivity screen = callScreen();
		assertEquals(screen.getString(R.string.call_state_incoming), status(screen));
		assertTrue(SipStack.hangUp(CAROL));
		await(service.getCall(), CallState.CallStateTerminated);
	}

	@Test
	public void aDeclinedCallIsRecordedAsMissed() throws Exception {
		CallActivity screen = carolCalls();
		screen.findViewById(R.id.decline_btn).performClick();
		awaitEnd(CallService.getInstance().getCall(), screen);
		assertEquals(CallRecord.CallDirection.Missed, recorded().getDirection());
	}

	@Test
	public void aGroupCallFromTheChatMenuJoinsTheConference() throws Exception {
		http = new FakeHttpServer();
		xmpp = new FakeXmppServer();
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.storeCredentials();
		storeAccount(TestAccount.authResult(http, xmpp));
		ChatActivity chat = (ChatActivity) runner.start(new Intent(app, ChatActivity.class)
				.putExtra(ChatActivity.EXTRA_PEER_JID, "g1@group." + TestAccount.DOMAIN));
		shadowOf(chat).clickMenuItem(R.id.action_call);

		CallSession2 call = startCallService("ACTION_MAKE_CALL").getCall();
		CallActivity screen = callScreen();
		await(call, CallState.CallStateInCall);
		talk(call, screen);
		// upgraded to video, the call shows the video screen
		screen.findViewById(R.id.videocall_btn).performClick();
		await(call, CallState.CallStateUpgradeToVideo);
		Operations.waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof VideoCallFragment);
		// the conference ends the call
		assertTrue(SipStack.hangUp("sip:conference@voip.test"));
		awaitEnd(call, screen);
	}

	/** The stanzas the client receives, as the app's providers parse them. */
	private static List<String> received(XMPPConnection client) {
		List<String> stanzas = new CopyOnWriteArrayList<String>();
		client.addPacketListener(packet -> stanzas.add(packet.toXML()), packet -> true);
		return stanzas;
	}

	/** Waits until one of the stanzas holds the conference event of the action with the jid. */
	private static void awaitEvent(List<String> stanzas, String action, String jid) throws Exception {
		String event = "<x xmlns=\"urn:xmpp:conf_call_event\" action=\"" + action + "\" jid=\"" + jid + "\"/>";
		Operations.waitFor(() -> stanzas.toString().contains(event));
	}

	/**
	 * Bob's group Trip, with the invited, open in the app's group chat once the app has its entry.
	 * The group's sounds are off: Robolectric hands an ordered broadcast's result to the receiver when it is
	 * sent, so two notices' broadcasts sent at once to the open chat end in "Broadcast already finished".
	 */
	private ChatActivity tripChat(XMPPConnection bob, String... invited) throws Exception {
		// the app's providers, which parse the clients' stanzas too
		XmppGeneralManager.getOrCreate();
		trip = ((MucQuery) XmppUtils.sendPacketAndWait(bob, MucQuery.create("Trip", "open"))).getRoomJid();
		XmppUtils.sendPacketAndWait(bob, MucQuery.invite(trip, Arrays.asList(invited)));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_enable_sound" + StringUtils.parseName(trip), false).commit();
		ChatActivity chat = (ChatActivity) session.runner.start(new Intent(app, ChatActivity.class).putExtra(ChatActivity.EXTRA_PEER_JID, trip));
		assertTrue(session.runner.waitFor(20000, () -> XmppGeneralManager.getOrCreate().findEntry(trip) != null));
		return chat;
	}

	/** A member calls Trip's conference from their phone, as the app does, with the account answer's addresses. */
	private CallSession callTrip(JSONObject account) throws Exception {
		JSONObject voip = account.getJSONObject("configuration").getJSONObject("voip");
		String uri = String.format("sip:%s@%s", account.getJSONObject("private").getJSONObject("credentials")
				.getJSONObject("voip").getString("indoona_impu"), voip.getString("domain"));
		CallSession call = new CallSession(new SipStack(new SipCallback(), voip.getString("domain"), uri, uri),
				"sip:" + voip.getString("conference_call_uri"));
		call.setFromUri(uri);
		call.addHeader("X-Indoona-Group-ID", StringUtils.parseName(trip));
		call.call();
		return call;
	}

	/** The position of the group chat's row that joins a call under way (the active call's notice), or -1. */
	private static int joinRow(ChatActivity chat) {
		ListAdapter rows = ((StickyListHeadersListView) chat.findViewById(R.id.conversation_lv)).getWrappedList().getAdapter();
		for (int i = 0; rows != null && i < rows.getCount(); i++)
			if (rows.getItemViewType(i) == 14 && rows.isEnabled(i))
				return i;
		return -1;
	}

	/**
	 * Against the server replacement, the app's user calls the group Trip from its chat,
	 * then Cleo calls in from her phone; Bob and Cleo, logged in over XMPP, hear the conference begin,
	 * each join and leave, and its end, and the group chat shows them.
	 */
	@Test
	public void aGroupCallIsAnnouncedToTheMembersAndShownInTheGroupChat() throws Exception {
		session = new LocalSession();
		JSONObject bobAccount = session.register("+393330000002", "bob-password", "Bob");
		JSONObject cleoAccount = session.register("+393330000003", "cleo-password", "Cleo");
		JSONObject account = session.registerApp(TestAccount.MSISDN, "Ann");
		String me = LocalSession.jid(account), cleo = LocalSession.jid(cleoAccount);
		XMPPConnection bob = LocalSession.client(bobAccount), cleoClient = LocalSession.client(cleoAccount);
		List<String> bobGot = received(bob), cleoGot = received(cleoClient);
		ChatActivity chat = tripChat(bob, me, cleo);
		shadowOf(chat).clickMenuItem(R.id.action_call);

		CallSession2 call = startCallService("ACTION_MAKE_CALL").getCall();
		CallActivity screen = callScreen();
		await(call, CallState.CallStateInCall);
		for (List<String> member : Arrays.asList(bobGot, cleoGot)) {
			awaitEvent(member, "begin", me);
			awaitEvent(member, "join", me);
		}
		CallSession cleoCall = callTrip(cleoAccount);
		awaitEvent(bobGot, "join", cleo);

		screen.findViewById(R.id.hangup_btn).performClick();
		awaitEnd(call, screen);
		awaitEvent(bobGot, "leave", me);
		cleoCall.hangup();
		awaitEvent(bobGot, "leave", cleo);
		awaitEvent(bobGot, "end", me);
		awaitEvent(cleoGot, "end", me);
		List<String> shown = Arrays.asList(chat.getString(R.string.group_event_conference_begin_myself),
				chat.getString(R.string.group_event_conference_join_myself), chat.getString(R.string.group_event_conference_join, "Cleo"),
				chat.getString(R.string.group_event_conference_leave_myself), chat.getString(R.string.group_event_conference_leave, "Cleo"),
				chat.getString(R.string.group_event_conference_end_myself));
		Operations.waitFor(() -> shown.stream().allMatch(ChatFragmentTest.rows(chat).toString()::contains));
		bob.disconnect();
		cleoClient.disconnect();
	}

	/**
	 * Issues 38 and 46: Bob begins a call in the group Trip; the app's user joins it from its notice in the group chat,
	 * leaves and joins it again from there; the notice is a plain one again once the call has ended.
	 */
	@Test
	public void aGroupCallBegunByAnotherMemberIsJoinedFromItsRow() throws Exception {
		session = new LocalSession();
		JSONObject bobAccount = session.register("+393330000002", "bob-password", "Bob");
		String me = LocalSession.jid(session.registerApp(TestAccount.MSISDN, "Ann")), bobJid = LocalSession.jid(bobAccount);
		XMPPConnection bob = LocalSession.client(bobAccount);
		List<String> bobGot = received(bob);
		// the app is online, its roster bound, when Bob makes the group
		session.runner.launch();
		Operations.waitFor(() -> XmppGeneralManager.trimCompleted() != null && XmppGeneralManager.trimCompleted().isConnected()
				&& XmppGeneralManager.trimCompleted().getRoster() != null);
		ChatActivity chat = tripChat(bob, me);
		CallSession bobCall = callTrip(bobAccount);
		awaitEvent(bobGot, "begin", bobJid);

		ListView list = ((StickyListHeadersListView) chat.findViewById(R.id.conversation_lv)).getWrappedList();
		// joined from the row, left while the call goes on (the ended call stays held), joined again from the row
		for (int joins = 0; joins < 2; joins++) {
			Operations.waitFor(() -> joinRow(chat) >= 0);
			list.performItemClick(null, joinRow(chat), 0);
			CallSession2 call = startCallService("ACTION_MAKE_CALL").getCall();
			CallActivity screen = callScreen();
			await(call, CallState.CallStateInCall);
			awaitEvent(bobGot, "join", me);
			assertEquals(-1, joinRow(chat));

			screen.findViewById(R.id.hangup_btn).performClick();
			awaitEnd(call, screen);
			awaitEvent(bobGot, "leave", me);
			// the ended call's unregistering (a round trip) is over before the user taps again
			Operations.waitFor(() -> !SipController.getInstance().isConnected());
			bobGot.clear();
		}
		bobCall.hangup();
		awaitEvent(bobGot, "end", bobJid);
		Operations.waitFor(() -> joinRow(chat) < 0 && ChatFragmentTest.rows(chat).toString()
				.contains(chat.getString(R.string.group_event_conference_end, "Bob")));
		bob.disconnect();
	}
}
