/*
 * Checks how ContactBatch collects provider operations built by RawContactBuilder and applies them
 * in one batch to the provider registered for an authority. RecordingProvider is registered under
 * the contacts authority. It records each insert, update and delete with its uri and values, plus
 * every operation handed to applyBatch, so tests can compare the same index across the lists. The
 * first test covers a new raw contact whose data rows refer back to its insert. The second covers
 * edits, skipped empty names, yield flags and the missing-authority error.
 */
package com.jalletec.indoona.core.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactBatchTest {

	/** Contacts provider that keeps what it is asked to do; a raw contact insert gets id 77. */
	public static class RecordingProvider extends ContentProvider {
		/**
		 * calls, uris and values share one index per provider call, while operations holds each
		 * batch entry in order, so index i lines up across all four lists when each operation
		 * makes one call.
		 */
		final List<String> calls = new ArrayList<String>();
		final List<Uri> uris = new ArrayList<Uri>();
		final List<ContentValues> values = new ArrayList<ContentValues>();
		final List<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		@Override
		public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> batch) throws OperationApplicationException {
			operations.addAll(batch);
			// The inherited applyBatch runs each operation against this provider's insert, update
			// and delete, which fills the other lists.
			return super.applyBatch(batch);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			record("insert", uri, v);
			// A raw contact insert always gets id 77 so that data rows can be checked for it.
			// Other inserts get 900 plus the call count after recording, for example 903 for the
			// third recorded call.
			return ContentUris.withAppendedId(uri, uri.getPath().contains("raw_contacts") ? 77 : 900 + calls.size());
		}

		@Override
		public int update(Uri uri, ContentValues v, String selection, String[] selectionArgs) {
			record("update", uri, v);
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			record("delete", uri, null);
			return 1;
		}

		private void record(String call, Uri uri, ContentValues v) {
			calls.add(call);
			uris.add(uri);
			values.add(v);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aNewContactsDataRowsPointAtItsRawContactInsert() {
		RecordingProvider provider = Robolectric.setupContentProvider(RecordingProvider.class, ContactsContract.AUTHORITY);
		ContactBatch batch = new ContactBatch(context, context.getContentResolver(), ContactsContract.AUTHORITY);
		// a delete queued before the contact moves the raw contact insert to position 1
		RawContactBuilder.editRawContact(context, 5, batch).deleteRawContact(5);
		// Raw contact 12 is created with account name +39555. The empty second name adds no row,
		// so the five counted operations are the delete, the raw insert, the name, the chat number
		// and the out-call number.
		RawContactBuilder.newRawContact(context, 12, "+39555", batch)
				.addName("Bob")
				.addName("")
				.addChatNumber(12, "555", "Bob")
				.addOutCallNumber(12, "556", "Bob");
		assertEquals(5, batch.getOperationCount());

		batch.apply();
		assertEquals(0, batch.getOperationCount());
		assertEquals(5, provider.calls.size());
		assertEquals("delete", provider.calls.get(0));
		assertEquals(ContactsContract.RawContacts.CONTENT_URI.getPath() + "/5", provider.uris.get(0).getPath());

		assertEquals("insert", provider.calls.get(1));
		// Only the raw contact insert allows yielding; its data rows follow without a yield point
		// between them.
		assertTrue(provider.operations.get(1).isYieldAllowed());
		assertFalse(provider.operations.get(2).isYieldAllowed());
		ContentValues raw = provider.values.get(1);
		assertEquals("12", raw.getAsString(ContactsContract.RawContacts.SOURCE_ID));
		assertEquals("+39555", raw.getAsString(ContactsContract.RawContacts.ACCOUNT_NAME));
		assertEquals("com.jalletec.indoona.account", raw.getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE));

		ContentValues name = provider.values.get(2);
		assertEquals("Bob", name.getAsString(ContactsContract.Data.DATA1));
		assertEquals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name.getAsString(ContactsContract.Data.MIMETYPE));
		ContentValues chat = provider.values.get(3);
		assertEquals("Bob (555)", chat.getAsString(ContactsContract.Data.DATA3));
		// DATA4 ranks the app rows: 0 for the chat number and 2 for the out-call number.
		assertEquals(0, (int) chat.getAsInteger(ContactsContract.Data.DATA4));
		assertEquals(2, (int) provider.values.get(4).getAsInteger(ContactsContract.Data.DATA4));
		for (int i = 0; i < 5; i++) {
			// Every uri, deletes and inserts alike, must carry the caller-is-sync-adapter
			// parameter set to true.
			assertEquals("true", provider.uris.get(i).getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
			if (i > 1) {
				// Data rows from index 2 on carry raw contact id 77, the id returned for the
				// insert at index 1, which shows that their back references were resolved during
				// apply.
				assertEquals(77L, (long) provider.values.get(i).getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
			}
		}
	}

	@Test
	public void anEditYieldsOnlyAtItsFirstUpdateAndSkipsEmptyNames() {
		ContactBatch batch = new ContactBatch(context, context.getContentResolver(), ContactsContract.AUTHORITY);
		Uri row = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, 31);
		RawContactBuilder edit = RawContactBuilder.editRawContact(context, 8, batch);
		// A null first name with an empty last name queues nothing. In the next chain, a null
		// given name leaves DATA2 out of the values entirely.
		edit.updateName(row, null, "");
		assertEquals(0, batch.getOperationCount());
		edit.updateName(row, "Ann", "Lee").updateName(row, null, "Lea").deleteRawContact(8);
		assertEquals(3, batch.getOperationCount());

		RecordingProvider provider = Robolectric.setupContentProvider(RecordingProvider.class, ContactsContract.AUTHORITY);
		batch.apply();
		List<ContentProviderOperation> ops = provider.operations;
		assertEquals(3, ops.size());
		assertTrue(ops.get(0).isUpdate());
		// Only the first operation of the edit allows yielding, even though a later one is a
		// delete.
		assertTrue(ops.get(0).isYieldAllowed());
		assertFalse(ops.get(1).isYieldAllowed());
		assertFalse(ops.get(2).isYieldAllowed());
		// With a null results array, resolving returns the update's own values; this works only
		// because edit operations hold no back reference.
		ContentValues first = ops.get(0).resolveValueBackReferences(null, 0);
		assertEquals("Ann", first.getAsString(ContactsContract.Data.DATA2));
		assertEquals("Lee", first.getAsString(ContactsContract.Data.DATA3));
		ContentValues second = ops.get(1).resolveValueBackReferences(null, 1);
		assertFalse(second.containsKey(ContactsContract.Data.DATA2));
		assertEquals("Lea", second.getAsString(ContactsContract.Data.DATA3));
		assertEquals("true", ops.get(0).getUri().getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
		assertTrue(ops.get(2).isDelete());
		assertEquals("true", ops.get(2).getUri().getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));

		try {
			// A batch built with a null authority throws IllegalStateException on apply, with
			// authority=null in its message.
			new ContactBatch(context, context.getContentResolver(), null).apply();
			fail("a batch without an authority must not apply");
		} catch (IllegalStateException expected) {
			assertTrue(expected.getMessage().contains("authority=null"));
		}
	}
}
