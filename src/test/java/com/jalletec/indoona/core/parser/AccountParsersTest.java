/*
 * Calls the static ProfileParser and OpenPlatformParser getters on hand-built JSON. The tests pin
 * which nested keys each getter reads and what a missing level gives: null in most cases, and
 * empty text for a missing WordPress list URL.
 */
package com.jalletec.indoona.core.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalletec.indoona.core.model.Setting2;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountParsersTest {

	@Test
	public void profileFieldsComeFromTheUserObjectAndMissingLevelsGiveNull() throws Exception {
		JSONObject me = new JSONObject("{\"user\":{\"id\":\"u7\",\"profile\":{\"name\":\"Ann\",\"surname\":\"Lee\","
				+ "\"avatar_url\":\"http://a/1.png\"}},\"private\":{\"settings\":{\"lang\":\"it\"}}}");
		assertEquals("u7", ProfileParser.getUserId(me));
		assertEquals("Ann", ProfileParser.getProfileName(me));
		assertEquals("Lee", ProfileParser.getProfileSurname(me));
		assertEquals("http://a/1.png", ProfileParser.getProfileAvatarUrl(me));
		assertEquals("it", ProfileParser.getPrivateSettings(me).getString("lang"));

		JSONObject noProfile = new JSONObject("{\"user\":{\"id\":\"u7\"}}");
		assertNull(ProfileParser.getProfileName(noProfile));
		assertNull(ProfileParser.getProfileAvatarUrl(noProfile));
		assertNull(ProfileParser.getPrivateSettings(noProfile));
		// A "user" that is a string instead of an object gives null, and so does null input below.
		assertNull(ProfileParser.getUserId(new JSONObject("{\"user\":\"u7\"}")));
		assertNull(ProfileParser.getUserId(null));
	}

	@Test
	public void openPlatformListsItsItemsAndWordpressLinksKeepTheirDefaults() throws Exception {
		JSONObject items = new JSONObject("{\"news\":{\"name\":\"News\",\"selected\":true},"
				+ "\"games\":{}}");
		// Order is not checked; the loop tells the items apart by key. name becomes the value and
		// selected the enabled flag, so "games", which has neither, gets "" and false.
		ArrayList<Setting2> list = OpenPlatformParser.parseSelectableItems(items);
		assertEquals(2, list.size());
		for (Setting2 item : list) {
			if ("news".equals(item.getKey())) {
				assertEquals("News", item.getValue());
				assertTrue(item.isEnabled());
			} else {
				assertEquals("games", item.getKey());
				assertEquals("", item.getValue());
				assertFalse(item.isEnabled());
			}
		}
		// null gives an empty list, not null.
		assertTrue(OpenPlatformParser.parseSelectableItems(null).isEmpty());

		JSONObject api = new JSONObject("{\"configuration\":{\"open_platform\":{\"x\":1}},"
				+ "\"wordpress\":{\"management_api\":{\"set\":\"http://s\"},\"connect_api\":{\"direct_connect\":\"http://d\"}}}");
		assertEquals(1, OpenPlatformParser.getOpenPlatformConfig(api).getInt("x"));
		assertEquals("http://s", OpenPlatformParser.getWordpressManagementSet(api));
		// A present management_api without "list" gives "", while a missing management_api gives
		// null below.
		assertEquals("", OpenPlatformParser.getWordpressManagementList(api));
		assertEquals("http://d", OpenPlatformParser.getWordpressDirectConnect(api));
		JSONObject bare = new JSONObject("{\"wordpress\":{}}");
		assertNull(OpenPlatformParser.getWordpressManagementSet(bare));
		assertNull(OpenPlatformParser.getWordpressDirectConnect(bare));
		// open_platform is read under "configuration", which is absent here.
		assertNull(OpenPlatformParser.getOpenPlatformConfig(bare));
	}
}
