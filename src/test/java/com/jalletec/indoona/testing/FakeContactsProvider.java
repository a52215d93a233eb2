/*
 * Serves the Contacts authority to Robolectric tests from an in-memory SQLite database that
 * onCreate builds. Every call passes through target, which maps the URI's first path segment to a
 * table or view plus an optional where clause. Queries read the joined views, while insert, update
 * and delete write the base tables. addContact builds one raw contact with its name and number
 * rows through insert, so it follows the same rules as app writes.
 */
package com.jalletec.indoona.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

/**
 * The device's Contacts provider (authority com.android.contacts) as the app uses it, kept in an
 * in-memory SQLite database: raw_contacts, data (also through data/phones and data/emails, joined
 * with their raw contact's contact_id, account, lookup key and display name, which is the name row's
 * display name or else its given and family names), contacts, and
 * aggregation_exceptions, where KEEP_TOGETHER puts the second raw contact into the first one's
 * contact. Each raw contact starts as a contact of its own. Deleting a raw contact drops its data.
 */
public class FakeContactsProvider extends ContentProvider {

	/**
	 * The name subquery takes the lowest-_id name row among all raw contacts sharing the
	 * contact_id, so once two raw contacts are joined, both show the first one's name. The lookup
	 * key is "key" plus the contact id, e.g. contact 7 gives "key7".
	 */
	private static final String DATA_VIEW = "SELECT data.*, raw_contacts.contact_id AS contact_id,"
			+ " raw_contacts.account_type AS account_type, raw_contacts.account_name AS account_name,"
			+ " raw_contacts.sourceid AS sourceid, 'key' || raw_contacts.contact_id AS lookup, NULL AS photo_id,"
			+ " (SELECT COALESCE(n.data1, TRIM(COALESCE(n.data2, '') || ' ' || COALESCE(n.data3, ''))) FROM data n JOIN raw_contacts r ON n.raw_contact_id = r._id"
			+ " WHERE r.contact_id = raw_contacts.contact_id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE
			+ "' ORDER BY n._id LIMIT 1) AS display_name"
			+ " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id";

	private SQLiteDatabase db;

	/** Registers a fresh provider for the Contacts authority. */
	public static FakeContactsProvider install() {
		return Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so each provider starts empty and keeps nothing
		// after it is discarded.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_type TEXT, account_name TEXT, sourceid TEXT, deleted INTEGER DEFAULT 0,"
				+ " aggregation_mode INTEGER DEFAULT 0, display_name TEXT)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0");
		// Fifteen generic text columns, data1 to data15, hold the kind-specific fields such as
		// number, type and name parts.
		for (int i = 1; i <= 15; i++)
			data.append(", data").append(i).append(" TEXT");
		db.execSQL(data.append(")").toString());
		db.execSQL("CREATE TABLE agg_exceptions (type INTEGER, raw_contact_id1 INTEGER, raw_contact_id2 INTEGER)");
		db.execSQL("CREATE VIEW view_data AS " + DATA_VIEW);
		// Built from view_data, so a contact shows up here only once one of its raw contacts has a
		// data row. DISTINCT collapses the one row per data item into one row per contact, since
		// the other columns depend on contact_id alone.
		db.execSQL("CREATE VIEW view_contacts AS SELECT DISTINCT contact_id AS _id, lookup, display_name, photo_id"
				+ " FROM view_data");
		return true;
	}

	/** A device contact as a phone's own account holds it: a name and some numbers. Returns its contact id. */
	public long addContact(String name, String... numbers) {
		ContentValues raw = new ContentValues();
		raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.example.phone");
		// No CONTACT_ID is given, so insert makes this raw contact its own contact.
		long rawId = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI, raw));
		ContentValues nameRow = new ContentValues();
		nameRow.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		nameRow.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		nameRow.put(StructuredName.DISPLAY_NAME, name);
		// Splits at the first space: "Anna Maria Rossi" gives given "Anna" and family "Maria
		// Rossi", while "Anna" gives a given name only.
		int space = name.indexOf(' ');
		nameRow.put(StructuredName.GIVEN_NAME, space < 0 ? name : name.substring(0, space));
		if (space >= 0)
			nameRow.put(StructuredName.FAMILY_NAME, name.substring(space + 1));
		insert(ContactsContract.Data.CONTENT_URI, nameRow);
		for (String number : numbers) {
			ContentValues phone = new ContentValues();
			phone.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
			phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			phone.put(Phone.NUMBER, number);
			phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
			insert(ContactsContract.Data.CONTENT_URI, phone);
		}
		// Yields -1 if the raw contact row cannot be found.
		return contactIdOf(rawId);
	}

	/**
	 * Gives tests direct SQL access to the same tables the provider serves.
	 */
	public SQLiteDatabase getDatabase() {
		return db;
	}

	private long contactIdOf(long rawId) {
		Cursor c = db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id = ?", new String[] { String.valueOf(rawId) });
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	/** Table (or view) of a URI, and the row id it names, if any. */
	private String[] target(Uri uri, boolean forQuery) {
		java.util.List<String> path = uri.getPathSegments();
		String first = path.isEmpty() ? "" : path.get(0);
		String id = null;
		String where = null;
		String table;
		if ("raw_contacts".equals(first)) {
			table = "raw_contacts";
			if (path.size() > 1)
				id = path.get(1);
		} else if ("data".equals(first)) {
			// Reads use the view for its joined columns; writes must go to the base table, because
			// SQLite views cannot be written.
			table = forQuery ? "view_data" : "data";
			// "phones" and "emails" are checked before any id, because Long.parseLong below would
			// throw NumberFormatException on them.
			if (path.size() > 1 && "phones".equals(path.get(1)))
				where = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
			else if (path.size() > 1 && "emails".equals(path.get(1)))
				where = "mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";
			else if (path.size() > 1)
				id = path.get(1);
		} else if ("contacts".equals(first)) {
			table = "view_contacts";
			if (path.size() > 1)
				id = path.get(1);
		} else if ("aggregation_exceptions".equals(first)) {
			table = "agg_exceptions";
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (id != null)
			where = "_id = " + Long.parseLong(id);
		return new String[] { table, where };
	}

	/**
	 * Joins two conditions, either of which may be absent, e.g. and("_id = 5", "mimetype = ?")
	 * gives "(_id = 5) AND (mimetype = ?)". A null first condition returns the second as it is.
	 */
	private static String and(String a, String b) {
		if (a == null)
			return b;
		if (b == null || b.isEmpty())
			return a;
		return "(" + a + ") AND (" + b + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] t = target(uri, true);
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(t[0]);
		// The where clause from target holds only literals, so selectionArgs bind only to the
		// caller's selection.
		return builder.query(db, projection, and(t[1], selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String[] t = target(uri, false);
		long id = db.insertOrThrow(t[0], null, values);
		if ("raw_contacts".equals(t[0]) && !values.containsKey(ContactsContract.RawContacts.CONTACT_ID))
			db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
		// Every insert, on any table, notifies the Contacts URI; update and delete do not notify.
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		// The query is cleared before the id is appended, so raw_contacts?x=y with new row 5 gives
		// raw_contacts/5.
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] t = target(uri, false);
		// Writing to aggregation_exceptions adds a row instead of updating one, and reports one
		// row. Only KEEP_TOGETHER moves raw contact 2 into raw contact 1's contact; any other type
		// is only recorded.
		if ("agg_exceptions".equals(t[0])) {
			db.insertOrThrow("agg_exceptions", null, values);
			if (values.getAsInteger(ContactsContract.AggregationExceptions.TYPE) == ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
				db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
						new Object[] { values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1),
								values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2) });
			return 1;
		}
		return db.update(t[0], values, and(t[1], selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] t = target(uri, false);
		// Data rows go first, selected by the same condition, because once the raw contacts are
		// deleted the subquery would match nothing. With no id and no selection, "1" matches every
		// raw contact.
		if ("raw_contacts".equals(t[0]))
			db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE "
					+ (and(t[1], selection) == null ? "1" : and(t[1], selection)) + ")", selectionArgs == null ? new Object[0] : selectionArgs);
		return db.delete(t[0], and(t[1], selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}
}
