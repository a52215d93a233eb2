/*
 * Checks the third-party app store and directory screens against a FakeHttpServer that answers two
 * routes with canned JSON. setUp stores a config, credentials and an auth result pointing at that
 * server, so the activities started by AppRunner send their requests there. Each screen's adapter
 * is polled with runner.waitFor until the response has been shown. Rows are then built straight
 * from the adapter to check texts, the query parameters are read back from the last recorded
 * request, and clicks are checked to start the detail activity with the right app.
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ThirdPartyAppDetailActivity;
import com.jalletec.indoona.app.activity.ThirdPartyAppDirectoryActivity;
import com.jalletec.indoona.app.activity.ThirdPartyAppStoreActivity;
import com.jalletec.indoona.core.model.Profile;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.TestAccount;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 51: the app store lists the categories of /thirdparty/application/store; its discover
 * button opens the directory, which lists the first page of /thirdparty/application/paged_list;
 * an app of either opens its detail.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {

	/**
	 * Records every request so the parameters can be asserted afterwards.
	 */
	private FakeHttpServer http;
	private AppRunner runner;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		runner = new AppRunner();
		// This must come before any activity starts, or the screens would not be aimed at the fake
		// server.
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.pointConfigAt(http);
		TestAccount.storeCredentials();
		TestAccount.storeAuthResult(TestAccount.authResult(http, null));
	}

	@After
	public void tearDown() throws Exception {
		// The runner stops before the server, so the app isn't left calling a server that is
		// already gone.
		runner.stop();
		http.stop();
	}

	@Test
	public void theStoreAndTheDirectoryListTheServersApps() throws Exception {
		// The same quiz object goes into both responses; its id "a1" and the id "a2" are read back
		// from the detail intents.
		JSONObject quiz = new JSONObject().put("id", "a1").put("name", "Quiz").put("short_description", "Questions")
				.put("big_icon_url", http.url() + "/quiz.png");
		JSONObject news = new JSONObject().put("id", "a2").put("name", "News").put("short_description", "Headlines")
				.put("big_icon_url", http.url() + "/news.png");
		// Routes are registered with the "/2/" prefix that the requests carry.
		http.on("GET", "/2/thirdparty/application/store", 200, new JSONObject().put("categories", new JSONArray()
				.put(new JSONObject().put("id", "c1").put("display_name", "Games").put("apps", new JSONArray().put(quiz)))).toString());
		// total_match is sent as a string.
		http.on("GET", "/2/thirdparty/application/paged_list", 200, new JSONObject().put("total_match", "2")
				.put("applications", new JSONArray().put(quiz).put(news)).toString());

		ThirdPartyAppStoreActivity store = (ThirdPartyAppStoreActivity) runner.start(new Intent(runner.app, ThirdPartyAppStoreActivity.class));
		final ListView categories = (ListView) store.findViewById(R.id.apps_rv);
		// One category is served, yet the wait is for more than one adapter row, so the list shows
		// something besides the categories.
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return categories.getAdapter().getCount() > 1;
			}
		}));
		// The store request sends the device's language as its lang parameter.
		assertEquals(Locale.getDefault().getLanguage(), http.last("/2/thirdparty/application/store").param("lang"));
		// The row is built from the adapter rather than taken from the laid-out children.
		View games = categories.getAdapter().getView(0, null, categories);
		assertEquals("Games", ((TextView) games.findViewById(R.id.title_gallery_item_name)).getText().toString());
		// The category row holds one child view per app in the category.
		ViewGroup apps = (ViewGroup) games.findViewById(R.id.element);
		assertEquals(1, apps.getChildCount());
		assertEquals("Quiz", ((TextView) apps.getChildAt(0).findViewById(R.id.title_store_item_name)).getText().toString());
		// Clicking the tile's inner layout starts the detail; its Profile extra carries the app
		// id, read with getPhone().
		apps.getChildAt(0).findViewById(R.id.item_layout).performClick();
		Intent detail = org.robolectric.Shadows.shadowOf(store).getNextStartedActivity();
		assertEquals(ThirdPartyAppDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("a1", ((Profile) detail.getSerializableExtra("EXTRA_THIRD_PARTY_APP")).getPhone());

		View discover = store.findViewById(R.id.discover_apps);
		assertEquals(View.VISIBLE, discover.getVisibility());
		discover.performClick();
		Intent open = org.robolectric.Shadows.shadowOf(store).getNextStartedActivity();
		assertEquals(ThirdPartyAppDirectoryActivity.class.getName(), open.getComponent().getClassName());

		// The directory is started from the intent the discover button produced.
		ThirdPartyAppDirectoryActivity directory = (ThirdPartyAppDirectoryActivity) runner.start(open);
		final ListView list = (ListView) directory.findViewById(R.id.applicationsList);
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				// The adapter can be null until the first page arrives, hence the null check.
				return list.getAdapter() != null && list.getAdapter().getCount() == 2;
			}
		}));
		// The first page is requested as page "1", with no tags and no count parameter.
		FakeHttpServer.Request page = http.last("/2/thirdparty/application/paged_list");
		assertEquals("1", page.param("page"));
		assertNull(page.param("tags"));
		assertNull(page.param("count"));
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("News", ((TextView) second.findViewById(R.id.name_tv)).getText().toString());
		assertEquals("Headlines", ((TextView) second.findViewById(R.id.description_tv)).getText().toString());
		// Position 1 and id 1 select the second app, News, whose id is "a2".
		list.performItemClick(second, 1, 1);
		detail = org.robolectric.Shadows.shadowOf(directory).getNextStartedActivity();
		assertNotNull(detail);
		assertEquals("a2", ((Profile) detail.getSerializableExtra("EXTRA_THIRD_PARTY_APP")).getPhone());
	}
}
