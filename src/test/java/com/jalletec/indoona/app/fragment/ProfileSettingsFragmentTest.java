/*
 * Runs the account settings screen inside ChildActivity against a fake HTTP server. setUp stores a
 * main config and credentials, and builds an auth result whose avatar URL, privacy settings and
 * fares URL all point at that server. It stores that result, serves it for myself, and starts the
 * queue service by hand; tearDown destroys the service and stops the server. open builds and
 * resumes the activity and keeps its controller, so a test can later take the activity down. The
 * helpers tap, chooseAvatarAction and editName drive the preference list and dialogs, idling the
 * main looper after each action so posted work runs before the next assertion.
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.AvatarImageActivity;
import com.jalletec.indoona.app.activity.ChildActivity;
import com.jalletec.indoona.app.dialog.EditTextDialog;
import com.jalletec.indoona.app.dialog.SelectorDialog;
import com.jalletec.indoona.core.operation.GraphicQueue;
import com.jalletec.indoona.core.service.QueueManagementService;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.Operations;
import com.jalletec.indoona.testing.TestAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account settings screen (ProfileSettingsFragment in ChildActivity, as the settings tab opens
 * it) against REST core and REST upload on 127.0.0.1: jobs 40 (profile and avatar), 41 (privacy)
 * and 42 (credit, rates and recharge).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsFragmentTest {

	private FakeHttpServer http;
	/**
	 * The auth result edited in setUp before it is stored and served; the privacy values set there
	 * are what the privacy test expects to see sent.
	 */
	private JSONObject account;
	private ServiceController<QueueManagementService> queues;
	private ChildActivity activity;
	/**
	 * Kept so a test can walk the activity through pause, stop and destroy.
	 */
	private ActivityController<ChildActivity> controller;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.storeCredentials();
		account = TestAccount.authResult(http, null);
		account.getJSONObject("user").getJSONObject("profile").put("avatar_url", http.url() + "/a.png");
		// push_text_privacy is stored as the string true; the privacy test expects it sent as 1
		// and the notifications switch shown unchecked.
		account.getJSONObject("private").put("settings", new JSONObject().put("avatar_privacy", "contacts").put("push_text_privacy", "true"));
		account.getJSONObject("configuration").put("indoona_fares", http.url() + "/fares");
		TestAccount.storeAuthResult(account);
		http.on("GET", "/2/account/myself", 200, account.toString());
		queues = Robolectric.buildService(QueueManagementService.class).create();
	}

	@After
	public void tearDown() {
		queues.destroy();
		http.stop();
	}

	@Test
	public void theNameAndTheAvatarAreChanged() throws Exception {
		http.on("POST", "/2/account/update_profile", 200, new JSONObject().put("id", "u1").toString());
		http.on("POST", "/2/avatar/clear", 200, "{}");
		open();
		Operations.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Ann is the name in the stored auth result.
				return "Ann".equals(text(R.id.name_value_tv));
			}
		});

		// the name dialog: Cancel and an empty name change nothing, OK sends the new name with the
		// surname
		editName("Bea", DialogInterface.BUTTON_NEGATIVE);
		editName("", DialogInterface.BUTTON_POSITIVE);
		editName("Anna", DialogInterface.BUTTON_POSITIVE);
		FakeHttpServer.Request update = Operations.request(http, "/2/account/update_profile");
		assertEquals("Anna", update.param("name"));
		// The surname Lee from the stored profile is sent unchanged alongside the new name.
		assertEquals("Lee", update.param("surname"));
		assertEquals(1, http.count("/2/account/update_profile"));
		Operations.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Anna".equals(text(R.id.name_value_tv));
			}
		});

		// a photo from the camera is cropped in AvatarImageActivity and uploaded as "media"
		final String[] announced = new String[1];
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				announced[0] = intent.getStringExtra("EXTRA_AVATAR_URL");
			}
		}, new IntentFilter("PROFILE_AVATAR_CHANGED"));
		http.on("POST", "/upload/2/avatar/upload", 200, new JSONObject().put("avatar_url", http.url() + "/b.png").toString());
		// Entry 1 is the camera; its result carries the photo's file URI, and idling lets the
		// screen start the crop.
		chooseAvatarAction(1);
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		File photo = photo("photo.jpg");
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		shadowOf(Looper.getMainLooper()).idle();
		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(AvatarImageActivity.class.getName(), crop.getComponent().getClassName());
		final AvatarImageActivity cropper = Robolectric.buildActivity(AvatarImageActivity.class, crop).setup().get();
		cropper.findViewById(R.id.done_button).performClick();
		FakeHttpServer.Request upload = Operations.request(http, "/upload/2/avatar/upload");
		assertTrue(upload.header("Content-Type").startsWith("multipart/form-data"));
		// The upload is a multipart part named media with filename avatar.png and a PNG type, even
		// though the camera supplied a JPEG.
		assertTrue(upload.body.contains("name=\"media\"; filename=\"avatar.png\"\r\nContent-Type: image/png"));
		Operations.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cropper.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		// The crop result is handed over by hand, after which the new URL from the upload answer
		// must be broadcast.
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(http.url() + "/b.png", announced[0]);

		// removing the avatar
		chooseAvatarAction(2);
		Operations.request(http, "/2/avatar/clear");
		Operations.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "".equals(announced[0]);
			}
		});
	}

	@Test
	public void aGalleryImageDecodedAfterTheScreenIsLeftIsDropped() throws Exception {
		open();
		chooseAvatarAction(0);
		Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
		File photo = photo("gallery.jpg");
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().putExtra("EXTRA_IMAGE_URI_LIST", new Uri[] { Uri.fromFile(photo) }));

		// the screen is left while the picked image is decoded on the graphic queue; the same
		// decode queued after it lands on the main looper after the screen's callback
		controller.pause().stop().destroy();
		assertTrue(Operations.run(GraphicQueue.trimCompleted(), new GraphicQueue.ScreenSizedImageTask(Uri.fromFile(photo).toString())));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void thePrivacySettingsAreSent() throws Exception {
		http.on("POST", "/2/account/update_settings", 200, "{}");
		open();
		ListPreference privacy = (ListPreference) fragment().findPreference("listPrefAvatar");
		assertEquals("contacts", privacy.getValue());

		tap("listPrefAvatar");
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		FakeHttpServer.Request update = Operations.request(http, "/2/account/update_settings");
		assertEquals("nobody", update.param("avatar_privacy"));
		assertEquals("nobody", update.param("description_privacy"));
		// the push text setting is sent as stored
		assertEquals("1", update.param("push_text_privacy"));

		// the notifications screen: the stored push text privacy unchecks "show message text";
		// checking it sends 0 with the avatar privacy of the profile
		open(NotificationSoundsFragment.class);
		final SwitchPreference showText = (SwitchPreference) fragment().findPreference("pref_enable_notifiche");
		Operations.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !showText.isChecked();
			}
		});
		tap("pref_enable_notifiche");
		Operations.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "0".equals(http.last("/2/account/update_settings").param("push_text_privacy"));
			}
		});
		// The avatar privacy sent alongside is the profile's value, contacts, not the nobody sent
		// earlier, since myself still serves the unchanged account.
		assertEquals("contacts", http.last("/2/account/update_settings").param("avatar_privacy"));
	}

	@Test
	public void theCreditIsShownAndTheRatesAndRechargePagesOpen() throws Exception {
		// Credit answer with balance 5.5 and 150 free seconds out of 600; 150 seconds hold 2 whole
		// minutes, the summary the wait below expects.
		http.on("GET", "/2/voip/credit/info", 200, new JSONObject().put("balance", "5.5").put("free_seconds", "150")
				.put("currency_code", "840").put("renew_timestamp", "1700000000").put("max_free_seconds", 600).toString());
		http.on("GET", "/2/voip/credit/webshop", 200, new JSONObject().put("recharge_url", http.url() + "/shop").toString());
		open();
		Operations.request(http, "/2/voip/credit/info");
		final QueueAwareFragment fragment = fragment();
		Operations.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Preference minutes = fragment.findPreference("minutes");
				return minutes != null && "2".equals(String.valueOf(minutes.getSummary()));
			}
		});
		// The credit summary is the balance followed by a dollar sign.
		assertEquals("5.5 $", fragment.findPreference("credit").getSummary());
		assertNotNull(fragment.findPreference("minutes_time_next").getSummary());

		// Rates must open a WebViewFragment in ChildActivity on the fares URL set in setUp.
		tap("rates");
		Intent rates = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewFragment.class.getCanonicalName(), rates.getStringExtra(ChildActivity.EXTRA_CONTENT_FRAGMENT));
		assertEquals(http.url() + "/fares", rates.getStringExtra("EXTRA_URL"));

		// Recharge first fetches the shop URL from webshop, so the started activity is awaited
		// after that request.
		tap("charge");
		Operations.request(http, "/2/voip/credit/webshop");
		Operations.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		assertEquals(http.url() + "/shop", shadowOf(activity).getNextStartedActivity().getStringExtra("EXTRA_URL"));
	}

	private QueueAwareFragment fragment() {
		return (QueueAwareFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
	}

	/** Taps the preference row with this key, as the settings list does. */
	private void tap(String key) {
		// Clicks, by adapter position, every row whose Preference key matches; a key missing from
		// the list clicks nothing.
		ListView list = fragment().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				list.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the avatar and picks an entry: 0 gallery, 1 camera, 2 remove, 3 show. */
	private void chooseAvatarAction(int position) {
		activity.findViewById(R.id.avatar_view_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog fragment is looked up by its class's canonical name as tag.
		SelectorDialog dialog = (SelectorDialog) activity.getSupportFragmentManager().findFragmentByTag(SelectorDialog.class.getCanonicalName());
		((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void editName(String name, int button) {
		// Opens the name dialog from the name row, types name into its edit_text, presses button,
		// then idles.
		activity.findViewById(R.id.name_ll).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		EditTextDialog dialog = (EditTextDialog) activity.getSupportFragmentManager().findFragmentByTag(EditTextDialog.class.getCanonicalName());
		AlertDialog alert = (AlertDialog) dialog.getDialog();
		((EditText) alert.findViewById(R.id.edit_text)).setText(name);
		alert.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void open() throws Exception {
		open(ProfileSettingsFragment.class);
	}

	/** Opens the screen as the settings tab does, in ChildActivity. */
	/** A 400 x 300 JPEG in the cache folder, as a camera or the gallery gives. */
	private File photo(String name) throws Exception {
		// Written to the current activity's cache folder, so open must have run first.
		File photo = new File(activity.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return photo;
	}

	private void open(Class<? extends QueueAwareFragment> screen) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChildActivity.class)
				.putExtra(ChildActivity.EXTRA_CONTENT_FRAGMENT, screen.getCanonicalName());
		// setup() creates, starts and resumes the activity; the idle that follows runs the
		// screen's posted work.
		controller = Robolectric.buildActivity(ChildActivity.class, intent).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		View view = activity.findViewById(id);
		// Returns null when the view is not in the layout, so waits can poll before the screen has
		// built it.
		return view == null ? null : ((TextView) view).getText().toString();
	}
}
