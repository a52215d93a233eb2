package com.jalletec.indoona.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.CallActivity;
import com.jalletec.indoona.core.analytics.CallHistoryDatabase;
import com.jalletec.indoona.core.call.CallRecord;
import com.jalletec.indoona.core.call.CallSession2;
import com.jalletec.indoona.core.call.SipController;
import com.jalletec.indoona.core.gcm.GcmIntentService;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.service.QueueManagementService;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.TestAccount;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.Map;

/**
 * Calls through CallService as the app places and receives them. The SIP stand-in has no native
 * library, so SipController can't register: the call screen and the call record are made, and the
 * call ends in the failed state.
 */
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<QueueManagementService> queues;
	private FakeHttpServer http;

	@Before
	public void storeAccountAndBindQueues() throws Exception {
		SipController.getInstance().setCurrentCall(null);
		http = new FakeHttpServer();
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		JSONObject account = TestAccount.authResult(http, null);
		account.getJSONObject("configuration").put("voip", new JSONObject("{\"domain\":\"voip.test\",\"turn_enabled\":false,"
				+ "\"registration_expire_time\":3600,\"ims_nodes\":[{\"name\":\"n1\",\"proxy_servers\":[\"127.0.0.1\"],"
				+ "\"proxy_ports\":[9],\"turn_servers\":[\"127.0.0.1\"],\"turn_port\":9}]}"));
		account.getJSONObject("private").getJSONObject("credentials").put("voip",
				new JSONObject("{\"impi\":\"me\",\"indoona_impu\":\"me\",\"pstn_impu\":\"+393330000000\",\"password\":\"pw\"}"));
		TestAccount.storeAuthResult(account);
		queues = Robolectric.buildService(QueueManagementService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QueueManagementService.class), queues.get().onBind(null));
	}

	/** The queue service releases its queues, which hold this test's context. */
	@After
	public void stopQueues() {
		shadowOf(Looper.getMainLooper()).idle();
		queues.destroy();
		http.stop();
	}

	/**
	 * Starts the CallService that the request started. Its SIP work begins once the queue service
	 * connects, on the next turn of the main looper.
	 */
	private CallService startCallService(String action) {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CallService.class.getName(), started.getComponent().getClassName());
		assertEquals(action, started.getAction());
		CallService service = Robolectric.buildService(CallService.class, started).create().get();
		service.onStartCommand(started, 0, 1);
		return service;
	}

	/** Runs the main looper until the SIP registration, on its own queue, has failed the call. */
	private void awaitFailure(CallSession2 call) throws InterruptedException {
		for (int i = 0; i < 100 && call.getState() != CallSession2.CallStateHolder.CallState.CallStateFailed; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(CallSession2.CallStateHolder.CallState.CallStateFailed, call.getState());
	}

	private List<CallRecord> history() throws InterruptedException {
		List<CallRecord> records = null;
		for (int i = 0; i < 100 && (records == null || records.isEmpty()); i++) {
			Thread.sleep(20);
			records = new CallHistoryDatabase(app).getCallHistory(Long.MAX_VALUE, 0, false);
		}
		return records;
	}

	@Test
	public void callingAnAppUserShowsTheCallScreenAndRecordsTheCall() throws Exception {
		Person bob = new Person();
		bob.setXid("bob");
		bob.setLastName("Bob");
		bob.setFirstName("+393331234567");
		assertTrue(CallService.callContact(null, bob));

		CallService service = startCallService("ACTION_MAKE_CALL");
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), screen.getComponent().getClassName());
		CallActivity activity = Robolectric.buildActivity(CallActivity.class, screen).setup().get();
		assertEquals("Bob", ((TextView) activity.findViewById(R.id.display_name_tv)).getText().toString());

		awaitFailure(service.getCall());
		List<CallRecord> records = history();
		assertEquals(1, records.size());
		assertEquals("+393331234567", records.get(0).getName());
		assertEquals("bob", records.get(0).getNumber());
		assertEquals(CallRecord.CallDirection.Outgoing, records.get(0).getDirection());
	}

	@Test
	public void callingANumberDialsItsE164FormFreeOfCharge() throws Exception {
		assertTrue(CallService.callByName(null, "+390612345678", null));

		CallService service = startCallService("ACTION_MAKE_CALL");
		Map<String, Object> dial = service.getCall().getVideoSession().getParams();
		assertEquals("+390612345678", dial.get("OP_PARAM_KEY__SIP__PEER_E164"));
		assertEquals("OP_PARAM_VAL__SIP__INDOONA_OUT_VAL_FREE", dial.get("OP_PARAM_KEY__SIP__INDOONA_OUT"));

		awaitFailure(service.getCall());
		List<CallRecord> records = history();
		assertEquals(1, records.size());
		assertEquals("+390612345678", records.get(0).getLabel());
		assertEquals(CallRecord.CallDirection.Outgoing, records.get(0).getDirection());
	}

	@Test
	public void aCallPushRingsNoScreenBeforeTheInviteAndIsRecordedAsMissed() throws Exception {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "incall")
				.putExtra("sender", "Carol").putExtra("e164", "+393339999999").putExtra("xid", "carol");
		Robolectric.buildService(GcmIntentService.class, push).create().startCommand(0, 1);
		for (int i = 0; i < 100 && shadowOf(app).peekNextStartedService() == null; i++)
			Thread.sleep(20);

		CallService service = startCallService("ACTION_RECEIVE_CALL");
		awaitFailure(service.getCall());
		assertNull(shadowOf(app).getNextStartedActivity());
		List<CallRecord> records = history();
		assertEquals(1, records.size());
		assertEquals("+393339999999", records.get(0).getName());
		assertEquals("carol", records.get(0).getNumber());
		assertEquals("Carol", records.get(0).getLabel());
		assertEquals(CallRecord.CallDirection.Missed, records.get(0).getDirection());
	}
}
