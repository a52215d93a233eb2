/*
 * Reads server configuration values from a JSON object: the core API URL, latest and mandatory
 * version strings, captive portal test URL, welcome URL and protocol schema, and support email
 * address and subject. Each getter follows a fixed one- or two-level key path and returns null
 * when the input is null or any key on it is missing, after printing the JSONException.
 */
package com.jalletec.indoona.core.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfigParser {

	/**
	 * Reads a top-level key, unlike the other getters, which first enter a nested object.
	 */
	public static String getCoreApiUrl(JSONObject rx) {
		String url = null;
		if (rx != null) {
			try {
				url = rx.getString("CoreAPI");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	/**
	 * Both version getters read from "versionInfo" and return the values as strings, without
	 * parsing or comparing them.
	 */
	public static String getLatestVersion(JSONObject rx) {
		String url = null;
		if (rx != null) {
			try {
				url = rx.getJSONObject("versionInfo").getString("latest");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	public static String getMandatoryVersion(JSONObject rx) {
		String url = null;
		if (rx != null) {
			try {
				url = rx.getJSONObject("versionInfo").getString("mandatory");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	/**
	 * The three captive portal getters share the "CaptivePortal" object; keys are case sensitive
	 * and differ in style, as in "TestURL" versus "WelcomeUrl".
	 */
	public static String getCaptivePortalTestUrl(JSONObject rx) {
		String url = null;
		if (rx != null) {
			try {
				url = rx.getJSONObject("CaptivePortal").getString("TestURL");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	public static String getCaptivePortalWelcomeUrl(JSONObject rx) {
		String url = null;
		if (rx != null) {
			try {
				url = rx.getJSONObject("CaptivePortal").getString("WelcomeUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	public static String getCaptivePortalProtocolSchema(JSONObject rx) {
		String url = null;
		if (rx != null) {
			try {
				url = rx.getJSONObject("CaptivePortal").getString("ProtocolSchema");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	/**
	 * Both support getters read from "SupportContact", so a missing object makes both return null.
	 */
	public static String getSupportEmail(JSONObject rx) {
		String url = null;
		if (rx != null) {
			try {
				url = rx.getJSONObject("SupportContact").getString("emailAddress");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	public static String getSupportEmailSubject(JSONObject rx) {
		String url = null;
		if (rx != null) {
			try {
				url = rx.getJSONObject("SupportContact").getString("emailSubject");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return url;
	}
}
