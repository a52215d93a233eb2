/*
 * Tests Badge against LauncherBadgeProvider, an in-memory SQLite content provider shaped like a
 * launcher's apps table. Support is checked through the package manager and remembered in
 * BadgePreferences. A badge row is saved, read and updated without touching another app's row.
 * BadgeManagerTest installs the same provider.
 */
package com.jalletec.indoona.app.samsungbadger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BadgeTest {

	/** The launcher's badge table, kept in memory. */
	public static class LauncherBadgeProvider extends ContentProvider {
		/**
		 * The database is left package-visible so tests can add and read rows directly in SQL.
		 */
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, so each provider starts empty.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE apps (_id INTEGER PRIMARY KEY AUTOINCREMENT, package TEXT, class TEXT, badgecount INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The uri is ignored: every query, insert and update goes to the apps table.
			return db.query("apps", projection, selection, args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Returns the uri with the new row id appended, as content providers do.
			return ContentUris.withAppendedId(uri, db.insert("apps", null, values));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update("apps", values, selection, args);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	@Test
	public void supportIsLookedUpOnceAndRemembered() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// an earlier test's app may have made the preferences on its own context
		Field instance = BadgePreferences.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		assertFalse(Badge.isBadgingSupported(context));

		ProviderInfo info = new ProviderInfo();
		info.authority = "com.sec.badge";
		info.name = LauncherBadgeProvider.class.getName();
		info.packageName = "com.sec.android.provider.badge";
		shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
		// This is still false although the provider is now registered, because the earlier answer
		// was remembered.
		assertFalse(Badge.isBadgingSupported(context));

		// Clearing the preferences forgets that answer, so the next check finds the provider.
		BadgePreferences.getInstance(context).prefs.edit().clear().commit();
		assertTrue(Badge.isBadgingSupported(context));
	}

	@Test
	public void theAppsBadgeIsSavedReadAndUpdated() {
		Context context = RuntimeEnvironment.getApplication();
		LauncherBadgeProvider provider = Robolectric.setupContentProvider(LauncherBadgeProvider.class, "com.sec.badge");
		provider.db.execSQL("INSERT INTO apps (package, class, badgecount) VALUES ('other.app', 'other.app.Main', 9)");
		// Only another app's row exists, so no badge is found for this package.
		assertNull(Badge.getBadge(context));

		Badge badge = new Badge();
		badge.packageName = context.getPackageName();
		badge.className = "com.jalletec.indoona.Main";
		badge.badgeCount = 2;
		badge.save(context);

		Badge stored = Badge.getBadge(context);
		assertEquals(2, stored.badgeCount);
		assertEquals("com.jalletec.indoona.Main", stored.className);

		// 2 + 3 gives 5 while other.app keeps 9, so update changes this app's row alone.
		stored.badgeCount += 3;
		stored.update(context);
		assertEquals(5, Badge.getBadge(context).badgeCount);
		Cursor other = provider.db.rawQuery("SELECT badgecount FROM apps WHERE package = 'other.app'", null);
		other.moveToFirst();
		assertEquals(9, other.getInt(0));
		other.close();
	}
}
