/*
 * Drives ContactsService against a FakeHttpServer and an installed set of device contacts, then
 * checks the requests it sends and what it keeps afterwards. setUp stores the config, credentials
 * and an auth result, installs two device contacts and creates the queue service before any
 * ContactsService exists. Tests create ContactsService through start, so tearDown can destroy it.
 * Results arrive from background work, so every check on the service's maps, the stored
 * address-book version or the entries' default mark first waits through Operations.waitFor.
 */
package com.jalletec.indoona.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.operation.ContactSyncTask;
import com.jalletec.indoona.core.operation.PrefsCache;
import com.jalletec.indoona.core.operation.StorageManager;
import com.jalletec.indoona.testing.DeviceContacts;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.Operations;
import com.jalletec.indoona.testing.TestAccount;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Job 9, find friends who use the app: ContactsService, started once the queues are up, reads the
 * device contacts, sends them to REST core and keeps the app users the server names.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsServiceTest {

	/**
	 * Only BOB and CARL are device contacts at first; DORA is added in the second test so that a
	 * lookup is triggered.
	 */
	private static final String BOB = "+393330000001";
	private static final String CARL = "+393330000002";
	private static final String DORA = "+393330000003";

	private FakeHttpServer http;
	private DeviceContacts device;
	private ServiceController<QueueManagementService> queues;
	/**
	 * Stays null if a test never calls start, which is why tearDown checks it before destroying.
	 */
	private ServiceController<ContactsService> contacts;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.storeCredentials();
		TestAccount.storeAuthResult(TestAccount.authResult(http, null));
		device = DeviceContacts.install();
		device.add(1, "Bob", "Doe", BOB);
		device.add(2, "Carl", "Poe", CARL);
		queues = Robolectric.buildService(QueueManagementService.class).create();
	}

	@After
	public void tearDown() {
		if (contacts != null)
			contacts.destroy();
		queues.destroy();
		http.stop();
	}

	@Test
	public void theDeviceContactsAreSentAndTheAppUsersAmongThemKept() throws Exception {
		// The canned add answer names only BOB as an app user and carries version 3, which is
		// later expected in KEY_ADDRESSBOOK_VERSION.
		http.on("POST", "/2/contact/add", 200, new JSONObject().put("version", 3)
				.put("indoona_contacts", new JSONArray().put(user("u2", "Bob", BOB))).toString());

		final ContactsService service = start();

		FakeHttpServer.Request add = Operations.request(http, "/2/contact/add");
		// The first upload sends reset false and asks for the app contacts back. The contacts
		// parameter is a JSON array with one object per device number, and index 0 is expected to
		// be BOB, the first contact added.
		assertEquals("false", add.param("reset"));
		assertEquals("true", add.param("include_contacts"));
		JSONArray sent = new JSONArray(add.param("contacts"));
		assertEquals(2, sent.length());
		assertEquals(BOB, sent.getJSONObject(0).getString("msisdn"));
		assertEquals("Bob", sent.getJSONObject(0).getString("name"));
		assertEquals("Doe", sent.getJSONObject(0).getString("surname"));

		Operations.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both the in-memory app contact and the written contacts cache must exist before
				// the maps are compared.
				return service.getIndoonaContactById("u2@chat.test") != null && StorageManager.ContactsReadOperation.exists();
			}
		});
		assertEquals(Collections.singleton("u2@chat.test"), service.getIndoonaContacts().keySet());
		assertEquals(3, (int) PrefsCache.getInt("KEY_ADDRESSBOOK_VERSION", 0));
		// the device entry of an app user is marked, the other not
		assertTrue(entry(service, BOB).isDefault());
		assertFalse(entry(service, CARL).isDefault());
		assertEquals("u2@chat.test", service.getIndoonaContactFromMap(BOB).getIdentifier());
	}

	@Test
	public void laterSyncsLookUpChangedContactsFetchNewVersionsAndDelete() throws Exception {
		http.on("POST", "/2/contact/add", 200, new JSONObject().put("version", 3)
				.put("indoona_contacts", new JSONArray().put(user("u2", "Bob", BOB))).toString());
		final ContactsService service = start();
		Operations.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return StorageManager.ContactsReadOperation.exists() && service.getIndoonaContactById("u2@chat.test") != null;
			}
		});

		// unchanged device contacts: no request (the second run waits for the lookup the first queues)
		service.performDefaultSequence(false, false);
		// Operations.run must return true for each load task; the lookup count of 0 afterwards
		// shows that neither load reached the server.
		assertTrue(Operations.run(ContactSyncTask.trimCompleted(), new ContactSyncTask.DeviceContactsLoadTask()));
		assertTrue(Operations.run(ContactSyncTask.trimCompleted(), new ContactSyncTask.DeviceContactsLoadTask()));
		assertEquals(0, http.count("/2/contact/lookup"));
		// a new device contact, with the cache written: a lookup of every number (a new queue, as
		// the queue answers the load from its last result for 10 s)
		ContactSyncTask.stop(null);
		ContactSyncTask.getOrCreate();
		device.add(3, "Dora", "Roe", DORA);
		http.on("POST", "/2/contact/lookup", 200, new JSONArray().put(user("u2", "Bob", BOB)).put(user("u3", "Dora", DORA)).toString());
		service.performDefaultSequence(false, false);
		FakeHttpServer.Request lookup = Operations.request(http, "/2/contact/lookup");
		assertEquals(1, http.count("/2/contact/lookup"));
		assertEquals(1, http.count("/2/contact/add"));
		// The msisdns parameter lists BOB, CARL and DORA in insertion order. The add count staying
		// at 1 shows that the later sync looked numbers up instead of uploading again.
		assertEquals(new JSONArray().put(BOB).put(CARL).put(DORA).toString(), lookup.param("msisdns"));
		assertEquals("true", lookup.param("with_all_contacts"));
		Operations.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.getIndoonaContactById("u3@chat.test") != null;
			}
		});
		assertTrue(entry(service, DORA).isDefault());

		// a newer remote address book version: the contacts are fetched again
		http.on("GET", "/2/contact/get", 200, new JSONObject().put("version", 5)
				.put("indoona_contacts", new JSONArray().put(user("u3", "Dora", DORA))).toString());
		// The version sits inside a private object. 5 is above the stored 3, so a get request with
		// full set to 0 follows.
		service.checkAddressBookVersion(new JSONObject().put("private", new JSONObject().put("addressbook_version", 5)));
		assertEquals("0", Operations.request(http, "/2/contact/get").param("full"));
		Operations.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return PrefsCache.getInt("KEY_ADDRESSBOOK_VERSION", 0).intValue() == 5;
			}
		});
		// a contact no longer in the address book stays known as discovered
		assertNull(service.getIndoonaContactById("u2@chat.test"));
		// findContact still resolves u2 by id even though getIndoonaContactById no longer does.
		// BOB's device entry loses its default mark because the version 5 list holds only u3.
		assertEquals("Bob", service.findContact("u2@chat.test").getName());
		assertFalse(entry(service, BOB).isDefault());

		// deleting app contacts sends their numbers
		http.on("POST", "/2/contact/delete", 200, new JSONObject().put("version", 6).put("indoona_contacts", new JSONArray()).toString());
		// The cast to Person lets the single contact fill a List<Person>. The delete request
		// carries only that contact's number, and the version 6 answer with an empty list empties
		// the map.
		service.uploadIndoonaContacts(Collections.singletonList((Person) service.getIndoonaContactById("u3@chat.test")));
		assertEquals(new JSONArray().put(DORA).toString(), Operations.request(http, "/2/contact/delete").param("msisdns"));
		Operations.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.getIndoonaContacts().isEmpty();
			}
		});
	}

	/**
	 * Keeps the controller in the field so that tearDown can destroy it.
	 */
	private ContactsService start() {
		contacts = Robolectric.buildService(ContactsService.class).create();
		return contacts.get();
	}

	private static JSONObject user(String id, String name, String msisdn) throws Exception {
		return new JSONObject().put("xid", id + "@chat.test").put("name", name).put("surname", "")
				.put("e164", msisdn).put("msisdns", new JSONArray().put(msisdn));
	}

	/**
	 * Scans a copy of the device contacts for the entry whose address equals the given number. If
	 * none matches, the test fails with an AssertionError that names the number.
	 */
	private static DeviceContact.DeviceContactEntry entry(ContactsService service, String address) {
		for (DeviceContact contact : service.getDeviceContactsCopy())
			for (DeviceContact.DeviceContactEntry entry : contact.getEntries())
				if (address.equals(entry.getAddress()))
					return entry;
		throw new AssertionError("no device entry " + address);
	}
}
