/*
 * Turns the "indoona_contacts" array of an API response into Person objects, either as a list or
 * as a map keyed by identifier. getContactsArray extracts the array, then parseContacts or
 * parseContactMap walk it and call parseContact on each element. JSON errors are printed and
 * swallowed, so callers get partial or empty results rather than exceptions.
 */
package com.jalletec.indoona.core.parser;

import com.jalletec.indoona.core.model.Person;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactParser {

	public static JSONArray getContactsArray(JSONObject apiJson) {
		JSONArray rta = null;
		if (apiJson != null) {
			try {
				rta = apiJson.getJSONArray("indoona_contacts");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rta;
	}

	/**
	 * A non-object element throws inside the loop, which ends the whole walk; the list keeps the
	 * contacts parsed before that element.
	 */
	public static List<Person> parseContacts(JSONArray jsonArray) {
		List<Person> contacts = new ArrayList<Person>();
		try {
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					contacts.add(parseContact(jsonArray.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return contacts;
	}

	/**
	 * Keys come from getIdentifier, which parseContact leaves holding "xid"; two contacts with the
	 * same xid keep only the later one, and a bad element stops the walk as in parseContacts.
	 */
	public static Map<String, Person> parseContactMap(JSONArray jsonArray) {
		Map<String, Person> contacts = new HashMap<String, Person>();
		try {
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					Person person = parseContact(jsonArray.getJSONObject(i));
					contacts.put(person.getIdentifier(), person);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return contacts;
	}

	/**
	 * Maps "name" to setLastName, "e164" to setFirstName, "rc" to setPhone, each "msisdns" entry
	 * to addTag and each "payment.services" entry into getGroups. setIdentifier runs first with
	 * "user_id" and again with "xid", so the final identifier is the xid, or an empty string when
	 * xid is missing.
	 */
	public static Person parseContact(JSONObject json) {
		Person contact = null;
		if (json != null) {
			contact = new Person();
			contact.setIdentifier(json.optString("user_id"));
			contact.setLastName(json.optString("name"));
			contact.setSurname(json.optString("surname"));
			contact.setFirstName(json.optString("e164"));
			contact.setIdentifier(json.optString("xid"));
			contact.setXid(json.optString("xid"));
			contact.setPhone(json.optString("rc"));
			JSONArray jsonArray = json.optJSONArray("msisdns");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					contact.addTag(jsonArray.optString(i));
				}
			}

			JSONObject jsonPayment = json.optJSONObject("payment");
			if (jsonPayment != null) {
				jsonArray = jsonPayment.optJSONArray("services");
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						contact.getGroups().add(jsonArray.optString(i));
					}
				}
			}

			contact.setAvatar(json.optString("avatar"));
		}
		return contact;
	}

	public static int getVersion(JSONObject jdata) {
		return jdata != null ? jdata.optInt("version", -1) : -1;
	}

}
