/*
 * Mirrors the device's contacts into raw contacts owned by the app's account type, one raw contact
 * per device contact, linked to it by source id. performSync drives the run. It maps source ids to
 * raw contact ids, then checks each device contact. A missing contact is inserted, and a changed
 * one is deleted and reinserted. Each inserted raw contact is tied to the device contact with a
 * keep-together aggregation exception. Raw contacts whose source id no longer appears on the
 * device are deleted. Writes go through one shared ContactBatch. insertContactData and
 * updateContact apply it mid-run, and performSync applies it once more at the end.
 */
package com.jalletec.indoona.core.sync;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.jalletec.indoona.R;
import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.model.DeviceContact.DeviceContactEntry;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.operation.ApiAuthManager;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.ContactsUtils;
import com.jalletec.indoona.core.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Every method takes the resolver, context or batch it needs. The only shared state is the verbose
 * flag.
 */
public class ContactSyncHelper
{

	private static final String logTag = ContactSyncHelper.class
			.getCanonicalName();

	private ContactSyncHelper()
	{
		// The error is thrown even on reflective construction, so the class is only used through
		// its static methods.
		throw new AssertionError("Never instantiate this class");
	}

	/**
	 * When true, performSync and aggregateContact also log aggregation exceptions, raw contacts
	 * and data rows. These extra queries run before the final batch apply.
	 */
	private static boolean verbose = false;

	public static void performSync(Service service, Account account,
			List<DeviceContact> deviceContacts)
	{
		Logger.d(logTag, logTag + " --- SYNC INIT ---");

		// Handed to every new raw contact built in this run.
		String userMsisdn = ApiAuthManager.getMsisdn();

		ContentResolver resolver = service.getContentResolver();

		// One batch collects inserts, deletes and name updates for the whole run, so the calls
		// below must all use this instance.
		ContactBatch batch = new ContactBatch(service, resolver,
				ContactsContract.AUTHORITY);
		HashMap<String, String> sourceContactIdMapper = new HashMap<String, String>();
		// Keys are source ids, which hold device contact ids, and values are raw contact ids. Only
		// raw contacts of this app's account type are included.
		SparseArray<Integer> mapOfCurrentContacts = getRawContactIdMap(resolver);

		// Records the ids of device contacts that already had a raw contact. The removal loop
		// below deletes every mapped raw contact whose id is not in this set.
		Set<Integer> deviceContactsCids = new HashSet<Integer>();

		// for each device contact, we'll perform add or update
		// operations based on its current state.
		// We use as a primary key the device-recognized contactId.
		// Attention!! this is an integer -> there may be problems if a contact
		// is removed and a new one takes its ID.

		for (DeviceContact deviceContact : deviceContacts)
		{
			int cid = deviceContact.getId();
			int rid;
			boolean contactUpdateNeeded = false;

			// A null result means no raw contact of this account carries this device id as its
			// source id yet.
			Integer mapRid = mapOfCurrentContacts.get(cid);

			Logger.d(logTag, "Update contact, id: " + cid + ", raw_id: " + mapRid);
			Logger.d(logTag, "- display name: " + deviceContact.getName());

			// if contact doesn't exist, perform insert (and perform
			// aggregation)
			if (mapRid == null)
			{
				Logger.d(logTag, "- performing ADD + AGGREGATE");
				// insertContactData applies the batch itself. Its rows therefore exist before
				// aggregateContact looks the raw contact up by source id.
				insertContactData(service, account, deviceContact,
						sourceContactIdMapper, userMsisdn, batch);
				aggregateContact(service, resolver, deviceContact);
				// Skipping the set is harmless here. This id was not in mapOfCurrentContacts, so
				// the removal loop never checks it.
				continue;
			}
			else
			{
				// actual raw contact id
				rid = mapRid;

				// True when the stored number rows differ from the ones the device contact needs
				// now. Name changes alone are queued as in-place updates and do not trigger a
				// rebuild.
				contactUpdateNeeded = updateContact(service, account,
						deviceContact, rid, batch);
				if (contactUpdateNeeded)
				{
					Logger.d(logTag, "- performing UPD: REM + ADD + AGGREGATE");
					// delete inconsistent raw contact
					deleteRawContact(service, rid, batch);

					// The delete queued just above is applied with these inserts, because
					// insertContactData applies the shared batch.
					insertContactData(service, account, deviceContact,
							sourceContactIdMapper, userMsisdn, batch);
					aggregateContact(service, resolver, deviceContact);
				}

			}

			// The id is added both when the raw contact was unchanged and when it was rebuilt, so
			// neither case is deleted below.
			deviceContactsCids.add(cid);
			Logger.d(logTag, "- removed raw contact: " + deviceContact);
		}

		// Example: if the map holds source ids 5 and 9 but the device list only has contact 5, the
		// raw contact mapped to 9 is queued for deletion.
		for (int i = 0; i < mapOfCurrentContacts.size(); i++)
		{
			int cid = mapOfCurrentContacts.keyAt(i);
			Integer valueObject = mapOfCurrentContacts.get(cid);
			// The key comes from keyAt, so get finds the stored entry. The -1 fallback applies
			// only when a null value was stored.
			int rid = (valueObject == null) ? -1 : valueObject;

			if (!deviceContactsCids.contains(Integer.valueOf(cid)))
			{
				Logger.d(logTag, "OP REM raw_id:" + rid);
				deleteRawContact(service, rid, batch);
			}
		}

		if (verbose)
		{
			dumpAggregationExceptions(service);
			dumpRawContacts(resolver);
			dumpAllData(resolver);
		}

		// Writes what is still queued: the stale-contact deletes and any name updates left by
		// updateContact.
		batch.apply();
		Logger.d(logTag, " --- SYNC END ---");
	}

	/**
	 * Links the app's raw contact for this device contact to a raw contact whose aggregated
	 * CONTACT_ID equals the device contact id, so both show as one contact. If either lookup
	 * returns -1, it returns without adding anything.
	 */
	private static void aggregateContact(Service service,
			ContentResolver resolver, DeviceContact deviceContact)
	{

		// Finds the raw contact inserted for this device contact by matching its source id.
		long targetRawContactId = findRawContactBySourceId(resolver,
				deviceContact.getId());
		if (targetRawContactId < 0)
		{
			return;
		}

		// Here the device contact id is used as an aggregated contact id, and the first raw
		// contact found under it becomes the partner.
		long contactRawContactId = findRawContactByContactId(resolver,
				deviceContact.getId());
		if (contactRawContactId < 0)
		{
			return;
		}

		addAggregationException(resolver, contactRawContactId,
				targetRawContactId);

		if (verbose)
		{
			dumpAggregationExceptionsFor(service, targetRawContactId);
		}

	}

	/**
	 * Sets a keep-together exception for the pair. An update on the AggregationExceptions URI is
	 * how the contacts provider records such a rule. Either failure type is printed and swallowed,
	 * so one failed link does not stop the sync.
	 */
	private static void addAggregationException(ContentResolver resolver,
			long rawContact1, long rawContact2)
	{

		ContentValues values = new ContentValues();
		values.put(AggregationExceptions.TYPE,
				AggregationExceptions.TYPE_KEEP_TOGETHER);
		values.put(AggregationExceptions.RAW_CONTACT_ID1, rawContact1);
		values.put(AggregationExceptions.RAW_CONTACT_ID2, rawContact2);

		try
		{
			resolver.update(AggregationExceptions.CONTENT_URI, values, null,
					null);
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Debug aid that logs every raw contact of every account, with its data rows. It is called
	 * only when verbose is set.
	 */
	@SuppressLint("InlinedApi")
	private static void dumpRawContacts(ContentResolver resolver)
	{
		String RAW_CONTACT_PROJECTION[] = { RawContacts._ID,
				RawContacts.ACCOUNT_NAME, RawContacts.AGGREGATION_MODE,
				RawContacts.DISPLAY_NAME_PRIMARY, RawContacts.CONTACT_ID };

		// With no selection, this query covers all accounts, not just this app's.
		Cursor cursor = resolver.query(RawContacts.CONTENT_URI,
				RAW_CONTACT_PROJECTION, null, null, null);
		if (cursor == null)
		{
			return;
		}

		while (cursor.moveToNext())
		{

			int contactId = cursor.getInt(cursor
					.getColumnIndex(RawContacts._ID));
			String contactName = cursor.getString(cursor
					.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY));
			String accountName = cursor.getString(cursor
					.getColumnIndex(RawContacts.ACCOUNT_NAME));
			int aggregationMode = cursor.getInt(cursor
					.getColumnIndex(RawContacts.AGGREGATION_MODE));
			int cid = cursor.getInt(cursor
					.getColumnIndex(RawContacts.CONTACT_ID));

			Logger.d(logTag, logTag + " RAWCONTACTS " + accountName + " ["
					+ contactName + "@" + contactId + " ]" + " " + "cid" + cid
					+ " aggregation:" + aggregationMode);

			// Runs one more query per raw contact, so the cost grows with the size of the whole
			// contacts database.
			dumpDataForRawContact(resolver, contactId);
		}
		Logger.d(logTag, logTag + "  " + "-------------");

		cursor.close();

	}

	/**
	 * Logs the aggregation exceptions in which the given raw contact appears on either side.
	 */
	private static void dumpAggregationExceptionsFor(Context context,
			long rawContactId)
	{
		String AGGREGATION_EXCEPTION_PROJECTION[] = { AggregationExceptions.TYPE,
				AggregationExceptions.RAW_CONTACT_ID1,
				AggregationExceptions.RAW_CONTACT_ID2 };
		// The same id is bound to both placeholders, matching rows where it is RAW_CONTACT_ID1 or
		// RAW_CONTACT_ID2.
		String uids[] = { String.valueOf(rawContactId),
				String.valueOf(rawContactId) };

		ContentResolver resolver = context.getContentResolver();

		Cursor cursor = resolver.query(AggregationExceptions.CONTENT_URI,
				AGGREGATION_EXCEPTION_PROJECTION, "raw_contact_id1 = ? OR "
						+ AggregationExceptions.RAW_CONTACT_ID2 + " = ?", uids,
				null);

		if (cursor == null)
		{
			return;
		}

		while (cursor.moveToNext())
		{
			int type = cursor.getInt(cursor
					.getColumnIndex(AggregationExceptions.TYPE));
			int contactId1 = cursor.getInt(cursor
					.getColumnIndex(AggregationExceptions.RAW_CONTACT_ID1));
			int contactId2 = cursor.getInt(cursor
					.getColumnIndex(AggregationExceptions.RAW_CONTACT_ID2));

			Log.v(logTag, logTag + " read 1@" + contactId1 + " 2@" + contactId2
					+ " type:" + type);

		}
		cursor.close();
	}

	/**
	 * Debug aid that logs every aggregation exception in the provider. It uses its own log tag
	 * rather than logTag.
	 */
	private static void dumpAggregationExceptions(Context context)
	{
		String AGGREGATION_EXCEPTION_PROJECTION[] = { AggregationExceptions.TYPE,
				AggregationExceptions.RAW_CONTACT_ID1,
				AggregationExceptions.RAW_CONTACT_ID2 };
		ContentResolver resolver = context.getContentResolver();

		Cursor cursor = resolver.query(AggregationExceptions.CONTENT_URI,
				AGGREGATION_EXCEPTION_PROJECTION, null, null, null);

		if (cursor == null)
		{
			return;
		}

		Log.v("INDOONA3", "INDOONA --- AGGREGATION_EXCEPTION_PROJECTION INIT");

		while (cursor.moveToNext())
		{
			int type = cursor.getInt(cursor
					.getColumnIndex(AggregationExceptions.TYPE));
			int contactId1 = cursor.getInt(cursor
					.getColumnIndex(AggregationExceptions.RAW_CONTACT_ID1));
			int contactId2 = cursor.getInt(cursor
					.getColumnIndex(AggregationExceptions.RAW_CONTACT_ID2));

			Log.v("INDOONA3", "INDOONA read 1@" + contactId1 + " 2@"
					+ contactId2 + " type:" + type);

		}
		cursor.close();
		Log.v("INDOONA3", "INDOONA --- AGGREGATION_EXCEPTION_PROJECTION END");
	}

	/**
	 * Logs each data row of one raw contact, with its contact id, mimetype and the generic DATA1
	 * to DATA14 columns, one line per row.
	 */
	public static void dumpDataForRawContact(ContentResolver resolver,
			int rawContactId)
	{
		final String CONTACT_PROJECTION[] = { Data._ID, Data.CONTACT_ID,
				Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5,
				Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10,
				Data.DATA11, Data.DATA12, Data.DATA13, Data.DATA14,
				Data.MIMETYPE };

		final String dRawContactId = String.valueOf(rawContactId);
		final Uri contentUri = Data.CONTENT_URI;
		final String where = Data.RAW_CONTACT_ID + " = ?";
		final String[] arguments = { dRawContactId };

		Cursor cursor = resolver.query(contentUri, CONTACT_PROJECTION, where,
				arguments, null);
		if (cursor == null)
		{
			return;
		}

		while (cursor.moveToNext())
		{

			int contactId = cursor.getInt(cursor
					.getColumnIndex(RawContacts.CONTACT_ID));
			String data1 = cursor.getString(cursor.getColumnIndex(Data.DATA1));
			String data2 = cursor.getString(cursor.getColumnIndex(Data.DATA2));
			String data3 = cursor.getString(cursor.getColumnIndex(Data.DATA3));
			String data4 = cursor.getString(cursor.getColumnIndex(Data.DATA4));
			String data5 = cursor.getString(cursor.getColumnIndex(Data.DATA5));
			String data6 = cursor.getString(cursor.getColumnIndex(Data.DATA6));
			String data7 = cursor.getString(cursor.getColumnIndex(Data.DATA7));
			String data8 = cursor.getString(cursor.getColumnIndex(Data.DATA8));
			String data9 = cursor.getString(cursor.getColumnIndex(Data.DATA9));
			String data10 = cursor.getString(cursor.getColumnIndex(Data.DATA10));
			String data11 = cursor.getString(cursor.getColumnIndex(Data.DATA11));
			String data12 = cursor.getString(cursor.getColumnIndex(Data.DATA12));
			String data13 = cursor.getString(cursor.getColumnIndex(Data.DATA13));
			String data14 = cursor.getString(cursor.getColumnIndex(Data.DATA14));
			String mimetype = cursor.getString(cursor
					.getColumnIndex(Data.MIMETYPE));

			Logger.d(logTag, logTag + " DATA " + rawContactId + " ["
					+ contactId + "]  " + mimetype + " | " + data1 + " | "
					+ data2 + " | " + data3 + " | " + data4 + " | " + data5
					+ " | " + data6 + " | " + data7 + " | " + data8 + " | "
					+ data9 + " | " + data10 + " | " + data11 + " | " + data12
					+ " | " + data13 + " | " + data14 + " | ");
		}
		cursor.close();
	}

	/**
	 * Same output as dumpDataForRawContact, but for every data row in the provider and with the
	 * raw contact id added. It makes one log line per row.
	 */
	public static void dumpAllData(ContentResolver resolver)
	{
		final String CONTACT_PROJECTION[] = { Data._ID, Data.RAW_CONTACT_ID,
				Data.CONTACT_ID, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4,
				Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9,
				Data.DATA10, Data.DATA11, Data.DATA12, Data.DATA13,
				Data.DATA14, Data.MIMETYPE };

		final Uri contentUri = Data.CONTENT_URI;
		final String where = null;
		final String[] arguments = null;

		Cursor cursor = resolver.query(contentUri, CONTACT_PROJECTION, where,
				arguments, null);
		if (cursor == null)
		{
			return;
		}

		while (cursor.moveToNext())
		{

			int contactId = cursor.getInt(cursor
					.getColumnIndex(RawContacts.CONTACT_ID));
			int rawContactId = cursor.getInt(cursor
					.getColumnIndex(Data.RAW_CONTACT_ID));
			String data1 = cursor.getString(cursor.getColumnIndex(Data.DATA1));
			String data2 = cursor.getString(cursor.getColumnIndex(Data.DATA2));
			String data3 = cursor.getString(cursor.getColumnIndex(Data.DATA3));
			String data4 = cursor.getString(cursor.getColumnIndex(Data.DATA4));
			String data5 = cursor.getString(cursor.getColumnIndex(Data.DATA5));
			String data6 = cursor.getString(cursor.getColumnIndex(Data.DATA6));
			String data7 = cursor.getString(cursor.getColumnIndex(Data.DATA7));
			String data8 = cursor.getString(cursor.getColumnIndex(Data.DATA8));
			String data9 = cursor.getString(cursor.getColumnIndex(Data.DATA9));
			String data10 = cursor.getString(cursor.getColumnIndex(Data.DATA10));
			String data11 = cursor.getString(cursor.getColumnIndex(Data.DATA11));
			String data12 = cursor.getString(cursor.getColumnIndex(Data.DATA12));
			String data13 = cursor.getString(cursor.getColumnIndex(Data.DATA13));
			String data14 = cursor.getString(cursor.getColumnIndex(Data.DATA14));
			String mimetype = cursor.getString(cursor
					.getColumnIndex(Data.MIMETYPE));

			Logger.d(logTag, logTag + " DATA " + rawContactId + " ["
					+ contactId + "]  " + mimetype + " | " + data1 + " | "
					+ data2 + " | " + data3 + " | " + data4 + " | " + data5
					+ " | " + data6 + " | " + data7 + " | " + data8 + " | "
					+ data9 + " | " + data10 + " | " + data11 + " | " + data12
					+ " | " + data13 + " | " + data14 + " | ");
		}
		cursor.close();
	}

	/**
	 * Returns this account type's raw contact whose source id equals the given id, or -1 when
	 * there is none or the query returns no cursor. Example: id 42 binds the selection args to the
	 * account type and "42".
	 */
	public static long findRawContactBySourceId(ContentResolver resolver,
			long id)
	{

		String DELETION_PROJECTION[] = { RawContacts._ID };

		// Define where clause
		final String where;
		StringBuilder whereBuilder = new StringBuilder();
		whereBuilder.append(RawContacts.ACCOUNT_TYPE);
		whereBuilder.append("= ? ");
		whereBuilder.append(" AND ");
		whereBuilder.append(ContactsContract.RawContacts.SOURCE_ID);
		whereBuilder.append(" = ?");

		where = whereBuilder.toString();

		// Select using account type so that only this account's raw
		// contacts are loaded
		final String[] selectionArgs = {
				"com.jalletec.indoona.account", id + "" };

		// Get raw contact cursor
		Cursor cursor = resolver.query(RawContacts.CONTENT_URI,
				DELETION_PROJECTION, where, selectionArgs, null);

		if (cursor == null)
		{
			return -1;
		}

		// Only the first row is used
		int rawContactId = -1;
		// If several raw contacts share the source id, only the first one returned is used.
		if (cursor.moveToNext())
		{
			int rowId = cursor.getInt(cursor.getColumnIndex(RawContacts._ID));

			rawContactId = rowId;
		}

		// Close cursor
		cursor.close();

		return rawContactId;
	}

	/**
	 * Returns the first raw contact whose aggregated CONTACT_ID equals the id, or -1. The query
	 * has no account-type filter, so the result may come from any account.
	 */
	public static long findRawContactByContactId(ContentResolver resolver,
			long id)
	{

		String DELETION_PROJECTION[] = { RawContacts._ID };

		// Define where clause
		final String where;
		StringBuilder whereBuilder = new StringBuilder();
		whereBuilder.append(ContactsContract.RawContacts.CONTACT_ID);
		whereBuilder.append("= ?");

		where = whereBuilder.toString();

		final String[] selectionArgs = { String.valueOf(id) };

		// Get raw contact cursor
		Cursor cursor = resolver.query(RawContacts.CONTENT_URI,
				DELETION_PROJECTION, where, selectionArgs, null);

		if (cursor == null)
		{
			return -1;
		}

		// Only the first row is used
		int rawContactId = -1;
		if (cursor.moveToNext())
		{
			int rowId = cursor.getInt(cursor.getColumnIndex(RawContacts._ID));

			rawContactId = rowId;
		}

		// Close cursor
		cursor.close();

		return rawContactId;
	}

	/**
	 * Builds the source-id to raw-id map that performSync uses to decide between insert, update
	 * and delete. A null cursor yields an empty map, so every device contact is then inserted.
	 */
	public static SparseArray<Integer> getRawContactIdMap(ContentResolver resolver)
	{

		SparseArray<Integer> mapper = new SparseArray<Integer>();

		String PROJECTION[] = { RawContacts._ID, ContactsContract.RawContacts.SOURCE_ID };

		// Define where clause
		final String where;
		StringBuilder whereBuilder = new StringBuilder();
		whereBuilder.append(RawContacts.ACCOUNT_TYPE).append("= ? ");

		where = whereBuilder.toString();

		// Select using account type so that only this account's raw
		// contacts are loaded
		final String[] selectionArgs = { "com.jalletec.indoona.account" };

		// Get raw contact cursor
		Cursor cursor = resolver.query(RawContacts.CONTENT_URI, PROJECTION, where,
				selectionArgs, null);

		if (cursor == null)
		{
			return mapper;
		}

		// Iterate
		while (cursor.moveToNext())
		{
			int rowId = cursor.getInt(cursor.getColumnIndex(RawContacts._ID));
			// SOURCE_ID is read as an int. If two rows share a source id, the later row overwrites
			// the earlier one in the map.
			int rowSrcId = cursor.getInt(cursor
					.getColumnIndex(ContactsContract.RawContacts.SOURCE_ID));

			mapper.put(rowSrcId, rowId);
		}

		// Close cursor
		cursor.close();

		return mapper;
	}

	/**
	 * Reads the data row with the given id and mimetype.
	 */
	public static SyncTarget readNameData(ContentResolver resolver,
			long rawContactId, String mimeTypeName)
	{

		final String[] PROJECTION = { Data._ID, Data.DATA1, Data.DATA1,
				Data.DATA3, Data.DATA4 };

		String where = Data.MIMETYPE + "= ? " + "AND "
				+ Data._ID + "= ?";
		// The id argument is bound to Data._ID, so the match is on the data row's own id together
		// with its mimetype.
		String[] selectionArgs = { mimeTypeName, String.valueOf(rawContactId) };

		Cursor cursor = resolver.query(Data.CONTENT_URI, PROJECTION, where,
				selectionArgs, null);

		if (cursor == null)
		{
			return null;
		}

		SyncTarget target = null;

		while (cursor.moveToNext())
		{
			long rowId = cursor.getLong(cursor.getColumnIndex(Data._ID));

			if (rowId == rawContactId)
			{
				int cid = cursor.getInt(cursor
						.getColumnIndex(Data.DATA4));
				String rid = cursor.getString(cursor.getColumnIndex(Data.DATA1));
				// The target takes DATA1 as a string and DATA4 as an int. If several rows match,
				// the last one wins, and null is returned when none match.
				target = new SyncTarget(rid, cid);
			}
		}

		cursor.close();

		return target;
	}

	/**
	 * Builds a complete raw contact for the device contact and writes it at once. It adds a name
	 * row, then one row per number and mimetype pair produced by buildEntryMap.
	 */
	public static void insertContactData(Service service, Account account,
			DeviceContact deviceContact,
			Map<String, String> sourceContactIdMapper, String userMsisdn,
			ContactBatch batch)
	{
		// The service passed to performSync must be an IndoonaSyncService, or this cast fails.
		ContactsService contactsService = ((IndoonaSyncService) service)
				.getContactsService();

		// The device contact id becomes the raw contact's source id. getRawContactIdMap and
		// findRawContactBySourceId read it back on later runs.
		RawContactBuilder rawContactBuilder = RawContactBuilder
				.newRawContact(service, deviceContact.getId(), userMsisdn,
						batch);

		rawContactBuilder.addName(deviceContact.getName());

		Map<String, Set<String>> map = buildEntryMap(deviceContact,
				contactsService);

		for (Entry<String, Set<String>> entry : map.entrySet())
		{

			for (String mimetype : entry.getValue())
			{
				String mimeTypeName = null;

				// Each known mimetype gets its label from a string resource. A mimetype outside
				// these three adds no row.
				if (mimetype
						.equals("vnd.android.cursor.item/vnd.com.indoona.number_chat"))
				{
					mimeTypeName = service
							.getString(R.string.sync_contacts_free_message);
					rawContactBuilder.addChatNumber(deviceContact.getId(),
							entry.getKey(), mimeTypeName);
					continue;
				}

				if (mimetype
						.equals("vnd.android.cursor.item/vnd.com.indoona.number_call"))
				{
					mimeTypeName = service
							.getString(R.string.sync_contacts_free_call);
					rawContactBuilder.addCallNumber(deviceContact.getId(),
							entry.getKey(), mimeTypeName);
					continue;
				}

				if (mimetype
						.equals("vnd.android.cursor.item/vnd.com.indoona.number_out_call"))
				{
					mimeTypeName = service
							.getString(R.string.sync_contacts_indoona_out);
					rawContactBuilder.addOutCallNumber(deviceContact.getId(),
							entry.getKey(), mimeTypeName);
				}
			}
		}

		// Applied here rather than at the end so aggregateContact can find the new raw contact
		// right away.
		batch.apply();
	}

	/**
	 * Only queues the delete in the batch. It takes effect at the batch's next apply.
	 */
	public static void deleteRawContact(Context context, long rawContactId,
			ContactBatch batch)
	{
		RawContactBuilder rawContactBuilder = RawContactBuilder
				.editRawContact(context, rawContactId, batch);
		rawContactBuilder.deleteRawContact(rawContactId);
	}

	/**
	 * Compares one raw contact's data rows with the device contact. Name differences are queued as
	 * in-place updates. Every other row must remove a matching number and mimetype pair from the
	 * expected map. It returns true on the first row that matches nothing, or when expected pairs
	 * are left unmatched.
	 */
	public static boolean updateContact(Service service, Account account,
			DeviceContact updatedDeviceContact, long rawContactId,
			ContactBatch batch)
	{

		ContentResolver resolver = service.getContentResolver();

		ContactsService contactsService = ((IndoonaSyncService) service)
				.getContactsService();

		Map<String, Set<String>> map = buildEntryMap(updatedDeviceContact,
				contactsService);
		boolean contactUpdateNeeded = false;

		// Column order matters, because getLong(0), getString(1) and getString(2) below read _ID,
		// MIMETYPE and DATA1 by position.
		final String[] PROJECTION = { Data._ID, Data.MIMETYPE, Data.DATA1,
				Data.DATA2, Data.DATA3, Data.DATA5, Data.RAW_CONTACT_ID };

		String refString = Data.RAW_CONTACT_ID + "=?";
		String[] refIds = new String[] { String.valueOf(rawContactId) };

		Cursor cursor = resolver.query(Data.CONTENT_URI, PROJECTION, refString,
				refIds, null);

		RawContactBuilder rawContactBuilder = RawContactBuilder
				.editRawContact(service, rawContactId, batch);

		// With a null cursor, no rows are checked and the map stays full. A contact with any
		// numbers then reports that an update is needed.
		while (cursor != null && cursor.moveToNext())
		{
			String mimetype = cursor.getString(1);
			long rowId = cursor.getLong(0); // actually _ID

			Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, rowId);

			if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
					.equals(mimetype))
			{
				// For StructuredName rows, DATA2, DATA3 and DATA5 hold the given, family and
				// middle names.
				String cursorFirst = cursor
						.getString(cursor.getColumnIndex(Data.DATA2));
				String cursorSecond = cursor
						.getString(cursor.getColumnIndex(Data.DATA3));
				String cursorDouble = cursor
						.getString(cursor.getColumnIndex(Data.DATA5));

				// The middle name is merged into the first name before comparing, because the
				// device contact only provides a first name and a surname.
				if (!TextUtils.isEmpty(cursorDouble))
				{
					cursorFirst = ContactsUtils.joinNames(cursorFirst, cursorDouble);
				}

				String first = null;
				String second = null;
				// Only the parts that differ are passed to updateName as non-null values.
				if (!TextUtils.equals(cursorFirst,
						updatedDeviceContact.getFirstName()))
				{
					first = updatedDeviceContact.getFirstName();
				}
				if (!TextUtils
						.equals(cursorSecond, updatedDeviceContact.getSurname()))
				{
					second = updatedDeviceContact.getSurname();
				}

				Logger.d(logTag, logTag + " OP UPD (cursor) f:" + cursorFirst
						+ " l:" + cursorSecond);
				Logger.d(logTag,
						logTag + " OP UPD (d.contact) f:"
								+ updatedDeviceContact.getFirstName() + " l:"
								+ updatedDeviceContact.getSurname());
				rawContactBuilder.updateName(uri, first, second);

				continue;
			}

			String mimetypeNumber = cursor.getString(2);
			// A mismatch returns at once. Name updates queued so far are not applied here and stay
			// in the shared batch.
			if (consumeEntry(map, mimetypeNumber, mimetype))
			{
				cursor.close();
				return true;
			}
		}

		if (cursor != null)
		{
			cursor.close();
		}

		// Reached only when every data row matched, so this applies just the queued name updates.
		batch.apply();

		// entries left in the map are missing from the raw contact
		for (Entry<String, Set<String>> entry : map.entrySet())
		{
			if (entry.getValue().size() <= 0)
			{
				continue;
			}

			contactUpdateNeeded = true;
			break;
		}

		return contactUpdateNeeded;
	}

	/**
	 * Maps each number to the mimetypes its raw contact rows must carry. An empty map results when
	 * the contact has no entries or contactsService is null.
	 */
	private static Map<String, Set<String>> buildEntryMap(
			DeviceContact deviceContact, ContactsService contactsService)
	{

		Map<String, Set<String>> map = new HashMap<String, Set<String>>();

		if (deviceContact.getEntries() != null)
		{
			for (DeviceContactEntry entry : deviceContact.getEntries())
			{

				if (contactsService == null)
				{
					// The check sits inside the loop, so a null service returns the still-empty
					// map on the first entry.
					return map;
				}

				String number_chat = "vnd.android.cursor.item/vnd.com.indoona.number_chat";
				String number_call = "vnd.android.cursor.item/vnd.com.indoona.number_call";
				String number_out = "vnd.android.cursor.item/vnd.com.indoona.number_out_call";

				Set<String> mimetypes = new HashSet<String>();

				String msisdnOut = entry.getAddress();
				Person person = contactsService
						.getIndoonaContactFromMap(msisdnOut);
				// Numbers found among known Person records get chat and call rows, and their key
				// becomes the Person's first name. Every entry gets out_call. A repeated key
				// replaces the earlier set.
				if (person != null)
				{
					mimetypes.add(number_chat);
					mimetypes.add(number_call);
					msisdnOut = person.getFirstName();
				}
				mimetypes.add(number_out);

				map.put(msisdnOut, mimetypes);
			}
		}
		return map;
	}

	/**
	 * Returns false only when the address is a key and its set held the mimetype, which is then
	 * removed. Example: key "123" with {chat} and mimetype chat returns false and leaves the set
	 * empty. An unknown address, or a mimetype already removed, returns true.
	 */
	private static boolean consumeEntry(Map<String, Set<String>> map,
			String address, String mimetype)
	{

		Set<String> values = map.get(address);

		if (values != null)
		{
			return !values.remove(mimetype);
		}

		return true;
	}
}
