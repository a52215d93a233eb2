package com.jalletec.indoona.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The device's Contacts provider for tests: rows of the Data table (phones and structured names),
 * read back through the Data, Phone and Email URIs with the requested columns; a Data query whose
 * first argument is a mime type gets the rows of that type. Selections other than that are not
 * applied. {@link #install} registers it under ContactsContract.AUTHORITY.
 */
public class DeviceContacts extends ContentProvider {

	private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

	public static DeviceContacts install() {
		return Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY).get();
	}

	/** Adds a contact with its structured name and a mobile number for each phone. */
	public synchronized void add(int contactId, String given, String family, String... phones) {
		String lookup = "key" + contactId;
		String display = given + " " + family;
		Map<String, Object> name = row(contactId, lookup, display, StructuredName.CONTENT_ITEM_TYPE);
		name.put(StructuredName.DISPLAY_NAME, display);
		name.put(StructuredName.GIVEN_NAME, given);
		name.put(StructuredName.FAMILY_NAME, family);
		for (String phone : phones) {
			Map<String, Object> number = row(contactId, lookup, display, Phone.CONTENT_ITEM_TYPE);
			number.put(Phone.NUMBER, phone);
			number.put(Phone.TYPE, Phone.TYPE_MOBILE);
		}
	}

	private Map<String, Object> row(int contactId, String lookup, String display, String mimeType) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put(ContactsContract.Data._ID, rows.size() + 1);
		row.put(ContactsContract.Data.CONTACT_ID, contactId);
		row.put(ContactsContract.Data.LOOKUP_KEY, lookup);
		row.put(ContactsContract.Data.DISPLAY_NAME, display);
		row.put(ContactsContract.Data.MIMETYPE, mimeType);
		rows.add(row);
		return row;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String mimeType = uri.equals(Phone.CONTENT_URI) ? Phone.CONTENT_ITEM_TYPE
				: uri.equals(Email.CONTENT_URI) ? Email.CONTENT_ITEM_TYPE
				: selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : null;
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Map<String, Object> row : rows) {
			if (mimeType != null && !mimeType.equals(row.get(ContactsContract.Data.MIMETYPE)))
				continue;
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				values[i] = row.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
