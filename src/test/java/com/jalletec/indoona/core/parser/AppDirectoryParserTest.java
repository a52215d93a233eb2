/*
 * Feeds hand-built app directory JSON to the static AppDirectoryParser methods and checks where
 * each JSON key lands in the Profile, Section, ContactProfile, LocalizedText and KeyValue models.
 * The WEATHER fixture is used on its own, inside a category and inside an app list. Entries that
 * are not JSON objects are skipped without failing the whole parse. Null input gives null or an
 * empty collection, depending on the method.
 */
package com.jalletec.indoona.core.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalletec.indoona.core.model.ContactProfile;
import com.jalletec.indoona.core.model.KeyValue;
import com.jalletec.indoona.core.model.LocalizedText;
import com.jalletec.indoona.core.model.Profile;
import com.jalletec.indoona.core.model.Section;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDirectoryParserTest {

	/**
	 * Every text key is filled, with one blank text, two scope lists and two screenshots, the
	 * second of which has no preview.
	 */
	private static final String WEATHER = "{\"id\":\"a1\",\"domain\":\"weather.example\",\"name\":\"Weather\","
			+ "\"short_description\":\"Forecasts\",\"long_description\":\"Daily forecasts\",\"website_url\":\"http://w\","
			+ "\"small_icon_url\":\"http://w/s.png\",\"big_icon_url\":\"http://w/b.png\",\"connect_url\":\"http://w/c\","
			+ "\"management_url\":\"http://w/m\",\"redirect_uri\":\"http://w/r\",\"terms_and_conditions_url\":\"http://w/t\","
			+ "\"featured_text\":\"New\",\"featured_text_color\":\"\",\"scopes\":[\"profile\",\"contacts\"],"
			+ "\"mandatory_scopes\":[\"profile\"],\"screenshots\":[{\"preview\":\"p1\",\"original\":\"o1\"},{\"original\":\"o2\"}]}";

	@Test
	public void appFieldsComeFromTheirKeysAndBlankOptionalTextIsNotSet() throws Exception {
		Profile app = AppDirectoryParser.parseApp(new JSONObject(WEATHER));
		// what the app screens read: domain as account key, name, id as phone, descriptions, icons
		// and urls
		assertEquals("weather.example", app.getAccountKey());
		assertEquals("Weather", app.getFirstName());
		assertEquals("Forecasts", app.getNickname());
		assertEquals("Daily forecasts", app.getLastName());
		assertEquals("a1", app.getPhone());
		assertEquals("http://w/c", app.getTimezone());
		assertEquals("http://w/m", app.getAvatarUrl());
		assertEquals("http://w/s.png", app.getCompany());
		assertEquals("http://w/b.png", app.getStatus());
		assertEquals("http://w", app.getJobTitle());
		assertEquals("http://w/r", app.getWebsite());
		assertEquals("http://w/t", app.getBio());
		assertEquals("New", app.getLocation());
		// Gender and birthday stay null for this input.
		assertNull(app.getGender());
		assertNull(app.getBirthday());
		// Scopes become the aliases, and mandatory_scopes the extra phones.
		assertEquals(Arrays.asList("profile", "contacts"), app.getAliases());
		assertEquals(Arrays.asList("profile"), app.getExtraPhones());
		// Screenshot previews become followers and originals become following. The second
		// screenshot's missing preview gives "", so both lists keep the same length.
		assertEquals(Arrays.asList("p1", ""), app.getFollowers());
		assertEquals(Arrays.asList("o1", "o2"), app.getFollowing());

		Profile bare = AppDirectoryParser.parseApp(new JSONObject("{\"id\":\"a2\",\"scopes\":[],\"screenshots\":[]}"));
		// Empty scopes give an empty list, but empty screenshots give null followers. A missing
		// terms_and_conditions_url gives a null bio.
		assertTrue(bare.getAliases().isEmpty());
		assertNull(bare.getFollowers());
		assertNull(bare.getBio());
		assertNull(AppDirectoryParser.parseApp(null));
	}

	@Test
	public void sectionsAppsAndContactsSkipWhatIsNotAnObject() throws Exception {
		JSONObject directory = new JSONObject("{\"version\":3,\"categories\":[{\"id\":\"c1\",\"display_name\":\"Top\","
				+ "\"featured\":true,\"apps\":[" + WEATHER + ",\"junk\"]},\"junk\",{\"id\":\"c2\",\"display_name\":\"More\"}]}");
		ArrayList<Section> sections = AppDirectoryParser.parseAppCategories(directory);
		// The "junk" entries in the categories and in the apps are skipped, leaving two sections,
		// the first with one app.
		assertEquals(2, sections.size());
		assertEquals("Top", sections.get(0).getName());
		assertTrue(sections.get(0).isTop());
		assertEquals(1, sections.get(0).getApps().size());
		assertEquals("a1", sections.get(0).getApps().get(0).getPhone());
		// c2 has neither featured nor apps, so it is not top and its app list is empty.
		assertFalse(sections.get(1).isTop());
		assertTrue(sections.get(1).getApps().isEmpty());
		assertEquals(3, AppDirectoryParser.getVersion(directory));
		// A missing version gives -1.
		assertEquals(-1, AppDirectoryParser.getVersion(new JSONObject()));

		JSONArray apps = new JSONArray("[" + WEATHER + ",7,{\"id\":\"a2\",\"name\":\"Chess\",\"contacts\":["
				+ "{\"xid\":\"x1\",\"display_name\":\"Ann\",\"avatar\":\"http://a/1\",\"permissions\":[\"chat\"]},"
				+ "{\"xid\":\"x2\",\"display_name\":\"Bob\"}]},{\"id\":\"a3\",\"contacts\":[{\"xid\":\"x1\",\"display_name\":\"Ann B\","
				+ "\"permissions\":[\"chat\",\"pay\"]}]}]");
		// The number 7 is skipped, leaving three apps.
		assertEquals(3, AppDirectoryParser.parseApps(apps).size());
		assertTrue(AppDirectoryParser.parseApps(null).isEmpty());

		// Contacts are collected from every app and keyed by xid. x1 is listed by both a2 and a3,
		// and the later one, from a3, is kept.
		Map<String, ContactProfile> contacts = AppDirectoryParser.parseAddressBookEntries(apps);
		assertEquals(2, contacts.size());
		ContactProfile ann = contacts.get("x1");
		assertEquals("Ann B", ann.getName());
		assertEquals("x1", ann.getIdentifier());
		// The profile phone carries the id of the app that listed the contact.
		assertEquals("a3", ann.getProfilePhone());
		assertTrue(ann.hasTag("chat"));
		assertTrue(ann.hasTag("pay"));
		ContactProfile bob = contacts.get("x2");
		// Bob's profile name is the name of his app, Chess. His missing avatar gives "", and his
		// missing permissions give no tags.
		assertEquals("Chess", bob.getProfileName());
		assertEquals("", bob.getAvatarUrl());
		assertFalse(bob.hasTag("chat"));
		assertTrue(AppDirectoryParser.parseAddressBookEntries(null).isEmpty());
	}

	@Test
	public void titlesBecomeLocalizedTextsAndAnIncompleteOneIsSkippedAlone() throws Exception {
		Map<String, LocalizedText> titles = AppDirectoryParser.parseAppTitles(new JSONObject("{"
				+ "\"it.app\":{\"title\":\"Meteo\",\"description\":\"Previsioni\"},\"en.app\":{\"title\":\"Weather\"},"
				+ "\"fr.app\":{\"title\":\"Meteo\",\"description\":\"\"}}"));
		// en.app lacks a description and is left out without dropping the others, while fr.app's
		// empty description still counts.
		assertEquals(2, titles.size());
		assertEquals("Meteo", titles.get("it.app").getTitle());
		assertEquals("Previsioni", titles.get("it.app").getDescription());
		assertEquals("", titles.get("fr.app").getDescription());
		assertNull(titles.get("en.app"));
	}

	@Test
	public void envelopeValuesDefaultToEmptyTextAndNullInputToNull() throws Exception {
		JSONObject api = new JSONObject("{\"addressbook\":[1],\"applications\":{},\"total_match\":12}");
		assertEquals(1, AppDirectoryParser.getAddressBookArray(api).length());
		// applications is an object, not an array, so the result is null; the missing lookup gives
		// null too.
		assertNull(AppDirectoryParser.getApplicationsArray(api));
		assertNull(AppDirectoryParser.getLookupArray(api));
		// The number 12 comes back as text. A missing total gives "" and null input gives null.
		assertEquals("12", AppDirectoryParser.getTotalMatch(api));
		assertEquals("", AppDirectoryParser.getTotalMatch(new JSONObject()));
		assertNull(AppDirectoryParser.getTotalMatch(null));

		KeyValue otp = AppDirectoryParser.parseOtpResponse("a1", new JSONObject("{\"otp\":\"4321\"}"));
		assertEquals("4321", otp.getKey());
		// The otp becomes the key, and the value is "" here even though "a1" is passed.
		assertEquals("", otp.getValue());
		assertNull(AppDirectoryParser.parseOtpResponse("a1", null));
	}
}
