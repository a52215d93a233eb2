package com.jalletec.indoona.app.samsungbadger;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * One row of the launcher's badge content provider: the count shown on the icon of an app's
 * launcher class.
 */
public class Badge {

    private static final String AUTHORITY = "com.sec.badge";
    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/apps");

    private long id = -1;
    public String packageName;
    public String className;
    public int badgeCount;

    /**
     * The answer is kept in BadgePreferences, so the provider is looked up only once per install.
     */
    public static boolean isBadgingSupported(Context context) {
        BadgePreferences prefs = BadgePreferences.getInstance(context);
        int supported = prefs.getBadgingSupported();
        if (supported == -1) {
            boolean found = context.getPackageManager().resolveContentProvider(AUTHORITY, 0) != null;
            prefs.setBadgingSupported(found);
            return found;
        }
        return supported == 1;
    }

    /**
     * The stored badge of this app, or null when the provider holds none.
     */
    public static Badge getBadge(Context context) {
        Cursor cursor = context.getContentResolver().query(CONTENT_URI,
                new String[]{"_id", "package", "class", "badgecount"}, "package=?",
                new String[]{context.getPackageName()}, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Badge badge = new Badge();
            badge.id = cursor.getLong(0);
            badge.packageName = cursor.getString(1);
            badge.className = cursor.getString(2);
            badge.badgeCount = cursor.getInt(3);
            return badge;
        } finally {
            cursor.close();
        }
    }

    public void save(Context context) {
        Uri row = context.getContentResolver().insert(CONTENT_URI, toValues());
        if (row != null) {
            id = ContentUris.parseId(row);
        }
    }

    public void update(Context context) {
        context.getContentResolver().update(CONTENT_URI, toValues(), "_id=?", new String[]{String.valueOf(id)});
    }

    private ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("package", packageName);
        values.put("class", className);
        values.put("badgecount", badgeCount);
        return values;
    }
}
