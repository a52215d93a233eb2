/*
 * Uses a ContactsSession that holds device contacts, an HTTP server and a started ContactsService,
 * runs the sync adapter by hand and reads the resulting rows from the device database with SQL.
 * The first test checks the account setup and the rows written for an app user and for a non-app
 * contact. The second checks that a later sync removes a raw contact with no device contact, keeps
 * a matching one under the same _id and rewrites a changed one. The two rows helpers turn a cursor
 * and literal arrays into the same List<List<String>> shape, so assertEquals can compare them.
 */
package com.jalletec.indoona.core.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;

import com.jalletec.indoona.R;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.testing.ContactsSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Job 13: once the server has told which device contacts use the app, the app's account is set up
 * for the Contacts sync, and the sync adapter writes one raw contact per device contact, joined to
 * it, with message, call and out-call rows for app users and an out-call row for the others.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemContactsSyncTest {

	/**
	 * The account type and the three custom MIME types the sync writes; data4 orders their rows as
	 * chat 0, call 1 and out-call 2.
	 */
	private static final String TYPE = "com.jalletec.indoona.account";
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
		session.stop();
	}

	@Test
	public void appContactsAreWrittenBesideTheirDeviceContacts() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long anna = session.device.addContact("Anna Rossi", "+393331110001");
		long bob = session.device.addContact("Bob Bianchi", "+393332220002");
		// The server list names only the first device contact as an app user, so the second number
		// stays a plain device contact.
		session.start(ContactsSession.appContact("u2", "Anna", "Rossi", "+393331110001"));

		// the contact list from the server set the account up and asked for a sync
		Account account = new Account(app.getString(R.string.app_name_indoona), TYPE);
		// Exactly one account of this type must exist, named after the app name string.
		assertArrayEquals(new Account[] { account }, AccountManager.get(app).getAccountsByType(TYPE));
		assertEquals(1, ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY));
		assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
		Bundle extras = ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncExtras;
		// The requested sync is manual. The same extras are passed to session.sync, so the adapter
		// runs with what this request carried.
		assertTrue(extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));

		session.sync(account, extras);
		// sourceid holds each device contact id as a string, giving one raw contact per device
		// contact.
		assertEquals(rows(new String[] { String.valueOf(anna) }, new String[] { String.valueOf(bob) }), rows(query(
				"SELECT sourceid FROM raw_contacts WHERE account_type = ? ORDER BY sourceid", TYPE)));
		// Anna's raw contact is joined to her device contact, and offers message, call and out-call
		assertEquals(rows(new String[] { "vnd.android.cursor.item/name", "Anna Rossi", null },
				new String[] { CHAT, "+393331110001", "0" }, new String[] { CALL, "+393331110001", "1" },
				new String[] { OUT, "+393331110001", "2" }),
				rows(query("SELECT mimetype, data1, data4 FROM view_data WHERE account_type = ? AND contact_id = ? ORDER BY data4",
						TYPE, String.valueOf(anna))));
		// The non-app contact gets only its name row and the out-call row with data4 2.
		assertEquals(rows(new String[] { "vnd.android.cursor.item/name", "Bob Bianchi", null },
				new String[] { OUT, "+393332220002", "2" }),
				rows(query("SELECT mimetype, data1, data4 FROM view_data WHERE account_type = ? AND contact_id = ? ORDER BY data4",
						TYPE, String.valueOf(bob))));
	}

	@Test
	public void aSyncDropsLeftoversKeepsWhatMatchesAndRewritesWhatChanged() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long anna = session.device.addContact("Anna Rossi", "+393331110001");
		long bob = session.device.addContact("Bob Bianchi", "+393332220002");
		// left by an earlier sync for a device contact deleted since
		session.device.getDatabase().execSQL("INSERT INTO raw_contacts (contact_id, account_type, sourceid) VALUES (99, ?, '99')",
				new Object[] { TYPE });
		ContactsService contacts = session.start(ContactsSession.appContact("u2", "Anna", "Rossi", "+393331110001"));
		Account account = new Account(app.getString(R.string.app_name_indoona), TYPE);
		Bundle extras = ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncExtras;
		session.sync(account, extras);
		assertEquals(rows(new String[] { String.valueOf(anna) }, new String[] { String.valueOf(bob) }), rows(query(
				"SELECT sourceid FROM raw_contacts WHERE account_type = ? ORDER BY sourceid", TYPE)));
		// The _id values are kept so that a kept raw contact can be told apart from a rewritten
		// one after the next sync.
		List<List<String>> rawIds = rows(query("SELECT _id FROM raw_contacts WHERE account_type = ? ORDER BY sourceid", TYPE));

		// Bob joins: the app fetches its contacts again and asks for another sync
		session.http.on("GET", "/2/contact/get", 200, new org.json.JSONObject().put("version", 2).put("indoona_contacts",
				new org.json.JSONArray().put(ContactsSession.appContact("u2", "Anna", "Rossi", "+393331110001"))
						.put(ContactsSession.appContact("u3", "Bob", "Bianchi", "+393332220002"))).toString());
		contacts.fetchIndoonaContacts();
		// Polls up to 500 times, 10 ms apart, idling the main looper each time, until both app
		// contacts are in the map. The loop ends either way, and the request count below checks
		// the result.
		for (int i = 0; i < 500 && contacts.getIndoonaContacts().size() < 2; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Two sync requests: one from the first contact list and one from the fetch that added the
		// second app user.
		assertEquals(2, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests);
		session.sync(account, extras);

		// Anna's raw contact stays as it was; Bob's is written anew with the app's rows
		List<List<String>> now = rows(query("SELECT _id FROM raw_contacts WHERE account_type = ? ORDER BY sourceid", TYPE));
		assertEquals(rawIds.get(0), now.get(0));
		// A different _id for the second contact shows that its raw contact was deleted and
		// inserted again, not updated in place.
		assertTrue(!rawIds.get(1).equals(now.get(1)));
		assertEquals(rows(new String[] { "vnd.android.cursor.item/name", null }, new String[] { CHAT, "0" }, new String[] { CALL, "1" },
				new String[] { OUT, "2" }),
				rows(query("SELECT mimetype, data4 FROM view_data WHERE account_type = ? AND contact_id = ? ORDER BY data4",
						TYPE, String.valueOf(bob))));
	}

	private Cursor query(String sql, String... args) {
		return session.device.getDatabase().rawQuery(sql, args);
	}

	/**
	 * Reads every column of every row as a string, with null staying null, and closes the cursor
	 * once all rows are read.
	 */
	private static List<List<String>> rows(Cursor cursor) {
		List<List<String>> rows = new ArrayList<List<String>>();
		while (cursor.moveToNext()) {
			List<String> row = new ArrayList<String>();
			for (int i = 0; i < cursor.getColumnCount(); i++)
				row.add(cursor.getString(i));
			rows.add(row);
		}
		cursor.close();
		return rows;
	}

	private static List<List<String>> rows(String[]... values) {
		List<List<String>> rows = new ArrayList<List<String>>();
		for (String[] row : values)
			rows.add(java.util.Arrays.asList(row));
		return rows;
	}
}
