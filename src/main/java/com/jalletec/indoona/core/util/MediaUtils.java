package com.jalletec.indoona.core.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;

import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.media_recorder.ImageOrientationHelper;
import com.jalletec.indoona.core.operation.GraphicQueue;
import com.jalletec.indoona.core.operation.OperationQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MediaUtils {

    /**
     * Name of the app-private file that hands a picked or shot avatar picture to the editor.
     */
    private static final String MEDIA_PREF_KEY = "myImage";

    /* ========== Folders ========== */

    /**
     * The app's folder on external storage (internal storage when there is none), without a
     * trailing separator.
     */
    public static String getFilesDir() {
        Context context = Indoona.getAppContext();
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getPath();
    }

    public static String getImagesDir() {
        return getImagesDir(true);
    }

    /**
     * With create false the folder is only named, not made.
     */
    public static String getImagesDir(boolean create) {
        return getDir(getFilesDir() + "/pictures/", create);
    }

    public static String getVideoDir() {
        return getVideoDir(true);
    }

    public static String getVideoDir(boolean create) {
        return getDir(getFilesDir() + "/video/", create);
    }

    public static String getAudioDir() {
        return getDir(getFilesDir() + "/audio/", true);
    }

    public static String getPreviewsCacheDir() {
        return getDir(Indoona.getAppContext().getCacheDir().getPath() + "/previews/", true);
    }

    private static String getDir(String path, boolean create) {
        if (create) {
            new File(path).mkdirs();
        }
        return path;
    }

    public static File createSoundTempFile() throws IOException {
        return File.createTempFile("voice", ".mp3", Indoona.getAppContext().getCacheDir());
    }

    public static String getMediaPrefKey() {
        return MEDIA_PREF_KEY;
    }

    /* ========== File names ========== */

    /**
     * The last segment of the uri's path, e.g. "file:///sdcard/a/clip.mov" gives "clip.mov".
     */
    public static String getFileName(Uri uri) {
        return uri.getLastPathSegment();
    }

    public static String getFileNameAsJpeg(Uri uri) {
        return stripExtension(getFileName(uri)) + ".jpg";
    }

    public static String getFileNameAsMp4(Uri uri) {
        return stripExtension(getFileName(uri)) + ".mp4";
    }

    public static String getFileNameAsMp3(Uri uri) {
        return stripExtension(getFileName(uri)) + ".mp3";
    }

    /**
     * The preview image of a media file, e.g. "clip.mp4" gives "clip_preview.jpg".
     */
    public static String getPreviewFileName(String fileName) {
        return stripExtension(fileName) + "_preview.jpg";
    }

    // "a.b.mov" gives "a.b"; a name without a dot, or with a dot only in front, stays as it is
    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /* ========== Uris, paths and types ========== */

    /**
     * A file uri for the path, or null when no file is there.
     */
    public static Uri getUriForImagePath(Context context, String path) {
        File file = path != null ? new File(path) : null;
        return file != null && file.isFile() ? Uri.fromFile(file) : null;
    }

    /**
     * The local path of a file uri, or of a content uri that the media store knows; else null.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try {
                Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },
                        null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(0);
                    }
                    cursor.close();
                }
            } catch (RuntimeException e) {
                Logger.warn("media", "No path for " + uri + ": " + e);
            }
        }
        return path;
    }

    /**
     * The type a content provider gives, else the one of the file extension; null when unknown.
     */
    public static String getMimeType(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return context.getContentResolver().getType(uri);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    /**
     * The message media type of a mime type: "picture", "movie" or "sound"; null for any other.
     */
    public static String getMediaTypeName(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        if (mimeType.startsWith("image/")) {
            return "picture";
        }
        if (mimeType.startsWith("video/")) {
            return "movie";
        }
        if (mimeType.startsWith("audio/")) {
            return "sound";
        }
        return null;
    }

    /* ========== Bitmaps ========== */

    public static int dpToPx(int dp, Resources resources) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    /**
     * The drawable drawn at its own size, or null when it has none.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Shrinks the bitmap so that its longer side is at most maxSide, keeping its proportions; a
     * bitmap that already fits comes back as it is.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSide) {
        return scaleToFit(bitmap, maxSide, maxSide);
    }

    /**
     * Shrinks the bitmap into maxWidth x maxHeight keeping its proportions, e.g. 4000x3000 into
     * 1024x1024 gives 1024x768. A bitmap that fits, or a limit of 0 or less, leaves it as it is.
     */
    static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        if (maxWidth <= 0 || maxHeight <= 0 || scale >= 1) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    /**
     * Decodes the image skipping pixels by the largest power of two that keeps it at least
     * reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmap(Uri uri, int reqWidth, int reqHeight) throws IOException {
        ContentResolver resolver = Indoona.getAppContext().getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();

        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        in = resolver.openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }

    /**
     * E.g. 4000x3000 for 1000x700 gives 4 (1000x750); 1 when the image is smaller or a size is 0.
     */
    static int calculateSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        while (reqWidth > 0 && reqHeight > 0
                && width / (sampleSize * 2) >= reqWidth && height / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * For a file uri: the picture turned upright, shrunk into maxWidth x maxHeight and written as
     * JPEG at the given quality into the cache folder. Returns the new file's uri; null for any
     * other uri or when the picture can't be read or written.
     */
    public static Uri resizeImageToFile(Uri uri, int maxWidth, int maxHeight, int quality) {
        if (uri == null || !ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return null;
        }
        try {
            Bitmap bitmap = decodeSampledBitmap(uri, maxWidth, maxHeight);
            if (bitmap == null) {
                return null;
            }
            bitmap = ImageOrientationHelper.rotateBitmapByPath(uri.getPath(), bitmap);
            bitmap = scaleToFit(bitmap, maxWidth, maxHeight);
            return saveBitmap(bitmap, Indoona.getAppContext().getCacheDir().getPath(), getFileNameAsJpeg(uri),
                    Bitmap.CompressFormat.JPEG, quality);
        } catch (IOException e) {
            Logger.warn("media", "Resize of " + uri + " failed: " + e);
            return null;
        }
    }

    /**
     * Writes the bitmap into folder/fileName, making the folder if needed. Returns the file's
     * uri, or null when it can't be written.
     */
    public static Uri saveBitmap(Bitmap bitmap, String folder, String fileName, Bitmap.CompressFormat format,
            int quality) {
        File dir = new File(folder);
        dir.mkdirs();
        File file = new File(dir, fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            boolean written = bitmap.compress(format, quality, out);
            out.close();
            return written ? Uri.fromFile(file) : null;
        } catch (IOException e) {
            Logger.warn("media", "Cannot write " + file + ": " + e);
            return null;
        }
    }

    /**
     * The video's first frame, or null when it can't be read.
     */
    public static Bitmap getVideoFrame(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(Indoona.getAppContext(), uri);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /* ========== Saving to the gallery ========== */

    /**
     * Downloads url into file on the graphic queue. With notifyGallery, the saved file is then
     * handed to the media scanner (through handler) so that the gallery shows it.
     */
    public static void saveImageToGallery(String url, final File file, Handler handler, final boolean notifyGallery) {
        GraphicQueue.DownloadFileTask task = new GraphicQueue.DownloadFileTask(url, file);
        OperationQueue.enqueueOn(GraphicQueue.trimCompleted(), task, handler, new Runnable() {
            @Override
            public void run() {
                if (notifyGallery) {
                    scanFile(file.getPath());
                }
            }
        }, null, 0L);
    }

    public static void scanFile(String path) {
        scan(path, null);
    }

    public static void scanImageFile(String path) {
        scan(path, "image/jpeg");
    }

    public static void scanVideoFile(String path) {
        scan(path, "video/mp4");
    }

    private static void scan(String path, String mimeType) {
        MediaScannerConnection.scanFile(Indoona.getAppContext(), new String[] { path },
                mimeType != null ? new String[] { mimeType } : null, null);
    }
}
