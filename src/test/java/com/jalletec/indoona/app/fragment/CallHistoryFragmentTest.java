/*
 * Opens CallHistoryFragment in ChildActivity, the way the app opens it, over two calls saved
 * beforehand in CallHistoryDatabase. A QueueManagementService created by Robolectric is registered
 * so the screen's bind request reaches it. The test then checks the newest-first order, that a
 * confirmed tap starts CallService and sets SipController's current call, and that deleting
 * through the menu action updates both the list and the database. SipController is a shared
 * singleton, so stop() clears its current call.
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ChildActivity;
import com.jalletec.indoona.app.service.CallService;
import com.jalletec.indoona.core.analytics.CallHistoryDatabase;
import com.jalletec.indoona.core.call.CallRecord;
import com.jalletec.indoona.core.call.SipController;
import com.jalletec.indoona.core.service.QueueManagementService;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.TestAccount;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * The call history screen, opened as the app opens it: the stored calls newest first, a tap calls
 * the number back after confirmation, and deleting an entry removes it from the list and the
 * database.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryFragmentTest {

	/**
	 * Shared by the database, the bound service and the started activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private FakeHttpServer http;
	/**
	 * Created in the test and destroyed in stop().
	 */
	private ServiceController<QueueManagementService> queues;

	@After
	public void stop() {
		// Drains work still posted on the main looper before the service and server go away.
		shadowOf(Looper.getMainLooper()).idle();
		queues.destroy();
		http.stop();
		// The call asked for by the tap is left to a CallService that this test doesn't start.
		SipController.getInstance().setCurrentCall(null);
	}

	/**
	 * Polls for up to 100 × 20 ms, then asserts, so a timeout reports the actual count.
	 */
	private void awaitRows(ListView list, int rows) throws InterruptedException {
		for (int i = 0; i < 100 && list.getAdapter().getCount() != rows; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(rows, list.getAdapter().getCount());
	}

	@Test
	public void theHistoryListsCallsNewestFirstCallsBackAndDeletes() throws Exception {
		http = new FakeHttpServer();
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.storeAuthResult(TestAccount.authResult(http, null));
		// Older starts at 1000 and ends at 2000 and is outgoing; newer is a missed call at 5000.
		CallRecord older = new CallRecord("+390611111111", null, "Office", 1000L, 2000L, CallRecord.CallDirection.Outgoing, false);
		CallRecord newer = new CallRecord("+393332222222", "dan", "Dan", 5000L, 5000L, CallRecord.CallDirection.Missed, false);
		// Saved oldest first, so a newest-first list shows the screen does the ordering.
		new CallHistoryDatabase(app).saveCallHistory(Arrays.asList(older, newer));
		queues = Robolectric.buildService(QueueManagementService.class).create();
		// Maps the service's component to this instance's binder, so binding from the screen
		// connects to it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QueueManagementService.class), queues.get().onBind(null));

		ChildActivity.start(app, "TEST CALL HISTORY", CallHistoryFragment.class.getCanonicalName(), null, null);
		ChildActivity activity = Robolectric.buildActivity(ChildActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// Found by type among all attached fragments, since the activity may hold others.
		CallHistoryFragment fragment = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof CallHistoryFragment)
				fragment = (CallHistoryFragment) f;
		ListView list = fragment.getListView();
		awaitRows(list, 2);
		// For both records getName() returns the number, not the display name.
		assertEquals("+393332222222", ((CallRecord) list.getAdapter().getItem(0)).getName());
		assertEquals("+390611111111", ((CallRecord) list.getAdapter().getItem(1)).getName());

		// The screen started the queue service; after the tap the next service started is the call.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		// Position 1 is the older "Office" call; no row view is passed.
		list.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The earlier drain leaves this as the first service started after the dialog was
		// confirmed.
		Intent call = shadowOf(app).getNextStartedService();
		assertEquals(CallService.class.getName(), call.getComponent().getClassName());
		assertEquals("ACTION_MAKE_CALL", call.getAction());
		// The current call takes the record's number as its account URI and "Office" as its remote
		// display name.
		assertEquals("+390611111111", SipController.getInstance().getCurrentCall().getAccountUri());
		assertEquals("Office", SipController.getInstance().getCurrentCall().getRemoteDisplayName());

		// The delete action gets a one-element list holding the newest record.
		fragment.handleMenuAction(Arrays.asList((CallRecord) list.getAdapter().getItem(0)), new RoboMenuItem(R.id.action_delete));
		awaitRows(list, 1);
		assertEquals("+390611111111", ((CallRecord) list.getAdapter().getItem(0)).getName());
		// The database keeps only the remaining record.
		assertEquals(1, new CallHistoryDatabase(app).getCallHistory(Long.MAX_VALUE, 0, false).size());
	}
}
