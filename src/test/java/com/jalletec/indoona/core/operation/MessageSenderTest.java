/*
 * Starts a fake HTTP server and a fake XMPP server, and stores a config, credentials and an auth
 * result that name both. The test then connects through XmppGeneralManager's queue and sends a
 * text with MessageSender. The fake XMPP server records what the client writes and lets the test
 * push stanzas back. This lets the test check the outgoing stanza, feed the server's echo, and
 * poll the SQLite history until the stored message shows up.
 */
package com.jalletec.indoona.core.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.jalletec.indoona.core.message.BaseStanza;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.FakeXmppServer;
import com.jalletec.indoona.testing.Operations;
import com.jalletec.indoona.testing.TestAccount;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MessageSender's text send on its own queue, over a connection made by XmppGeneralManager to a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MessageSenderTest {

	private FakeHttpServer http;
	private FakeXmppServer xmpp;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		xmpp = new FakeXmppServer();
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.storeCredentials();
		// The auth result is built with the XMPP server as well, so the connect operation reaches
		// it.
		TestAccount.storeAuthResult(TestAccount.authResult(http, xmpp));
	}

	@After
	public void tearDown() throws Exception {
		http.stop();
		xmpp.stop();
	}

	@Test
	public void aTextMessageIsSentAndStoredAsSentWithTheTimeTheServerEchoed() throws Exception {
		XmppGeneralManager manager = XmppGeneralManager.getOrCreate();
		MessageSender.getOrCreateInstance();
		SqliteOperationHandler.getInstance();
		// The send happens only after the connect operation has reported success.
		assertTrue(Operations.run(manager, XmppGeneralManager.createConnectOperation(null, false)));
		MessageSender.trimCompleted().sendTextMessage("u2", false, "m1", "hello", new Handler(Looper.getMainLooper()));
		// Waits up to 20000 ms for a written stanza that contains "hello"; null means none arrived
		// in time.
		String sent = xmpp.await("hello", 20000);
		assertNotNull(sent);
		assertTrue(sent, sent.contains("<message id=\"m1\" to=\"u2@chat.test\" from=\"u1@chat.test\" type=\"chat\"><body>hello</body>"));
		// the server echoes the message with its time
		xmpp.push("<message id='m1' from='" + TestAccount.DOMAIN + "'><time xmlns='urn:xmpp:custom_time'>1500</time></message>");
		List<BaseStanza> stored = null;
		// Runs up to 200 fetches 100 ms apart, about 20 s in total, and stops at the first
		// non-empty history.
		for (int i = 0; i < 200 && (stored == null || stored.isEmpty()); i++) {
			SqliteOperationHandler.FetchHistoryOp fetch = new SqliteOperationHandler.FetchHistoryOp("u2@" + TestAccount.DOMAIN, Long.MAX_VALUE, 25);
			Operations.run(SqliteOperationHandler.getInstance(), fetch);
			stored = fetch.getResult();
			Thread.sleep(100);
		}
		assertEquals(1, stored.size());
		Message2 message = (Message2) stored.get(0);
		assertEquals("hello", message.getStanza().getBody());
		assertEquals(Message2.MessageStatus.SENT, message.getStatus());
		// The value 1500 comes from the echoed time element, not from the clock at send time.
		assertEquals(1500, message.getTimestamp());
	}
}
