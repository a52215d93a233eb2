package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.BackgroundGalleryActivity;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.ChildActivity;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.Screens;
import com.jalletec.indoona.testing.TestAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsFragment2Test {

	@Test
	public void theWallpaperChosenInSettingsChatSettingsShowsInAChatWithoutItsOwn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		FakeHttpServer http = new FakeHttpServer();
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.storeAuthResult(TestAccount.authResult(http, null));
		http.on("GET", "/2/account/authorize", 200, "").header("Authorized", "chatappAuth realm=\"r1\",session_token=\"t1\",ttl=600");
		ChildActivity activity = Screens.start(Screens.settingsRow(3));
		assertEquals("Chat settings", activity.getTitle().toString());
		ProfileSettingsFragment2 screen = (ProfileSettingsFragment2) activity.getSupportFragmentManager()
				.findFragmentById(R.id.frame_content);

		// The third wallpaper of the gallery.
		Screens.clickPreference(screen, "select_image_from_store_resource_name");
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		BackgroundGalleryActivity gallery = Screens.start(pick.intent);
		ViewGroup thumbnails = (ViewGroup) gallery.findViewById(R.id.gallery_background);
		((ViewGroup) ((ViewGroup) thumbnails.getChildAt(2)).getChildAt(0)).getChildAt(0).performClick();
		shadowOf(gallery).clickMenuItem(R.id.done);
		assertTrue(gallery.isFinishing());
		shadowOf(activity).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("chat_wallpaper_15", prefs.getString("select_image_from_store_resource_name", null));
		assertEquals("Love", prefs.getString("select_image_from_store_name", null));
		assertEquals("Love", screen.findPreference("select_image_from_store_resource_name").getSummary().toString());

		ChatActivity chat = Screens.start(new Intent(app, ChatActivity.class)
				.putExtra(ChatActivity.EXTRA_PEER_JID, "bob@chat.test"));
		ImageView background = (ImageView) chat.findViewById(R.id.conversation_iv);
		assertEquals(R.drawable.chat_wallpaper_15, shadowOf(background.getDrawable()).getCreatedFromResId());
		http.stop();
	}
}
