/*
 * Reads open platform and WordPress settings out of API JSON. getOpenPlatformConfig and the three
 * WordPress getters each walk a fixed key path and return null when the input or any object on the
 * path is missing, printing the JSONException. parseSelectableItems turns an object of keyed
 * entries into Setting2 items.
 */
package com.jalletec.indoona.core.parser;

import com.jalletec.indoona.core.model.Setting2;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenPlatformParser {

	/**
	 * Walks configuration then open_platform and returns that nested object; a null apiJson or a
	 * missing level gives null.
	 */
	public static JSONObject getOpenPlatformConfig(JSONObject apiJson) {
		JSONObject rta = null;
		if (apiJson != null) {
			try {
				JSONObject config = apiJson.getJSONObject("configuration");
				if (config != null) {
					rta = config.getJSONObject("open_platform");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rta;
	}

	/**
	 * Each key becomes Setting2(key, name, selected); a missing "name" gives an empty string, a
	 * missing "selected" gives false, and a null json gives an empty list.
	 */
	public static ArrayList<Setting2> parseSelectableItems(JSONObject json) {
		ArrayList<Setting2> selectableItems = new ArrayList<Setting2>();
		if (json != null) {
			Iterator<String> it = json.keys();
			while (it.hasNext()) {
				String key = it.next();
				try {
					JSONObject t = (JSONObject) json.get(key);
					String name = t.optString("name");
					boolean selected = t.optBoolean("selected");
					selectableItems.add(new Setting2(key, name, selected));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return selectableItems;
	}

	/**
	 * Result is wordpress.management_api.set. Missing outer objects give null, but a missing "set"
	 * inside an existing management_api gives an empty string, so both null and empty mean no
	 * value.
	 */
	public static String getWordpressManagementSet(JSONObject apiJson) {
		String rta = null;
		if (apiJson != null) {
			try {
				JSONObject config = apiJson.getJSONObject("wordpress");
				if (config != null) {
					JSONObject api = config.getJSONObject("management_api");
					if (api != null) {
						rta = api.optString("set");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rta;
	}

	/**
	 * Same path as getWordpressManagementSet but reads "list", with the same null versus
	 * empty-string split.
	 */
	public static String getWordpressManagementList(JSONObject apiJson) {
		String rta = null;
		if (apiJson != null) {
			try {
				JSONObject config = apiJson.getJSONObject("wordpress");
				if (config != null) {
					JSONObject api = config.getJSONObject("management_api");
					if (api != null) {
						rta = api.optString("list");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rta;
	}

	/**
	 * Reads wordpress.connect_api.direct_connect, again null for a missing object and empty for a
	 * missing final key.
	 */
	public static String getWordpressDirectConnect(JSONObject apiJson) {
		String rta = null;
		if (apiJson != null) {
			try {
				JSONObject config = apiJson.getJSONObject("wordpress");
				if (config != null) {
					JSONObject api = config.getJSONObject("connect_api");
					if (api != null) {
						rta = api.optString("direct_connect");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rta;
	}

}
