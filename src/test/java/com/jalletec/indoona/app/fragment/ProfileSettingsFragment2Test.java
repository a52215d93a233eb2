/*
 * Picks the third gallery wallpaper in the chat settings screen, reached through
 * Screens.settingsRow(3). It checks that the choice is stored under its resource name and label,
 * shown as the preference summary, and used as the background of a chat with bob, which has no
 * wallpaper of its own.
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.ChildActivity;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.Screens;
import com.jalletec.indoona.testing.TestAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsFragment2Test {

	@Test
	public void theWallpaperChosenInSettingsChatSettingsShowsInAChatWithoutItsOwn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		FakeHttpServer http = new FakeHttpServer();
		// The main config and auth result are stored directly against the fake HTTP server, with
		// no XMPP server involved.
		TestAccount.storeMainConfig(TestAccount.mainConfig(http));
		TestAccount.storeAuthResult(TestAccount.authResult(http, null));
		ChildActivity activity = Screens.start(Screens.settingsRow(3));
		assertEquals("Chat settings", activity.getTitle().toString());
		ProfileSettingsFragment2 screen = (ProfileSettingsFragment2) activity.getSupportFragmentManager()
				.findFragmentById(R.id.frame_content);

		// The third wallpaper of the gallery.
		Screens.clickPreference(screen, "select_image_from_store_resource_name");
		// Index 2 is the third wallpaper, which must map to resource chat_wallpaper_15 with the
		// label Love.
		Screens.pickWallpaper(activity, 2);
		assertEquals("chat_wallpaper_15", prefs.getString("select_image_from_store_resource_name", null));
		assertEquals("Love", prefs.getString("select_image_from_store_name", null));
		assertEquals("Love", screen.findPreference("select_image_from_store_resource_name").getSummary().toString());

		ChatActivity chat = Screens.start(new Intent(app, ChatActivity.class)
				.putExtra(ChatActivity.EXTRA_PEER_JID, "bob@chat.test"));
		ImageView background = (ImageView) chat.findViewById(R.id.conversation_iv);
		// The shadow reports which drawable resource the background's drawable was created from.
		assertEquals(R.drawable.chat_wallpaper_15, shadowOf(background.getDrawable()).getCreatedFromResId());
		http.stop();
	}
}
