/*
 * Drives GcmIntentService directly with push intents like those the receiver forwards, against an
 * account stored from a FakeHttpServer. The first test checks both effects of one push: a message
 * stored in DatabaseHelper under the peer's full jid at the server time, and one notification
 * whose content intent opens ChatActivity for that peer. The second opens the chat from that
 * notification with QueueManagementService bound and listens on MessageRouter. It shows that a
 * push for the open chat reaches the listener and posts no notification. Setup stores config and
 * auth before the service is created.
 */
package com.jalletec.indoona.core.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.notification.NotificationHelper;
import com.jalletec.indoona.core.analytics.DatabaseHelper;
import com.jalletec.indoona.core.message.BaseStanza;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.messaging.MessageRouter;
import com.jalletec.indoona.core.service.QueueManagementService;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.TestAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * A push for a closed app, as GcmBroadcastReceiver hands it to GcmIntentService: the message is
 * stored for the peer and a notification that opens the chat is posted.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

	/**
	 * The Robolectric application, shared by the service, the database helper and the notification
	 * manager in each test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private GcmIntentService service;
	/**
	 * Set only by the second test and null otherwise, which stopQueues checks before destroying
	 * it.
	 */
	private ServiceController<QueueManagementService> queues;
	private FakeHttpServer http;

	@Before
	public void storeAccount() throws Exception {
		http = new FakeHttpServer();
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.storeAuthResult(TestAccount.authResult(http, null));
		// create() runs onCreate, so onHandleIntent can be called directly on the test thread.
		service = Robolectric.buildService(GcmIntentService.class).create().get();
	}

	/** The queue service releases its queues, which hold this test's context. */
	@After
	public void stopQueues() {
		// Lets queued main-looper work finish before the queue service is destroyed and the HTTP
		// server stops.
		shadowOf(Looper.getMainLooper()).idle();
		if (queues != null)
			queues.destroy();
		http.stop();
	}

	/**
	 * A text push from alice; msg_id, server_time and the text are what the assertions check, and
	 * a test can put msg_id again to override it.
	 */
	private Intent push(String type, String text) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("xid", "alice").putExtra("type", type)
				.putExtra("text", text).putExtra("sender", "Alice").putExtra("e164", "393331234567")
				.putExtra("server_time", "1500000000000").putExtra("msg_id", "m-1");
	}

	@Test
	public void aPushedMessageIsStoredAndNotifiedWithALinkToTheChat() {
		service.onHandleIntent(push("m_text", "see you at 8"));
		shadowOf(Looper.getMainLooper()).idle();

		// Stored at the server's time: the page of messages older than server time + 1 ms holds it.
		List<BaseStanza> stored = new DatabaseHelper(app).getMessages("alice@chat.test", 1500000000001L, 10, null);
		assertEquals(1, stored.size());
		// The stored message keeps the push's msg_id as its packet id.
		assertEquals("m-1", stored.get(0).getPacketId());
		assertEquals("see you at 8", ((Message2) stored.get(0)).getStanza().getBody());

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification for one push.
		assertEquals(1, shadowOf(manager).size());
		Notification n = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Alice", shadowOf(n).getContentTitle());
		assertEquals("see you at 8", shadowOf(n).getContentText());
		// getSavedIntent gives back the intent wrapped in the PendingIntent, so its component,
		// action, data and extras can be checked.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(NotificationHelper.ACTION_CHAT, open.getAction());
		assertEquals("indoona://xmpp/user/alice", open.getDataString());
		// The peer extra is the full jid, while the data uri carries only the bare user id.
		assertEquals("alice@chat.test", open.getStringExtra(ChatActivity.EXTRA_PEER_JID));
		assertTrue(open.getBooleanExtra(ChatActivity.EXTRA_FROM_PUSH_NOTIFICATION, false));
	}

	@Test
	public void aPushForTheOpenChatReachesTheChatInsteadOfTheNotificationBar() {
		service.onHandleIntent(push("m_text", "first"));
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		// Clears the first notification so the count checked at the end covers only the second
		// push.
		manager.cancelAll();

		// The chat screen opens from the notification, with the app's queue service bound.
		queues = Robolectric.buildService(QueueManagementService.class).create();
		// Any bindService to this component gets the queue service's own binder, so the chat
		// screen finds the service bound.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QueueManagementService.class), queues.get().onBind(null));
		// The activity starts with the intent taken from the notification, as a tap would deliver
		// it.
		Robolectric.buildActivity(ChatActivity.class, open).setup();
		shadowOf(Looper.getMainLooper()).idle();
		final List<BaseStanza> delivered = new ArrayList<BaseStanza>();
		// Added after the chat is open, so only the second push can reach this listener.
		MessageRouter.getInstance().addListener(new MessageRouter.MessageListener() {
			@Override
			public void onMessage(BaseStanza stanza) {
				delivered.add(stanza);
			}
		});
		// The second push carries its own msg_id, m-2.
		service.onHandleIntent(push("m_text", "second").putExtra("msg_id", "m-2"));
		shadowOf(Looper.getMainLooper()).idle();

		// No notification: with this peer's chat open, the push goes to MessageRouter listeners
		// instead.
		assertEquals(0, shadowOf(manager).size());
		assertEquals(1, delivered.size());
		assertEquals("second", ((Message2) delivered.get(0)).getStanza().getBody());
	}
}
