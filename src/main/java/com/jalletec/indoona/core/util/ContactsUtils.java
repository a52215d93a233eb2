/*
 * Reads phone, email, structured-name and organization rows from the Android contacts provider and
 * folds them into DeviceContact objects keyed by lookup key; it also writes simple contacts back
 * and fingerprints contact lists with MD5. Each loader queries phones, and emails when asked, then
 * feeds the rows through addRowsFromCursor or addRowsFromJoin into addRow, which creates or
 * extends one contact per lookup key. Name parts and organization names are gathered in separate
 * maps and overlaid at the end. One ContactRow is reused as scratch space across all rows of a
 * load. The hash helpers concatenate each contact's key bytes in list order, so the same contacts
 * in a different order give a different hash.
 */
package com.jalletec.indoona.core.util;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.model.DeviceContact.DeviceContactEntry;
import com.jalletec.indoona.core.model.DeviceContact.NameParts;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.service.ContactsService;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsUtils {

	/**
	 * Joins two name parts with one space, skipping empty ones. ("Anna", "Maria") gives "Anna
	 * Maria" and (null, "Maria") gives "Maria". When the second part is empty the first argument
	 * is returned unchanged, so (null, null) gives null.
	 */
	public static String joinNames(String mName, String lName) {
		String name = mName;
		if (!TextUtils.isEmpty(lName)) {
			if (!TextUtils.isEmpty(name)) {
				name += " " + lName;
			} else {
				name = lName;
			}

		}
		return name;
	}

	/**
	 * Inserts each person as a separate raw contact with its own batch, so a failing batch is only
	 * printed and the loop goes on with the next person. Each batch holds three inserts: a raw
	 * contact with no account type or name, a structured-name row and a phone row.
	 */
	public static void addContactsToDevice(List<Person> persons) {

		for (Person person : persons) {
			ContentProviderOperation op = null;
			ContentProviderOperation op1 = null;
			ContentProviderOperation op2 = null;

			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			op = ContentProviderOperation
					.newInsert(ContactsContract.RawContacts.CONTENT_URI)
					.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
					.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
					.build();

			ops.add(op);

			// Back reference 0 fills RAW_CONTACT_ID with the id returned by the first insert of
			// this batch, so this operation must stay after it in the list. FAMILY_NAME is taken
			// from getSurname and GIVEN_NAME from getLastName.
			op1 = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
							0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
							person.getSurname())
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
							person.getLastName()).build();

			ops.add(op1);

			// Uses the same back reference as the name row. The number value is taken from
			// getFirstName and the type is fixed to mobile.
			op2 = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
							0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.NUMBER,
							person.getFirstName())
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
					.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,
							ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
					.build();

			ops.add(op2);

			try {

				ContentResolver cr = Indoona.getAppContext()
						.getContentResolver();
				ContentProviderResult[] results;

				// applyBatch runs the operations in list order against the contacts authority;
				// when all three succeed the logged result count is 3.
				results = cr.applyBatch(ContactsContract.AUTHORITY, ops);

				Logger.log("INDOONA3", "" + results.length);

			} catch (RemoteException e) {

				e.printStackTrace();

			} catch (OperationApplicationException e) {

				e.printStackTrace();

			}

		}

	}

	/**
	 * The two public hash methods differ only in the flag passed to toKeyBytes: false here and
	 * true in computeHashDetailed.
	 */
	public static String computeHash(List<DeviceContact> contacts) {
		return hashContacts(contacts, false);
	}

	public static String computeHashDetailed(List<DeviceContact> contacts) {
		return hashContacts(contacts, true);
	}

	/**
	 * Returns "" for a null or empty list, and null if MD5 is unavailable. Contacts whose
	 * toKeyBytes gives null add nothing, so the hex digest depends on both the content and the
	 * order of the remaining contacts.
	 */
	private static String hashContacts(List<DeviceContact> contacts,
			boolean fullDetails) {
		if (contacts == null || contacts.isEmpty()) {
			return "";
		}

		String hash = null;
		// Size times 20 is only the initial buffer capacity; the stream grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(
				contacts.size() * 20);
		for (DeviceContact element : contacts) {
			byte[] keyBytes = element.toKeyBytes(fullDetails);
			if (keyBytes != null) {
				out.write(keyBytes, 0, keyBytes.length);
			}
		}

		try {
			byte[] hashBytes = java.security.MessageDigest.getInstance("MD5")
					.digest(out.toByteArray());
			if (hashBytes != null) {
				hash = org.jivesoftware.smack.util.StringUtils.encodeHex(hashBytes);
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return hash;
	}

	/**
	 * Builds one DeviceContact per lookup key from the provider's phone rows. It can also merge
	 * email-only contacts (phones true), structured names (hasName) and organization names
	 * (hasOrg). Returns null when context is null or any step throws; otherwise the list order
	 * follows HashMap iteration and is unspecified.
	 */
	public static ArrayList<DeviceContact> loadDeviceContacts(Context context,
			boolean phones, boolean hasName, boolean hasOrg) {

		boolean success = true;

		Cursor phonesc = null;
		Cursor emailc = null;

		Map<String, DeviceContact> contacts = new HashMap<String, DeviceContact>();
		Map<String, NameParts> names = new HashMap<String, NameParts>();
		Map<String, String> orgs = new HashMap<String, String>();
		ContactRow row = new ContactRow();

		try {
			if (context != null) {

				String[] projectionPhone = new String[] {
						ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
						ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.LABEL,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
						ContactsContract.CommonDataKinds.Phone._ID };

				// Only rows with a non-null, non-empty display name and an account_type different
				// from the literal in the selection are read. Sorting by LOOKUP_KEY ascending is
				// required because CursorJoiner expects both inputs sorted on the join column.
				phonesc = context.getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						projectionPhone,
						"(("
								+ ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
								+ " NOTNULL) AND ("
								+ ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
								+ " != '' "
								+ ") AND account_type <> 'com.jalletec.indoona.account')",
						null, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
								+ " ASC");

				// Emails are queried only when phones is true, and they need the same sort order
				// as the phone cursor for the join below.
				if (phones) {
					String[] projectionEmail = new String[] {

					ContactsContract.CommonDataKinds.Email.LOOKUP_KEY,
							ContactsContract.CommonDataKinds.Email.DATA,
							ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Email.CONTACT_ID,
							ContactsContract.CommonDataKinds.Email._ID };

					emailc = context.getContentResolver().query(
							ContactsContract.CommonDataKinds.Email.CONTENT_URI,
							projectionEmail,
							null,
							null,
							ContactsContract.CommonDataKinds.Email.LOOKUP_KEY
									+ " ASC");

				}

				// With phones true, contacts that have only emails also get an entry, with no
				// phone numbers; otherwise only contacts with at least one phone row appear.
				if (phones) {
					addRowsFromJoin(context, row, contacts, phonesc, emailc);
				} else {
					addRowsFromCursor(context, row, contacts, phonesc);
				}

				Cursor namec = null;
				if (hasName) {

					String[] nameProjection = {
							StructuredName.LOOKUP_KEY,
							StructuredName.MIMETYPE,
							StructuredName.GIVEN_NAME,
							StructuredName.FAMILY_NAME,
							StructuredName.MIDDLE_NAME,
							StructuredName.DISPLAY_NAME };

					String nameWhere = StructuredName.MIMETYPE + " = ?";
					String[] nameWhereParams = new String[] { StructuredName.CONTENT_ITEM_TYPE };

					namec = context
							.getContentResolver()
							.query(Data.CONTENT_URI, nameProjection, nameWhere,
									nameWhereParams, StructuredName.DISPLAY_NAME);
				}

				// Name rows are read for every contact in the provider, and the final loop keeps
				// only those whose lookup key matches a collected contact. The shared row is not
				// reset here, but each field used is overwritten on every iteration.
				if (namec != null) {

					while (namec.moveToNext()) {
						row.lookupKey = namec.getString(namec
								.getColumnIndex(StructuredName.LOOKUP_KEY));
						row.givenName = namec.getString(namec
								.getColumnIndex(StructuredName.GIVEN_NAME));
						row.familyName = namec.getString(namec
								.getColumnIndex(StructuredName.FAMILY_NAME));
						row.middleName = namec.getString(namec
								.getColumnIndex(StructuredName.MIDDLE_NAME));
						row.displayName = namec.getString(namec
								.getColumnIndex(StructuredName.DISPLAY_NAME));

						if (row.lookupKey != null) {

							// The middle name is appended to the given name, so given "Anna" and
							// middle "Maria" yield "Anna Maria". Null parts become "" before
							// NameParts.create.
							String given = row.givenName;
							String sur = row.familyName;
							if (!TextUtils.isEmpty(row.middleName)) {
								given = joinNames(given, row.middleName);
							}

							if (given == null) {
								given = "";
							}
							if (sur == null) {
								sur = "";
							}

							NameParts parts = NameParts.create(given, sur,
									row.displayName);
							if (parts != null) {
								// When one lookup key has several name rows, the later one in
								// DISPLAY_NAME order replaces the earlier one.
								names.put(row.lookupKey, parts);
							}
						}
					}
					namec.close();
				}

				Cursor orgc = null;
				if (hasOrg) {

					String[] orgProjection = {
							Organization.LOOKUP_KEY,
							Organization.MIMETYPE, Organization.COMPANY };

					String orgWhere = Organization.MIMETYPE + " = ?";
					String[] orgWhereParams = new String[] { Organization.CONTENT_ITEM_TYPE };

					orgc = context.getContentResolver().query(Data.CONTENT_URI,
							orgProjection, orgWhere, orgWhereParams,
							Organization.COMPANY);

				}

				if (orgc != null) {

					// As with names, a later COMPANY row for the same lookup key overwrites the
					// earlier one. Rows with a null key or a null company are skipped.
					while (orgc.moveToNext()) {
						row.lookupKey = orgc.getString(orgc
								.getColumnIndex(StructuredName.LOOKUP_KEY));
						row.organization = orgc.getString(orgc
								.getColumnIndex(Organization.COMPANY));

						if (row.lookupKey != null && row.organization != null) {

							orgs.put(row.lookupKey, row.organization);
						}

					}
					orgc.close();
				}

				// Overlays the gathered names and organizations onto the collected contacts by
				// lookup key; the organization goes in as the fallback name.
				for (String key : contacts.keySet()) {
					DeviceContact contact = contacts.get(key);
					if (contact != null) {
						NameParts parts = names.get(key);
						if (parts != null) {
							contact.setNameParts(parts);
						}

						String org = orgs.get(key);
						if (org != null) {

							contact.setFallbackName(org);
						}
					}
				}

			} else {
				success = false;
			}
		} catch (Exception ex) {
			success = false;
			ex.printStackTrace();
		} finally {
			// Only the phone and email cursors are closed here; the name and organization cursors
			// are closed right after their loops.
			if (phonesc != null) {
				phonesc.close();
			}
			if (emailc != null) {
				emailc.close();
			}
		}

		names.clear();
		orgs.clear();

		return success ? new ArrayList<DeviceContact>(contacts.values()) : null;
	}

	/**
	 * Runs the same steps as loadDeviceContacts, limited to one contact. The last path segment of
	 * uri is taken as the contact id, so a uri ending in "/42" restricts the phone and email
	 * queries to contact_id 42. The phone query has no display-name or account-type filter here.
	 */
	public static ArrayList<DeviceContact> loadDeviceContact(Context context,
			Uri uri, boolean phones, boolean hasName, boolean hasOrg) {

		boolean success = true;

		Cursor phonesc = null;
		Cursor emailc = null;

		Map<String, DeviceContact> contacts = new HashMap<String, DeviceContact>();
		Map<String, NameParts> names = new HashMap<String, NameParts>();
		Map<String, String> orgs = new HashMap<String, String>();
		ContactRow row = new ContactRow();

		try {
			if (context != null) {

				String[] projectionPhone = new String[] {
						ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
						ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.LABEL,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
						ContactsContract.CommonDataKinds.Phone._ID };

				String contactId = uri.getLastPathSegment();

				Uri normalizedUri = Uri
						.withAppendedPath(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								contactId);

				phonesc = context.getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						projectionPhone, "contact_id= ?",
						new String[] { contactId },
						ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
								+ " ASC");

				if (phones) {
					String[] projectionEmail = new String[] {

					ContactsContract.CommonDataKinds.Email.LOOKUP_KEY,
							ContactsContract.CommonDataKinds.Email.DATA,
							ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Email.CONTACT_ID };

					emailc = context
							.getContentResolver()
							.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
									projectionEmail, "contact_id= ?",
									new String[] { contactId },
									ContactsContract.CommonDataKinds.Email.LOOKUP_KEY
											+ " ASC");

				}

				if (phones) {
					addRowsFromJoin(context, row, contacts, phonesc, emailc);
				} else {
					addRowsFromCursor(context, row, contacts, phonesc);
				}

				Cursor namec = null;
				if (hasName) {

					String[] nameProjection = {
							StructuredName.LOOKUP_KEY,
							StructuredName.MIMETYPE,
							StructuredName.GIVEN_NAME,
							StructuredName.FAMILY_NAME,
							StructuredName.MIDDLE_NAME,
							StructuredName.DISPLAY_NAME };

					String nameWhere = StructuredName.MIMETYPE + " = ?";
					String[] nameWhereParams = new String[] { StructuredName.CONTENT_ITEM_TYPE };

					namec = context
							.getContentResolver()
							.query(Data.CONTENT_URI, nameProjection, nameWhere,
									nameWhereParams, StructuredName.DISPLAY_NAME);
				}

				// Unlike the phone and email queries, the name and organization queries are not
				// filtered by contact id. Only rows whose lookup key matches a collected contact
				// are applied in the final loop.
				if (namec != null) {

					while (namec.moveToNext()) {
						row.lookupKey = namec.getString(namec
								.getColumnIndex(StructuredName.LOOKUP_KEY));
						row.givenName = namec.getString(namec
								.getColumnIndex(StructuredName.GIVEN_NAME));
						row.familyName = namec.getString(namec
								.getColumnIndex(StructuredName.FAMILY_NAME));
						row.middleName = namec.getString(namec
								.getColumnIndex(StructuredName.MIDDLE_NAME));
						row.displayName = namec.getString(namec
								.getColumnIndex(StructuredName.DISPLAY_NAME));

						if (row.lookupKey != null) {

							String given = row.givenName;
							String sur = row.familyName;
							if (!TextUtils.isEmpty(row.middleName)) {
								given = joinNames(given, row.middleName);
							}

							if (given == null) {
								given = "";
							}
							if (sur == null) {
								sur = "";
							}

							NameParts parts = NameParts.create(given, sur,
									row.displayName);
							if (parts != null) {
								names.put(row.lookupKey, parts);
							}
						}
					}
					namec.close();
				}

				Cursor orgc = null;
				if (hasOrg) {

					String[] orgProjection = {
							Organization.LOOKUP_KEY,
							Organization.MIMETYPE, Organization.COMPANY };

					String orgWhere = Organization.MIMETYPE + " = ?";
					String[] orgWhereParams = new String[] { Organization.CONTENT_ITEM_TYPE };

					orgc = context.getContentResolver().query(Data.CONTENT_URI,
							orgProjection, orgWhere, orgWhereParams,
							Organization.COMPANY);

				}

				if (orgc != null) {

					while (orgc.moveToNext()) {
						row.lookupKey = orgc.getString(orgc
								.getColumnIndex(StructuredName.LOOKUP_KEY));
						row.organization = orgc.getString(orgc
								.getColumnIndex(Organization.COMPANY));

						if (row.lookupKey != null && row.organization != null) {

							orgs.put(row.lookupKey, row.organization);
						}

					}
					orgc.close();
				}

				for (String key : contacts.keySet()) {
					DeviceContact contact = contacts.get(key);
					if (contact != null) {
						NameParts parts = names.get(key);
						if (parts != null) {
							contact.setNameParts(parts);
						}

						String org = orgs.get(key);
						if (org != null) {

							contact.setFallbackName(org);
						}
					}
				}

			} else {
				success = false;
			}
		} catch (Exception ex) {
			success = false;
			ex.printStackTrace();
		} finally {
			if (phonesc != null) {
				phonesc.close();
			}
			if (emailc != null) {
				emailc.close();
			}
		}

		names.clear();
		orgs.clear();

		return success ? new ArrayList<DeviceContact>(contacts.values()) : null;
	}

	/**
	 * Turns each phone row into the shared ContactRow and passes it to addRow. The row is reset
	 * first so that no field survives from the previous row. A null cursor adds nothing.
	 */
	private static void addRowsFromCursor(Context context, ContactRow row,
			Map<String, DeviceContact> contacts, Cursor cursor1) {

		if (cursor1 != null) {

			while (cursor1.moveToNext()) {
				row.reset();

				// load contact details
				row.contactId = cursor1.getInt(cursor1
						.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
				row.lookupKey = cursor1.getString(cursor1
						.getColumnIndex(CommonDataKinds.Phone.LOOKUP_KEY));
				row.phoneType = cursor1.getInt(cursor1
						.getColumnIndex(CommonDataKinds.Phone.TYPE));
				row.phoneLabel = cursor1.getString(cursor1
						.getColumnIndex(CommonDataKinds.Phone.LABEL));
				row.phone = cursor1.getString(cursor1
						.getColumnIndex(CommonDataKinds.Phone.NUMBER));
				row.photoId = cursor1.getInt(cursor1
						.getColumnIndex(CommonDataKinds.Phone.PHOTO_ID));
				row.displayName = cursor1.getString(cursor1
						.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));

				addRow(context, row, contacts);
			}
		}
	}

	/**
	 * Walks the phone and email cursors in step with CursorJoiner on LOOKUP_KEY, which only works
	 * if both are sorted ascending on it. LEFT marks a phone-only key, RIGHT an email-only key and
	 * BOTH a key present in both cursors; each result becomes one addRow call.
	 */
	private static void addRowsFromJoin(Context context, ContactRow row,
			Map<String, DeviceContact> contacts, Cursor cursor1, Cursor cursor2) {

		CursorJoiner joiner = new CursorJoiner(cursor1,
				new String[] { ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY },
				cursor2,
				new String[] { ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY });

		for (CursorJoiner.Result joinerResult : joiner) {
			row.reset();

			switch (joinerResult) {
			case LEFT:
				row.contactId = cursor1.getInt(cursor1
						.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
				row.lookupKey = cursor1.getString(cursor1
						.getColumnIndex(CommonDataKinds.Phone.LOOKUP_KEY));
				row.phoneType = cursor1.getInt(cursor1
						.getColumnIndex(CommonDataKinds.Phone.TYPE));
				row.phoneLabel = cursor1.getString(cursor1
						.getColumnIndex(CommonDataKinds.Phone.LABEL));
				row.phone = cursor1.getString(cursor1
						.getColumnIndex(CommonDataKinds.Phone.NUMBER));
				row.photoId = cursor1.getInt(cursor1
						.getColumnIndex(CommonDataKinds.Phone.PHOTO_ID));
				row.displayName = cursor1.getString(cursor1
						.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));

				break;

			// The email cursor has no phone columns, so phone, type, label and photo id keep their
			// reset values. addRow therefore adds no number entry for this row.
			case RIGHT:
				row.contactId = cursor2.getInt(cursor2
						.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
				row.lookupKey = cursor2.getString(cursor2
						.getColumnIndex(CommonDataKinds.Phone.LOOKUP_KEY));
				row.email = cursor2
						.getString(cursor2
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				row.displayName = cursor2
						.getString(cursor2
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
				break;

			// The phone fields, display name and photo id come from the phone cursor; only the
			// email comes from the email cursor.
			case BOTH:
				row.contactId = cursor1.getInt(cursor1
						.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
				row.lookupKey = cursor1.getString(cursor1
						.getColumnIndex(CommonDataKinds.Phone.LOOKUP_KEY));
				row.displayName = cursor1.getString(cursor1
						.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
				row.phoneType = cursor1.getInt(cursor1
						.getColumnIndex(CommonDataKinds.Phone.TYPE));
				row.phoneLabel = cursor1.getString(cursor1
						.getColumnIndex(CommonDataKinds.Phone.LABEL));
				row.phone = cursor1.getString(cursor1
						.getColumnIndex(CommonDataKinds.Phone.NUMBER));
				row.photoId = cursor1.getInt(cursor1
						.getColumnIndex(CommonDataKinds.Phone.PHOTO_ID));
				row.email = cursor2
						.getString(cursor2
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				break;

			}
			addRow(context, row, contacts);
		}
	}

	/**
	 * Finds or creates the contact for row.lookupKey. A new contact takes its id and display name
	 * from the first row seen for that key, and it is stored in the map only after the row has
	 * been applied.
	 */
	private static void addRow(Context context, ContactRow row,
			Map<String, DeviceContact> contacts) {

		boolean newItem = false;
		DeviceContact contact = contacts.get(row.lookupKey);
		if (contact == null) {
			newItem = true;
			contact = new DeviceContact(row.contactId, row.displayName);
		}

		// Dashes and spaces are stripped, so "+39 333-123 4567" becomes "+393331234567". Other
		// characters, such as parentheses, are kept.
		if (!TextUtils.isEmpty(row.phone)) {
			// add an entry only if there is a phone number
			row.phone = row.phone.replace("-", "");
			row.phone = row.phone.replace(" ", "");
			// When there is no custom label, the localized name of the phone type is used instead,
			// taken from the app resources via Phone.getTypeLabelResource.
			if (TextUtils.isEmpty(row.phoneLabel)) {
				int phonelabelStringResource = Phone.getTypeLabelResource(row.phoneType);
				row.phoneLabel = context.getResources().getString(phonelabelStringResource);
			}
			contact.addEntry(new DeviceContactEntry(row.phone, row.phoneType,
					row.phoneLabel));

		}

		// Set on every row, so the last row processed for a key decides the photo id; rows from
		// the email cursor carry 0.
		contact.setPhotoId(row.photoId);

		if (newItem) {
			contacts.put(row.lookupKey, contact);
		}
	}

	/**
	 * True only when name1 is non-empty and name2 is empty or different. ("Bob", "Rob") gives
	 * true, ("Bob", "Bob") gives false, and an empty name1 always gives false. Emptiness is judged
	 * by LinkUtils.isEmpty.
	 */
	public static boolean namesDiffer(String name1, String name2) {
		if (!LinkUtils.isEmpty((CharSequence) name1)) {
			if (LinkUtils.isEmpty((CharSequence) name2) || !name1.equals(name2)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks for an exact key in the blocked-users map, so phone must be in the same form as the
	 * map's keys. Returns false when there is no ContactsService instance.
	 */
	public static boolean isBlocked(String phone) {
		ContactsService service = ContactsService.getInstance();
		if (service != null) {
			return service.getBlockedUsers().containsKey(phone);
		}
		return false;
	}

	/**
	 * Mutable scratch record shared through one load. It holds the columns of the current cursor
	 * row until addRow, or the name and organization maps, consume them.
	 */
	private static class ContactRow {
		int contactId;
		String lookupKey;
		String displayName = null;
		String givenName = null;
		String middleName = null;
		String familyName = null;
		int phoneType;
		String phoneLabel = null;
		String phone = null;
		String organization = null;
		String email = null;
		int photoId;

		/**
		 * Clears every field back to its default so that values from a previous row, such as a
		 * label or an email, cannot carry into the next one.
		 */
		public void reset() {
			lookupKey = null;
			phone = null;
			displayName = null;
			givenName = null;
			familyName = null;
			middleName = null;
			phoneLabel = null;
			organization = null;
			email = null;
			contactId = 0;
			phoneType = 0;
			photoId = 0;
		}
	}

}
