package com.jalletec.indoona.core.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.jalletec.indoona.app.Indoona;

public class ResourceUtils {
    /**
     * Build a valid android resource uri from the resource name. IMPORTANT: do not modify the name of the resources contained in
     * {@link R.raw} or their ids.
     * 
     * @param resourceName
     *            raw resource name
     * @return the resource uri
     */
    public static Uri getResourceUri(String resourceName) {
        Context context = Indoona.getAppContext();
        // getIdentifier returns 0 when no raw resource has this name, so the uri then ends in
        // "/0". Renaming a raw resource breaks lookups by its old name.
        int id = context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());

        Logger.d("preference", "Computing resource id from preference name: " + resourceName + ", id: " + id);

        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + id);
    }

    /**
     * Check that the stringUri is a valid android resource uri (android.resource://).
     * 
     * @param stringUri
     *            the uri to test
     * @return true if the uri is an android.resource
     */
    public static boolean isAndroidResource(String stringUri) {
        // A null uri gives false. Only the scheme prefix is checked, not the "://" after it.
        return stringUri != null ? stringUri.startsWith(ContentResolver.SCHEME_ANDROID_RESOURCE) : false;
    }
}
