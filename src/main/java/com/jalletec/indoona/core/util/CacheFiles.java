/*
 * Maps a user id and a transfer's local path to a file inside a per-user folder under the app
 * files directory, and checks whether that file exists.
 */
package com.jalletec.indoona.core.util;

import android.text.TextUtils;

import com.jalletec.indoona.core.message.Message2.TransferInfo;

import java.io.File;

public class CacheFiles {
    /**
     * Built once at class load; "%s" takes the id, so "alice" gives "<filesDir>/alice/".
     */
    public static final String CACHE_DIR_FORMAT = MediaUtils.getFilesDir() + "/%s/";

    public static boolean isCached(String debugMsg, TransferInfo ti) {
        File f = getCacheFile(debugMsg, ti);
        return f != null ? f.exists() : false;
    }

    public static File getCacheFile(String jid, TransferInfo ti) {
        File file = null;

        // A null transfer or empty id yields null, which isCached reports as false.
        if (ti != null && !TextUtils.isEmpty(jid)) {
            File dir = new File(String.format(CACHE_DIR_FORMAT, jid));
            file = new File(dir, ti.localPath);
        }

        return file;
    }

    public static String getCacheDir(String host) {
        return !TextUtils.isEmpty(host) ? String.format(CACHE_DIR_FORMAT, host) : null;
    }
}
