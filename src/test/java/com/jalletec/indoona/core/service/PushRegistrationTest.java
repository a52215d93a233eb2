/*
 * Starts QueueManagementService with an activity-start intent that asks for both the XMPP connect
 * task and the push register task. It waits until the FakeXmppServer has received the
 * push-register IQ, then checks its content. setUp points the stored config and auth result at the
 * fake HTTP and XMPP servers, and tearDown destroys the service before stopping both servers.
 * queues is only assigned inside the test, so tearDown relies on the test reaching the service
 * build.
 */
package com.jalletec.indoona.core.service;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.ResultReceiver;

import com.jalletec.indoona.app.activity.BaseActivity2;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.FakeXmppServer;
import com.jalletec.indoona.testing.Operations;
import com.jalletec.indoona.testing.TestAccount;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Job 48, register for push: started by the main screen with the XMPP and push tasks, the queue
 * service logs in to XMPP (127.0.0.1) and then sends the device's push token in the push-register
 * IQ, for the stored user.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

	private FakeHttpServer http;
	private FakeXmppServer xmpp;
	private ServiceController<QueueManagementService> queues;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		xmpp = new FakeXmppServer();
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.storeCredentials();
		TestAccount.storeAuthResult(TestAccount.authResult(http, xmpp));
	}

	@After
	public void tearDown() throws Exception {
		queues.destroy();
		xmpp.stop();
		http.stop();
	}

	@Test
	public void thePushTokenIsRegisteredOnceXmppIsConnected() throws Exception {
		// The caller's canonical name and a ResultReceiver with no handler are passed as an
		// activity passes them. Both task extras are set, so this single start command carries the
		// connect request and the register request.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), QueueManagementService.class)
				.setAction(QueueManagementService.ACTION_ACTIVITY_START)
				.putExtra(QueueManagementService.EXTRA_PARAM_CALLER_CANONICAL_NAME, BaseActivity2.class.getCanonicalName())
				.putExtra(QueueManagementService.EXTRA_PARAM_RESULT_RECEIVER, new ResultReceiver(null))
				.putExtra(QueueManagementService.EXTRA_TASK_XMPP_CONNECT, true)
				.putExtra(QueueManagementService.EXTRA_TASK_GCM_REGISTER, true);
		// create followed by startCommand(0, 1) delivers the intent with flags 0 and start id 1,
		// which is what queues the tasks.
		queues = Robolectric.buildService(QueueManagementService.class, start).create().startCommand(0, 1);

		Operations.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return xmpp.await("urn:xmpp:push_register", 0) != null;
			}
		});
		String register = xmpp.await("urn:xmpp:push_register", 0);
		assertTrue(XmppGeneralManager.trimCompleted().isConnected());
		// The IQ type is accepted with either quote style, while the later checks expect double
		// quotes.
		assertTrue(register, register.contains("type='set'") || register.contains("type=\"set\""));
		assertTrue(register, register.matches(".*<token type=\"gcm\">[^<]+</token>.*"));
		// u1 is the user expected from the stored auth result, followed directly by the test
		// account's number.
		assertTrue(register, register.contains("<user>u1</user><msisdn>" + TestAccount.MSISDN + "</msisdn>"));
		assertTrue(register, register.contains("<push enabled=\"true\" alert=\"false\" sound=\"false\" badge=\"false\"/>"));
	}
}
