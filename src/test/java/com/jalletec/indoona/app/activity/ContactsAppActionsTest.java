/*
 * Checks that the data rows a contacts sync writes into the system Contacts provider open the
 * right screens. The test adds two device contacts, starts a session whose server knows only Anna
 * as an app user, and runs the sync for the app's account. For each of the three custom MIME
 * types, it looks up the data row by number, builds the VIEW intent the Contacts app would send,
 * and starts whichever activity the package manager resolves. The chat row must show a
 * ChatFragment for Anna's JID and name, the call row must start a call to her account id, and the
 * out-call row must call Bob's number with no remote id.
 */
package com.jalletec.indoona.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.fragment.ChatFragment;
import com.jalletec.indoona.app.service.CallService;
import com.jalletec.indoona.core.call.SipController;
import com.jalletec.indoona.testing.ContactsSession;
import com.jalletec.indoona.testing.TestAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Job 14: the rows the sync wrote into the system Contacts open the app: "message" a chat with the
 * app user, "call" an app call to her, "out call" a call to the number.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsAppActionsTest {

	/**
	 * Custom data-row MIME types. Each must equal a type the sync writes and one an activity
	 * handles, or the row lookup or the resolution below fails.
	 */
	private static final String CHAT = "vnd.android.cursor.item/vnd.com.indoona.number_chat";
	private static final String CALL = "vnd.android.cursor.item/vnd.com.indoona.number_call";
	private static final String OUT = "vnd.android.cursor.item/vnd.com.indoona.number_out_call";

	private ContactsSession session;

	@Before
	public void setUp() throws Exception {
		session = new ContactsSession();
	}

	@After
	public void tearDown() {
		SipController.getInstance().setCurrentCall(null);
		session.stop();
	}

	@Test
	public void theSyncedRowsOpenAChatOrACall() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		session.device.addContact("Anna Rossi", "+393331110001");
		session.device.addContact("Bob Bianchi", "+393332220002");
		session.start(ContactsSession.appContact("u2", "Anna", "Rossi", "+393331110001"));
		Account account = new Account(app.getString(R.string.app_name_indoona), "com.jalletec.indoona.account");
		// Runs the sync with the extras recorded in the sync status for this account and the
		// Contacts authority.
		session.sync(account, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncExtras);

		ChatActivity chat = (ChatActivity) open(view(CHAT, "+393331110001"));
		Fragment shown = chat.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertEquals(ChatFragment.class, shown.getClass());
		assertEquals("u2@" + TestAccount.DOMAIN, shown.getArguments().getString(ChatActivity.EXTRA_PEER_JID));
		assertEquals("Anna Rossi", shown.getArguments().getString(ChatActivity.EXTRA_PEER_DISPLAY_NAME));

		// Anna has an app account, so the call row yields an app call to her id u2.
		open(view(CALL, "+393331110001"));
		assertEquals("ACTION_MAKE_CALL", startedCall(app).getAction());
		// an app call to Anna's account
		assertEquals("u2", SipController.getInstance().getCurrentCall().getRemoteId());

		// Clearing the current call makes the next assertions read the call started by the
		// out-call row, not Anna's call.
		SipController.getInstance().setCurrentCall(null);
		open(view(OUT, "+393332220002"));
		assertEquals("ACTION_MAKE_CALL", startedCall(app).getAction());
		// a call to Bob's number, not to an account
		assertEquals("+393332220002", SipController.getInstance().getCurrentCall().getAccountUri());
		// With no remote id, the call is addressed to the number alone.
		assertNull(SipController.getInstance().getCurrentCall().getRemoteId());
	}

	/** The intent the Contacts app sends for a data row of the given kind and number. */
	private Intent view(String mimetype, String number) {
		// Queries the fake provider's database directly for the row of this kind and number. With
		// no match, the cursor has no first row and getString throws, failing the test.
		Cursor row = session.device.getDatabase().rawQuery("SELECT _id FROM data WHERE mimetype = ? AND data1 = ?",
				new String[] { mimetype, number });
		row.moveToFirst();
		// Appending the row's _id to the Data content URI gives the item URI the Contacts app
		// would view.
		Uri uri = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, row.getString(0));
		row.close();
		return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimetype);
	}

	/** Starts the activity Android picks for the intent, and lets it get the queue service. */
	private static Activity open(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Resolves the handling component from the intent's data and type; null means no activity
		// handles this MIME type.
		intent.setComponent(intent.resolveActivity(app.getPackageManager()));
		assertNotNull(intent.getComponent());
		// Loads the resolved class by name and builds it with the intent, so the test assumes
		// nothing about which activity handles each kind.
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Drains recorded service starts until one targets CallService, and returns null if none does.
	 * Any other service starts read before it are dropped.
	 */
	private static Intent startedCall(Application app) {
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null)
			if (started.getComponent().getClassName().equals(CallService.class.getName()))
				return started;
		return null;
	}
}
