/*
 * Answers every provider call by logging the method name and URI under the INDOONA3 tag and
 * returning nothing: query, getType and insert give null, delete and update report 0 rows
 * affected.
 */
package com.jalletec.indoona.core.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.jalletec.indoona.core.util.Logger;

/**
 * Placeholder content provider that only logs incoming calls.
 *
 */
public class IndoonaContentProvider extends ContentProvider {

    /**
     * Returning false reports to the platform that the provider did not load successfully.
     */
    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Returning null rather than an empty Cursor means callers must check for null before
        // reading.
        Logger.log("INDOONA3", "INDOONA3 provider query "+uri);
        return null;
    }

    @Override
    public String getType(Uri uri) {
        Logger.log("INDOONA3", "INDOONA3 provider getType "+uri);
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Logger.log("INDOONA3", "INDOONA3 provider insert "+uri);
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Logger.log("INDOONA3", "INDOONA3 provider delete "+uri);
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Logger.log("INDOONA3", "INDOONA3 provider update "+uri);
        return 0;
    }
}
