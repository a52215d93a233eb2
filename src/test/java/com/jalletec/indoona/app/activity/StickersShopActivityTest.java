/*
 * Runs the sticker shop against a FakeHttpServer that serves a three-family catalog and one zip
 * per family. setUp adds a stickers URL to the stored account configuration and creates
 * QueueManagementService. It then waits until family f2 reports isHidden() and its sticker file
 * exists, and only then opens StickersShopActivity. The first test gets the free family f1, swaps
 * the two rows in the Mine tab and reads the stored order back, then uninstalls f1 and waits for
 * its file to go. The second answers a purchase of the priced f3 with 402 and checks that nothing
 * of f3 was fetched or stored.
 */
package com.jalletec.indoona.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.dialog.ConditionAlertDialog;
import com.jalletec.indoona.app.dialog.StickerFamilyDialog;
import com.jalletec.indoona.app.fragment.StickerShopListFragment;
import com.jalletec.indoona.core.analytics.StickerManager;
import com.jalletec.indoona.core.model.Conversation;
import com.jalletec.indoona.core.operation.StorageManager;
import com.jalletec.indoona.core.service.QueueManagementService;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.Operations;
import com.jalletec.indoona.testing.TestAccount;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 32, the sticker shop: the catalog comes from REST upload when the queues start (a default
 * family is installed on its own), the shop lists the families, a free one is got, the owned ones
 * are reordered and one is uninstalled. Payment is the server's: a paid family it answers unpaid
 * is not installed.
 */
@RunWith(RobolectricTestRunner.class)
public class StickersShopActivityTest {

	private FakeHttpServer http;
	private ServiceController<QueueManagementService> queues;
	private StickersShopActivity shop;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.storeCredentials();
		JSONObject account = TestAccount.authResult(http, null);
		// The stickers URL and modified_at 100 go into the account's xmessaging configuration, and
		// the catalog below reports the same modified_at.
		account.getJSONObject("configuration").getJSONObject("xmessaging")
				.put("stickers", new JSONObject().put("url", http.url() + "/st").put("modified_at", 100));
		TestAccount.storeAuthResult(account);
		// f2 is the only family marked default and f3 the only one with a price (199). All have
		// purchased 0, so none is bought yet.
		JSONObject stickers = new JSONObject().put("f1", family("Cats", false, 0, 0)).put("f2", family("Dogs", true, 0, 0))
				.put("f3", family("Owls", false, 199, 0));
		http.on("GET", "/2/xmessaging/stickers/catalog", 200, new JSONObject().put("modified_at", 100)
				.put("storage", http.url() + "/st").put("stickers", stickers).toString());
		// Each archive holds the single file its family's ids list names, so that file existing on
		// disk shows the archive was fetched.
		http.on("GET", "/st/f1.zip", 200, zip("f1a.png"));
		http.on("GET", "/st/f2.zip", 200, zip("f2a.png"));
		http.on("GET", "/st/f3.zip", 200, zip("f3a.png"));
		// The wait below polls for the catalog's effects after the service is created.
		queues = Robolectric.buildService(QueueManagementService.class).create();
		// the default family is installed with the catalog
		Operations.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Conversation dogs = StickerManager.getInstance().getFamily("f2");
				return dogs != null && dogs.isHidden();
			}
		});
		// The default family's file exists without any purchase request.
		assertTrue(sticker("f2a.png").exists());
		shop = Robolectric.buildActivity(StickersShopActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		queues.destroy();
		http.stop();
	}

	@Test
	public void aFreeFamilyIsGotReorderedAndUninstalled() throws Exception {
		// "All" lists the free families, not the paid one
		final ListView all = list(1);
		Operations.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return titles(all).equals("[Cats, Dogs]");
			}
		});
		TextView get = (TextView) row(all, 0).findViewById(R.id.buy_tv);
		assertEquals("Free", get.getText().toString());
		// Registered just before the click, the purchase answer echoes f1 with purchased 1234,
		// which is non-zero.
		http.on("POST", "/2/xmessaging/stickers/purchase", 200, family("Cats", false, 0, 1234).toString());
		get.performClick();
		// Operations.request returns the request recorded for the path; the family goes out as
		// family_id.
		assertEquals("f1", Operations.request(http, "/2/xmessaging/stickers/purchase").param("family_id"));
		Operations.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return StickerManager.getInstance().getFamily("f1").isHidden() && sticker("f1a.png").exists();
			}
		});

		// "Mine" lists both; in edit mode they are reordered, and the order is stored
		final ListView mine = list(2);
		// Before any reordering, Mine lists Dogs ahead of Cats.
		Operations.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return titles(mine).equals("[Dogs, Cats]");
			}
		});
		shadowOf(shop).clickMenuItem(R.id.action_edit);
		shadowOf(Looper.getMainLooper()).idle();
		// The swap goes through the adapter that drag and drop uses, with no touch gesture. The
		// stored list must then read f1, f2, matching the new row order Cats, Dogs.
		swappable(mine).swapItems(0, 1);
		// Reads the stored ordering by its key, and Operations.run must report true.
		StorageManager.SerializableReadOperation ordering = new StorageManager.SerializableReadOperation(505, "sticker_mine_ordering_list");
		assertTrue(Operations.run(StorageManager.getOrCreate(), ordering));
		assertEquals(Arrays.asList("f1", "f2"), ordering.getResult());

		// uninstalling: confirmed, sent, and the sticker files deleted
		http.on("POST", "/2/xmessaging/stickers/uninstall", 200, family("Cats", false, 0, 1234).put("uninstalled", true).toString());
		// After the swap Dogs is row 1 and shows no discard button, while row 0, Cats, is the one
		// clicked.
		assertEquals(View.GONE, row(mine, 1).findViewById(R.id.discard_iv).getVisibility());
		row(mine, 0).findViewById(R.id.discard_iv).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The confirmation is found by its canonical class name as tag, and its positive button
		// sends the uninstall.
		ConditionAlertDialog confirm = (ConditionAlertDialog) shop.getSupportFragmentManager().findFragmentByTag(ConditionAlertDialog.class.getCanonicalName());
		((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("f1", Operations.request(http, "/2/xmessaging/stickers/uninstall").param("family_id"));
		Operations.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for both the file deletion and the list update, after which Dogs remains
				// alone.
				return !sticker("f1a.png").exists() && titles(mine).equals("[Dogs]");
			}
		});
	}

	@Test
	public void aPaidFamilyIsNotInstalledWhenTheServerAnswersUnpaid() throws Exception {
		// A 402 status with an empty body answers the purchase of f3.
		http.on("POST", "/2/xmessaging/stickers/purchase", 402, "");
		final StickerFamilyDialog dialog = new StickerFamilyDialog();
		// The dialog is built from f3 as StickerManager holds it after the catalog load.
		dialog.setArguments(StickerFamilyDialog.newInstance(StickerManager.getInstance().getFamily("f3")));
		dialog.show(shop.getSupportFragmentManager(), "family");
		shadowOf(Looper.getMainLooper()).idle();
		TextView buy = (TextView) dialog.getDialog().findViewById(R.id.buy_tv);
		// The price 199 shows as € 1.99, so the catalog price is in hundredths.
		assertEquals("€ 1.99", buy.getText().toString());
		buy.performClick();
		assertEquals("f3", Operations.request(http, "/2/xmessaging/stickers/purchase").param("family_id"));
		Operations.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until a dialog other than the buy dialog is the latest one and is showing.
				return ShadowDialog.getLatestDialog() != dialog.getDialog() && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		assertFalse(StickerManager.getInstance().getFamily("f3").isHidden());
		// No request was ever made for f3's archive.
		assertNull(http.last("/st/f3.zip"));
		assertFalse(sticker("f3a.png").exists());
	}

	/** A catalog entry; purchased 0 means not bought. */
	private static JSONObject family(String name, boolean byDefault, int price, long purchased) throws Exception {
		// Ids follow the test's names: Cats is f1, Dogs is f2, any other name is f3. The id
		// prefixes every image name and the archive, so Cats gives f1a.png and f1.zip.
		String id = "f" + (name.equals("Cats") ? 1 : name.equals("Dogs") ? 2 : 3);
		return new JSONObject().put("name", name).put("description", name + " stickers").put("copy", "(c)")
				.put("enabled", true).put("default", byDefault).put("featured", false).put("new", false)
				.put("price", price).put("created_at", 10).put("modified_at", 20).put("purchased", purchased)
				.put("tabimage", id + "t.png").put("cover", id + "c.png").put("display", id + "d.png")
				.put("archive", id + ".zip").put("ids", new JSONArray().put(id + "a.png"));
	}

	/**
	 * Writes one entry of three bytes into an in-memory zip. Closing the stream finishes the
	 * archive before its bytes are read.
	 */
	private static byte[] zip(String file) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry(file));
		zip.write(new byte[] { 1, 2, 3 });
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}

	private static File sticker(String name) {
		// The path is the directory string and the file name joined by plain concatenation.
		return new File(StickerManager.STICKERS_DIRECTORY + name);
	}

	/** The list of a shop tab: 0 top, 1 all, 2 mine. */
	private ListView list(int tab) {
		// Selecting the tab and idling the looper comes before the page's cached fragment is read.
		ViewPager pager = (ViewPager) shop.findViewById(R.id.pager);
		pager.setCurrentItem(tab);
		shadowOf(Looper.getMainLooper()).idle();
		StickerShopListFragment page = (StickerShopListFragment) shop.pagerAdapter.getCachedFragment(tab);
		return (ListView) page.getView().findViewById(R.id.listView);
	}

	private static View row(ListView list, int position) {
		// Header views come first in the adapter, so the position is shifted past them.
		int at = position + list.getHeaderViewsCount();
		return list.getAdapter().getView(at, null, list);
	}

	private static String titles(ListView list) {
		StringBuilder titles = new StringBuilder();
		// Starts past the headers and reads each item's title. The result is bracketed and
		// comma-separated, such as "[Dogs, Cats]".
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
			titles.append(titles.length() > 0 ? ", " : "").append(((Conversation) list.getAdapter().getItem(i)).getTitle());
		return "[" + titles + "]";
	}

	/** The page's own adapter, which the list's drag and drop swaps rows through. */
	private static com.nhaarman.listviewanimations.util.Swappable swappable(ListView list) throws Exception {
		// The fragment's adapter field is private, so it is read by reflection.
		Field adapter = StickerShopListFragment.class.getDeclaredField("adapter");
		adapter.setAccessible(true);
		// Searches the activity's fragments for the page whose view holds this very list instance,
		// and throws if none does.
		for (android.support.v4.app.Fragment page : ((StickersShopActivity) list.getContext()).getSupportFragmentManager().getFragments())
			if (page instanceof StickerShopListFragment && page.getView() != null && page.getView().findViewById(R.id.listView) == list)
				return (com.nhaarman.listviewanimations.util.Swappable) adapter.get(page);
		throw new AssertionError("no page of the list");
	}
}
