/*
 * Turns app directory JSON from the API into model objects: a Profile for each app, a
 * ContactProfile for each address book contact, a Section for each category, plus LocalizedText
 * titles and a one-time PIN KeyValue. parseApp is the shared step, and parseApps,
 * parseAddressBookEntries and parseAppCategories each walk their own array and call it per
 * element, so the app field mapping lives in one place. The get*Array helpers pull the top-level
 * arrays that callers then hand to those walkers. Missing keys mostly fall back to empty strings
 * or empty collections instead of throwing.
 */
package com.jalletec.indoona.core.parser;

import android.text.TextUtils;

import com.jalletec.indoona.core.model.ContactProfile;
import com.jalletec.indoona.core.model.KeyValue;
import com.jalletec.indoona.core.model.LocalizedText;
import com.jalletec.indoona.core.model.Profile;
import com.jalletec.indoona.core.model.Section;
import com.jalletec.indoona.core.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDirectoryParser {

	/**
	 * Returns the "addressbook" array, or null when apiJson is null or the key is absent or not an
	 * array; the result is the input parseAddressBookEntries expects.
	 */
	public static JSONArray getAddressBookArray(JSONObject apiJson) {
		JSONArray rta = null;
		if (apiJson != null) {
			rta = apiJson.optJSONArray("addressbook");
		}
		return rta;
	}

	public static JSONArray getApplicationsArray(JSONObject apiJson) {
		JSONArray rta = null;
		if (apiJson != null) {
			rta = apiJson.optJSONArray("applications");
		}
		return rta;
	}

	public static JSONArray getLookupArray(JSONObject apiJson) {
		JSONArray rta = null;
		if (apiJson != null) {
			rta = apiJson.optJSONArray("lookup");
		}
		return rta;
	}

	/**
	 * optString yields an empty string when "total_match" is missing, while a null apiJson yields
	 * null, so callers see two different results for no value.
	 */
	public static String getTotalMatch(JSONObject apiJson) {
		String rta = null;
		if (apiJson != null) {
			rta = apiJson.optString("total_match");
		}
		return rta;
	}

	/**
	 * Pairs the caller's target with the "otp" and "ttl" strings; either missing field becomes an
	 * empty string, and only a null json gives null.
	 */
	public static KeyValue parseOtpResponse(String target, JSONObject json) {
		KeyValue rta = null;
		if (json != null) {
			String pin = json.optString("otp");
			String expiration = json.optString("ttl");
			rta = new KeyValue(target, pin, expiration);
		}
		return rta;
	}

	/**
	 * Each array element is an app object carrying its own "contacts" list; every contact is keyed
	 * by its "xid" and points to the one Profile built from that app, so contacts of the same app
	 * share a single instance. A repeated xid overwrites the earlier entry, and contacts without
	 * an xid all land on the empty-string key.
	 */
	public static Map<String, ContactProfile> parseAddressBookEntries(
			JSONArray appsArray) {
		Map<String, ContactProfile> rta = new HashMap<String, ContactProfile>();
		if (appsArray != null) {
			for (int i = 0; i < appsArray.length(); i++) {
				JSONObject appJson = appsArray.optJSONObject(i);
				if (appJson != null) {
					Profile app = parseApp(appJson);
					JSONArray jContacts = appJson.optJSONArray("contacts");
					if (jContacts != null && app != null) {
						for (int j = 0; j < jContacts.length(); j++) {
							JSONObject jContact = jContacts.optJSONObject(j);
							if (jContact != null) {
								String xid = jContact.optString("xid");
								String name = jContact.optString("display_name");
								String avatarUrl = jContact
										.optString("avatar");
								// Permission strings are copied in array order into a fresh list
								// per contact, so no two contacts share a tags list.
								ArrayList<String> permissions = new ArrayList<String>();
								JSONArray jPermissions = jContact
										.optJSONArray("permissions");
								if (jPermissions != null) {
									for (int k = 0; k < jPermissions.length(); k++) {
										String p = jPermissions.optString(k);
										permissions.add(p);
									}
								}
								ContactProfile contact = new ContactProfile(
										name);
								contact.setAvatar(avatarUrl);
								contact.setIdentifier(xid);
								contact.setProfile(app);
								contact.setTags(permissions);
								rta.put(xid, contact);
							}
						}
					}
				}
			}
		}
		return rta;
	}

	/**
	 * Elements that are not JSON objects give null from optJSONObject, parseApp then returns null
	 * and the element is skipped, so the list can be shorter than the array.
	 */
	public static ArrayList<Profile> parseApps(JSONArray appsArray) {
		ArrayList<Profile> rta = new ArrayList<Profile>();
		if (appsArray != null) {
			for (int i = 0; i < appsArray.length(); i++) {
				Profile app = parseApp(appsArray.optJSONObject(i));
				if (app != null) {
					rta.add(app);
				}
			}
		}
		return rta;
	}

	/**
	 * Each key maps to an object holding "title" and "description"; an entry missing either is
	 * printed and left out while the other keys are still read.
	 */
	public static Map<String, LocalizedText> parseAppTitles(JSONObject json) {
		Map<String, LocalizedText> rta = new HashMap<String, LocalizedText>();
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			String key = it.next();
			try {
				JSONObject t = (JSONObject) json.get(key);
				String title = t.getString("title");
				String description = t.getString("description");
				rta.put(key, new LocalizedText(title, description));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rta;
	}

	/**
	 * Returns null only for a null input. Several keys land in setters named differently from the
	 * key: website_url goes to setJobTitle, small_icon_url to setCompany, big_icon_url to
	 * setStatus, tags to setInterests, scopes to setAliases and mandatory_scopes to
	 * setExtraPhones, so callers read them back through those same getters.
	 */
	public static Profile parseApp(JSONObject appJson) {
		Profile app = null;
		if (appJson != null) {
			String organization = appJson.optString("domain");
			String nickname = appJson.optString("name");
			String description = appJson.optString("long_description");
			String status = appJson.optString("short_description");
			String jobTitle = appJson.optString("website_url");
			String company = appJson.optString("small_icon_url");
			String avatar = appJson.optString("big_icon_url");
			String xid = appJson.optString("id");
			String managementUrl = appJson.optString("management_url");
			String launchUrl = appJson.optString("connect_url");
			String website = appJson.optString("redirect_uri");
			String bio = appJson.optString("terms_and_conditions_url");
			String birthday = appJson.optString("featured_icon");
			String gender = appJson.optString("featured_text_color");
			String location = appJson.optString("featured_text");
			JSONArray tagsArray = appJson.optJSONArray("tags");
			JSONArray scopes = appJson.optJSONArray("scopes");
			JSONArray preview_screnshorts = appJson
					.optJSONArray("screenshots");
			JSONArray mandatoryScopesJson = appJson
					.optJSONArray("mandatory_scopes");
			app = new Profile(organization, nickname, status, description, xid,
					launchUrl, managementUrl);

			app.setCompany(company);
			app.setStatus(avatar);
			app.setJobTitle(jobTitle);

			// Preview and original URLs fill two lists in step, so index i in both refers to the
			// same screenshot; originals go to setFollowing and previews to setFollowers, and a
			// screenshot missing one key contributes an empty string, keeping the lists aligned.
			if (preview_screnshorts != null && preview_screnshorts.length() > 0) {
				ArrayList<String> preview = new ArrayList<String>();
				ArrayList<String> main = new ArrayList<String>();
				JSONObject currentObject;
				int length = preview_screnshorts.length();
				for (int i = 0; i < length; ++i) {
					try {
						currentObject = (JSONObject) preview_screnshorts.get(i);
						preview.add(currentObject.optString("preview"));
						main.add(currentObject.optString("original"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				app.setFollowing(main);
				app.setFollowers(preview);
			}
			if (tagsArray != null && tagsArray.length() > 0) {
				ArrayList<String> ems = new ArrayList<String>();
				int tagsLength = tagsArray.length();
				for (int i = 0; i < tagsLength; i++) {
					ems.add(tagsArray.optString(i));
				}
				app.setInterests(ems);
			}

			// The featured icon, text color, text and the terms URL are set only when non-empty,
			// so a missing or blank key leaves whatever value Profile holds by default.
			if (!TextUtils.isEmpty(birthday)) {
				app.setBirthday(birthday);
			}
			if (!TextUtils.isEmpty(gender)) {
				app.setGender(gender);
			}
			if (!TextUtils.isEmpty(location)) {
				app.setLocation(location);
			}

			if (!TextUtils.isEmpty(bio)) {
				app.setBio(bio);
			}
			if (scopes != null && scopes.length() > 0) {
				app.setAliases(JsonUtil.toStringArray(scopes));
			}
			if (mandatoryScopesJson != null && mandatoryScopesJson.length() > 0) {
				app.setExtraPhones(JsonUtil.toStringArray(mandatoryScopesJson));
			}
			// optString returns an empty string for a missing "redirect_uri", so the website is
			// set on every app, possibly to "".
			if (website != null) {
				app.setWebsite(website);
			}

		}
		return app;
	}

	/**
	 * Returns the integer "version", or -1 when jdata is null or the key is missing or not
	 * numeric.
	 */
	public static int getVersion(JSONObject jdata) {
		return jdata != null ? jdata.optInt("version", -1) : -1;
	}

	/**
	 * Each category becomes one Section in array order; a category without an "apps" array still
	 * appears with an empty app list, and "featured" is false when absent.
	 */
	public static ArrayList<Section> parseAppCategories(JSONObject jdata) {
		ArrayList<Section> sections = new ArrayList<Section>();
		JSONArray jcategories = jdata.optJSONArray("categories");
		if (jcategories != null) {
			for (int i = 0; i < jcategories.length(); i++) {
				JSONObject jcategory = jcategories.optJSONObject(i);
				if (jcategory != null) {
					String id = jcategory.optString("id");
					String name = jcategory.optString("display_name");
					Boolean featured = jcategory.optBoolean("featured", false);
					ArrayList<Profile> apps = new ArrayList<Profile>();
					JSONArray jApps = jcategory.optJSONArray("apps");
					if (jApps != null) {
						for (int j = 0; j < jApps.length(); j++) {
							Profile app = AppDirectoryParser.parseApp(jApps
									.optJSONObject(j));
							if (app != null) {
								apps.add(app);
							}
						}
					}
					Section section = new Section(id, featured, name, apps);
					sections.add(section);
				}
			}
		}
		return sections;
	}
}
