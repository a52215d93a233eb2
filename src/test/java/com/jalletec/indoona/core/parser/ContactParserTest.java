/*
 * Runs ContactParser's static methods on hand-built contact JSON. The first test checks one
 * contact's field mapping. The second uses a list with a duplicate xid and a non-object entry, to
 * show that parsing stops at the bad entry and that the map keeps the last contact of each xid.
 */
package com.jalletec.indoona.core.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalletec.indoona.core.model.Person;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactParserTest {

	@Test
	public void contactFieldsComeFromTheirKeysAndMissingOnesGiveEmptyText() throws Exception {
		Person ann = ContactParser.parseContact(new JSONObject("{\"user_id\":\"u1\",\"xid\":\"x1\",\"name\":\"Ann\","
				+ "\"surname\":\"Lee\",\"e164\":\"+391234\",\"rc\":\"IT\",\"avatar\":\"http://a/1.png\","
				+ "\"msisdns\":[\"+391234\",\"+395678\"],\"payment\":{\"services\":[\"send\",\"receive\"]}}"));
		// contacts are found and called by their xid
		assertEquals("x1", ann.getIdentifier());
		assertEquals("x1", ann.getXid());
		// The keys land in these fields: name as last name, surname as surname, e164 as first
		// name, rc as phone, msisdns as tags, and the payment services as groups.
		assertEquals("Ann", ann.getLastName());
		assertEquals("Lee", ann.getSurname());
		assertEquals("+391234", ann.getFirstName());
		assertEquals("IT", ann.getPhone());
		assertEquals("http://a/1.png", ann.getAvatarUrl());
		assertEquals(Arrays.asList("+391234", "+395678"), ann.getTags());
		assertEquals(Arrays.asList("send", "receive"), ann.getGroups());

		Person bare = ContactParser.parseContact(new JSONObject("{\"xid\":\"x2\"}"));
		// Missing text keys give "" and missing arrays give empty lists.
		assertEquals("", bare.getLastName());
		assertEquals("", bare.getFirstName());
		assertEquals("", bare.getAvatarUrl());
		assertTrue(bare.getTags().isEmpty());
		assertTrue(bare.getGroups().isEmpty());
		assertNull(ContactParser.parseContact(null));
	}

	@Test
	public void listsStopAtABadEntryAndTheMapKeepsTheLastOfAnXid() throws Exception {
		JSONObject api = new JSONObject("{\"version\":7,\"indoona_contacts\":[{\"xid\":\"x1\",\"name\":\"Ann\"},"
				+ "{\"xid\":\"x2\",\"name\":\"Bob\"},{\"xid\":\"x1\",\"name\":\"Anna\"},\"junk\",{\"xid\":\"x3\"}]}");
		JSONArray entries = ContactParser.getContactsArray(api);
		assertEquals(7, ContactParser.getVersion(api));

		List<Person> list = ContactParser.parseContacts(entries);
		// Parsing stops at "junk", so x3 after it is never read; the list holds Ann, Bob and Anna.
		assertEquals(3, list.size());
		assertEquals("Anna", list.get(2).getLastName());

		Map<String, Person> map = ContactParser.parseContactMap(entries);
		// The map also stops before x3. The later Anna replaces Ann under x1, leaving only x1 and
		// x2.
		assertEquals(2, map.size());
		assertEquals("Anna", map.get("x1").getLastName());

		assertTrue(ContactParser.parseContacts(null).isEmpty());
		// An object under indoona_contacts gives null, not an empty array.
		assertNull(ContactParser.getContactsArray(new JSONObject("{\"indoona_contacts\":{}}")));
		assertNull(ContactParser.getContactsArray(null));
		// A non-numeric version gives -1, as does null input.
		assertEquals(-1, ContactParser.getVersion(new JSONObject("{\"version\":\"new\"}")));
		assertEquals(-1, ContactParser.getVersion(null));
	}
}
