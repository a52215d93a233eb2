/*
 * Checks the cleanup that runs when the app replaces an older install, under Robolectric. The
 * first test seeds legacy databases, a legacy preferences file and an old external cache folder.
 * It then opens the registration screen twice: once as a first install, where everything must
 * survive, and once after the package's last update time is moved, where only the unrelated
 * database may remain. The second test writes files into the old picture, video and sticker
 * locations. It then checks that launching the main activity moves each file into the folders that
 * MediaUtils and StickerManager report, and removes the old ones.
 */
package com.jalletec.indoona.core.analytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.jalletec.indoona.Main;
import com.jalletec.indoona.app.activity.RegistrationActivity;
import com.jalletec.indoona.core.util.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 59: an update over the old app version drops its databases, preferences and cache folder
 * when the registration screen opens (a first install keeps everything); the main screen moves
 * pictures, videos and stickers from the old folders into the app's own.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyDataCleanerTest {

	/**
	 * Name of the shared-preferences file the old version wrote; after the update path it must
	 * hold no entries at all.
	 */
	private static final String LEGACY_PREFS = "org.doubango.ngn.utils.NgnConfigurationEntry";

	@Test
	public void anUpdateOverTheOldVersionDropsItsData() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Two legacy database names, plus "kept", which the cleanup must leave alone; each is
		// closed at once so only the database files remain.
		app.openOrCreateDatabase("xmpp", Context.MODE_PRIVATE, null).close();
		app.openOrCreateDatabase("MEDIAURICACHE", Context.MODE_PRIVATE, null).close();
		app.openOrCreateDatabase("kept", Context.MODE_PRIVATE, null).close();
		app.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE).edit()
				.putInt("CURRENT_ADDRESS_BOOK_VERSION.com.jalletec.indoona.Utils.ConfigurationEntry", 3).commit();
		// A file is written inside this folder so the final check shows the folder itself is
		// removed, not just emptied.
		File oldCache = new File(app.getExternalCacheDir(), "messagingplus");
		write(new File(oldCache, "a.bin"));

		// a first install: nothing is touched
		Robolectric.buildActivity(RegistrationActivity.class).setup();
		// Idles the main looper so work the activity posts has run before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Arrays.asList(app.databaseList()).contains("xmpp"));
		assertTrue(oldCache.exists());

		// an update
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime += 1000;
		Robolectric.buildActivity(RegistrationActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// databases() drops SQLite side files, so this compares main database names only: xmpp and
		// MEDIAURICACHE are gone, kept remains.
		assertArrayEquals(new String[] { "kept" }, databases(app));
		assertTrue(app.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE).getAll().isEmpty());
		assertFalse(oldCache.exists());
	}

	@Test
	public void theMainScreenMovesOldMediaAndStickersIntoTheAppsFolders() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File oldPicture = new File(Environment.getExternalStorageDirectory(), "indoona/pictures/p1.jpg");
		File oldVideo = new File(Environment.getExternalStorageDirectory(), "indoona/video/v1.mp4");
		File oldSticker = new File(app.getCacheDir(), "stickers/s1.png");
		write(oldPicture);
		write(oldVideo);
		write(oldSticker);

		Robolectric.buildActivity(Main.class).setup();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(new File(MediaUtils.getImagesDir(false), "p1.jpg").exists());
		assertTrue(new File(MediaUtils.getVideoDir(false), "v1.mp4").exists());
		assertTrue(new File(StickerManager.STICKERS_DIRECTORY, "s1.png").exists());
		// The old folders themselves must be gone, not only the moved files.
		assertFalse(oldPicture.getParentFile().exists());
		assertFalse(oldVideo.getParentFile().exists());
		assertFalse(oldSticker.exists());
	}

	/**
	 * Skips names ending in -journal, -wal or -shm, the side files SQLite can leave next to a
	 * database, so assertions depend only on real databases; order follows databaseList().
	 */
	private static String[] databases(Context context) {
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (String name : context.databaseList())
			if (!name.endsWith("-journal") && !name.endsWith("-wal") && !name.endsWith("-shm"))
				names.add(name);
		return names.toArray(new String[0]);
	}

	/**
	 * Creates the parent folders first, then writes a single byte so the file exists and is not
	 * empty.
	 */
	private static void write(File file) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(1);
		out.close();
	}
}
