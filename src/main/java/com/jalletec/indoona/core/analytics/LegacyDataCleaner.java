/*
 * Detects an upgrade from an earlier app generation and deletes that generation's databases,
 * preferences and external cache directory, and separately moves old media and sticker files into
 * the current app's folders. cleanupOldData runs its checks in order: a first install skips
 * everything, and otherwise cleanup runs only when a sentinel key exists in the legacy
 * preferences. The static migration methods share moveFolder, which moves every file under a
 * source directory into a target directory and then tries to remove the source.
 */
package com.jalletec.indoona.core.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.MediaUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Wipes out legacy data from older versions of the app
 */
public class LegacyDataCleaner {


    private final String TAG = LegacyDataCleaner.class.getCanonicalName();

    private final String legacyPrefsName = "org.doubango.ngn.utils.NgnConfigurationEntry";
    private final String legacyPrefsKey = "CURRENT_ADDRESS_BOOK_VERSION.com.jalletec.indoona.Utils.ConfigurationEntry";
    private final String cacheDirName = "messagingplus";


    private Context context;


    public LegacyDataCleaner(Context context) {
        this.context = context;
    }


    public void cleanupOldData() {

        // On a fresh install no legacy data can exist, so the legacy preference lookup is skipped
        // entirely.
        boolean isFirstInstall = isFirstInstall();

        Logger.log(TAG, "Is first install: " + isFirstInstall);

        if (!isFirstInstall) {
            boolean wasIndoona2 = hasLegacyPrefs();

            Logger.log(TAG, "Was indoona2: " + wasIndoona2);

            if (wasIndoona2) {
                deleteLegacyDatabases();
                clearLegacyPreferences();
                deleteLegacyCacheFiles();
            }
        }
    }

    /**
     * Check if it's an upgrade from Indoona 2.0 by evaluating the presence
     * of a sentinel key in org.doubango.ngn.utils.NgnConfigurationEntry
     *
     * @return true if it's an upgrade of the app from Indoona 2, false otherwise
     */
    private boolean hasLegacyPrefs() {

        SharedPreferences oldPrefs = context.getSharedPreferences(legacyPrefsName, Context.MODE_PRIVATE);

        return oldPrefs.contains(legacyPrefsKey);
    }


    /**
     * Check if it's a first install
     *
     * @return true if it's a first install, false otherwise
     */
    private boolean isFirstInstall() {
        String appPackageName = context.getPackageName();

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(appPackageName, 0);

            // Equal install and update times mean the package has never been updated. If the
            // package info cannot be read, false is returned, which lets cleanupOldData go on to
            // the legacy preference check.
            return packageInfo.firstInstallTime == packageInfo.lastUpdateTime;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }


    private void deleteLegacyDatabases() {

        String[] dbList = context.databaseList();

        Logger.log(TAG, "Databases list: " + Arrays.toString(dbList));

        // Context.deleteDatabase returns false for a name that does not exist, so each legacy name
        // can be removed unconditionally; the lists before and after are only logged.
        context.deleteDatabase("MEDIAURICACHE");
        context.deleteDatabase("LOCATIONINFO");
        context.deleteDatabase("POSTCARDIMAGES");
        context.deleteDatabase("CABS");

        context.deleteDatabase("social_api");
        context.deleteDatabase("xmpp");

        dbList = context.databaseList();

        Logger.log(TAG, "Databases list after deletion: " + Arrays.toString(dbList));
    }


    private void deleteLegacyCacheFiles() {
        File cacheDir = context.getExternalCacheDir();

        // getExternalCacheDir returns null when external storage is unavailable, in which case
        // there is nothing to clean.
        if (cacheDir == null) {
            return;
        }

        Logger.log(TAG, "External cache files: " + Arrays.toString(cacheDir.list()));

        try {
            // Removes the legacy subdirectory recursively; a failure is printed and the second
            // listing still runs.
            FileUtils.deleteDirectory(new File(cacheDir, cacheDirName));
        } catch (IOException e) {
            e.printStackTrace();
        }

        cacheDir = context.getExternalCacheDir();

        Logger.log(TAG, "External cache files after deletion: " + Arrays.toString(cacheDir.list()));
    }


    private void clearLegacyPreferences() {
        // commit writes the cleared preferences synchronously before returning.
        context.getSharedPreferences(org.doubango.ngn.utils.NgnConfigurationEntry.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }



    /* ========== Migration relative code ========== */


    public static void migrateMediaFolders() {

        File centralPath = Environment.getExternalStorageDirectory();

        // Moving images in /indoona/pictures dir, to application's folder
        File picturesPath = new File(centralPath + "/indoona/pictures/");
        // The two-argument moveFolder passes true, so each moved file's old and new paths are
        // handed to MediaUtils.scanFile.
        moveFolder(picturesPath, new File(MediaUtils.getImagesDir(false)));

        // Moving videos in /indoona/video dir, to application's folder
        File videoPath = new File(centralPath + "/indoona/video/");
        moveFolder(videoPath, new File(MediaUtils.getVideoDir(false)));
    }


    public static void migrateStickers() {

        // Moving the old stickers files
        File oldStickersCacheDir = new File(Indoona.getAppContext().getCacheDir().getPath() + "/stickers/");
        // The sticker move skips scanning; the broadcast afterwards tells listeners the sticker
        // catalog changed.
        moveFolder(oldStickersCacheDir, new File(StickerManager.STICKERS_DIRECTORY), false);

        StickerManager.sendBroadcast(StickerManager.ACTION_CATALOG_UPDATED, null);
    }


    private static void moveFolder(File dir, File folder) {
        moveFolder(dir, folder, true);
    }


    /**
     * Does nothing unless the source exists and a target is given. The accept-all filters make
     * listFiles walk every subdirectory and return only files, which are all moved flat into the
     * target, creating it if needed. A file whose name already exists in the target throws, is
     * printed and left behind, and the loop continues with the next file.
     */
    private static void moveFolder(File dir, File folder, boolean notifyGallery) {
        if ((dir != null) && dir.exists() && (folder != null)) {

            IOFileFilter filter = new IOFileFilter() {
                @Override
                public boolean accept(File file, String s) {
                    return true;
                }
                @Override
                public boolean accept(File file) {
                    return true;
                }
            };

            // The full listing is built before any file is moved, so the moves do not disturb the
            // iteration.
            List<File> subfiles = Arrays.asList(FileUtils.listFiles(dir, filter, filter).toArray(new File[0]));

            for (File f : subfiles) {
                try {
                    String filename = f.getName();
                    FileUtils.moveToDirectory(f, folder, true);

                    if(notifyGallery) {
                        MediaUtils.scanFile(f.getPath());
                        MediaUtils.scanFile(new File(folder.getPath(), filename).getPath());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // File.delete removes only an empty directory, so a source that still holds
            // subdirectories or files that failed to move stays in place.
            dir.delete();
        }
    }

}
