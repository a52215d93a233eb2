package com.jalletec.indoona.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.jalletec.indoona.R;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.TestAccount;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 58: the myself poll of a running session repeats after its delay (60 s in the app, 50 ms
 * here), hands a new address-book version to the contacts, and stops at a 401, which asks to
 * register the device again.
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodicMyselfTest {

	private FakeHttpServer http;
	private AppRunner runner;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		runner = new AppRunner();
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.storeCredentials();
		TestAccount.storeAuthResult(TestAccount.authResult(http, null));
	}

	@After
	public void tearDown() throws Exception {
		runner.stop();
		http.stop();
	}

	@Test
	public void thePollRepeatsFollowsTheAddressBookAndStopsWhenUnauthorised() throws Exception {
		JSONObject changed = TestAccount.authResult(http, null);
		changed.getJSONObject("private").put("addressbook_version", 5);
		http.on("GET", "/2/account/myself", 200, changed.toString());
		http.on("GET", "/2/account/myself", 200, changed.toString());
		http.on("GET", "/2/account/myself", 401, "");
		http.on("POST", "/2/account/authenticate", 401, "");
		runner.launch();
		final QueueManagementService service = runner.service(QueueManagementService.class);
		assertTrue(runner.waitFor(3000, () -> ContactsService.getInstance() != null));

		service.scheduleMyself(50, true, new ResultReceiver(null), new Bundle());
		assertTrue(runner.waitFor(4000, () -> runner.startedActivities.size() > 0 && count("/2/account/myself") == 3));
		// the new address-book version fetched the app's contacts
		assertNotNull(http.last("/2/contact/get"));
		// the 401 (not recovered by authenticate) ended the poll with the re-register question
		assertEquals(runner.app.getString(R.string.alert_device_reactivate), AppRunner.message(runner.alert()));
		Thread.sleep(200);
		runner.pump();
		assertEquals(3, count("/2/account/myself"));
	}

	private int count(String path) {
		int count = 0;
		List<FakeHttpServer.Request> requests = http.requests();
		for (FakeHttpServer.Request request : requests)
			if (request.path.equals(path))
				count++;
		return count;
	}
}
