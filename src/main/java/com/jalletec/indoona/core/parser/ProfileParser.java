/*
 * Extracts the signed-in user's fields from API JSON: name, surname and avatar URL under
 * user.profile, the id under user, and the settings object under private. Each getter returns null
 * when the input is null or any key on its path is missing, printing the JSONException. A static
 * JSON object can also be stored through setCachedJson, with writes guarded by a shared lock.
 */
package com.jalletec.indoona.core.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileParser {

	/**
	 * Monitor object for setCachedJson; the cached reference is replaced only while holding it.
	 */
	private static Object lock = new Object();
	private static JSONObject cachedJson;

	public static void setCachedJson(JSONObject cachedJson) {
		synchronized (lock) {
			ProfileParser.cachedJson = cachedJson;
		}
	}

	/**
	 * Path is user, profile, avatar_url; getString throws on a missing key, so a missing avatar
	 * gives null rather than the empty string optString would give.
	 */
	public static String getProfileAvatarUrl(JSONObject apiJson) {
		String rta = null;
		if (apiJson != null) {
			try {
				JSONObject userJson = apiJson.getJSONObject("user");
				if (userJson != null) {
					JSONObject profileJson = userJson.getJSONObject("profile");
					if (profileJson != null) {
						rta = profileJson.getString("avatar_url");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rta;
	}

	/**
	 * Reads avatar_url directly from the object passed in, without the user and profile walk of
	 * getProfileAvatarUrl.
	 */
	public static String getAvatarUrl(JSONObject user) {
		String rta = null;
		if (user != null) {
			try {
				rta = user.getString("avatar_url");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rta;
	}

	/**
	 * Returns the nested private.settings object itself, so changes the caller makes to it show in
	 * apiJson.
	 */
	public static JSONObject getPrivateSettings(JSONObject apiJson) {
		JSONObject settings = null;
		if (apiJson != null) {
			try {
				JSONObject privateObject = apiJson.getJSONObject("private");
				if (privateObject != null) {
					settings = privateObject.getJSONObject("settings");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return settings;
	}

	public static String getProfileName(JSONObject apiJson) {
		String rta = null;
		if (apiJson != null) {
			try {
				JSONObject userJson = apiJson.getJSONObject("user");
				if (userJson != null) {
					JSONObject profileJson = userJson.getJSONObject("profile");
					if (profileJson != null) {
						rta = profileJson.getString("name");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rta;
	}

	/**
	 * id sits directly under user, one level shallower than the profile fields.
	 */
	public static String getUserId(JSONObject apiJson) {
		String rta = null;
		if (apiJson != null) {
			try {
				JSONObject userJson = apiJson.getJSONObject("user");
				if (userJson != null) {
					rta = userJson.getString("id");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rta;
	}

	public static String getProfileSurname(JSONObject apiJson) {
		String rta = null;
		if (apiJson != null) {
			try {
				JSONObject userJson = apiJson.getJSONObject("user");
				if (userJson != null) {
					JSONObject profileJson = userJson.getJSONObject("profile");
					if (profileJson != null) {
						rta = profileJson.getString("surname");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rta;
	}
}
