/*
 * Runs image and media jobs for a shared operation queue. perform looks at the concrete type of
 * each queued operation, reads its inputs from the operation's parameter map or from a field, does
 * the work (resizing, Open Graph lookup, video frame capture, file or bitmap download,
 * screen-sized decoding) and stores either a result or an error code on that operation. The nested
 * task classes build those operations and fill in the keys that perform reads back. A single
 * instance is created on demand by getOrCreateInstance and released with release.
 */
package com.jalletec.indoona.core.operation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;

import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.core.model.cache.CacheEntry;
import com.jalletec.indoona.core.model.cache.OpenGraphParser;
import com.jalletec.indoona.core.util.LinkUtils;
import com.jalletec.indoona.core.util.MediaUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class GraphicQueue extends OperationQueue {

    public GraphicQueue() {
        super(5);
    }

    /**
     * Returns the existing singleton, or null when none was created or it was released; unlike
     * getOrCreateInstance it never creates one.
     */
    public static GraphicQueue trimCompleted() {
        if (instance == null)
            return null;

        return instance;
    }

    
    /** Singleton mechanism **/
    private static GraphicQueue instance = null;

    /**
     * Lazily builds the queue, so every caller after the first gets the same instance until
     * release.
     */
    public static GraphicQueue getOrCreateInstance() {
        if (instance == null)
            instance = new GraphicQueue();
        return instance;
    }

    /**
     * Shuts the queue down with the given handler before clearing the reference, so the next
     * getOrCreateInstance builds a fresh queue.
     */
    public static void release(Handler looperHandler) {
        if (instance != null) {
        	instance.shutdown(looperHandler);
                instance = null;
        }
    }

    @Override
    protected boolean perform(OperationQueue.Operation<?, ?> operation) {
        if (operation instanceof ResizeImageTask) {
            boolean isCompleted = false;
            ResizeImageTask op = (ResizeImageTask) operation;
            Uri sourceUri = (Uri) operation.getParams().get("OP_PARAM_KEY__GRAPHIC_OPERATION__MEDIA_URI");
            int width = (Integer) operation.getParams().get("OP_PARAM_KEY__GRAPHIC_OPERATION__WIDTH");
            int height = (Integer) operation.getParams().get("OP_PARAM_KEY__GRAPHIC_OPERATION__HEIGHT");
            int qualityPercent = (Integer) operation.getParams().get("OP_PARAM_KEY__GRAPHIC_OPERATION__QUALITY");
            // MediaUtils.resizeImageToFile returns null when it cannot produce a file; that case
            // becomes error code 0 and a false return.
            Uri resultUri = MediaUtils.resizeImageToFile(sourceUri, width, height, qualityPercent);
            if (null != resultUri) {
                op.setResult(resultUri);
                isCompleted = true;
            } else {
                op.setError(0);
            }
            return isCompleted;
        } else if (operation instanceof OpenGraphTask) {
            boolean isCompleted = false;
            OpenGraphTask op = (OpenGraphTask) operation;
            String ogUrl = (String) operation.getParams().get("OP_PARAM_KEY__GRAPHIC_OPERATION__OG_URL");
            try {
                OpenGraphParser ogp = new OpenGraphParser(ogUrl, true);
                String videoTime = ogp.getProperty("video:duration");
                // When the page declares a video duration, it is parsed as a long and passed to
                // the longer CacheEntry constructor. A value such as "12.5" makes Long.parseLong
                // throw NumberFormatException, which the catch below turns into error code 4.
                if(!LinkUtils.isEmpty(videoTime)) {
                    long duration = Long.parseLong(videoTime);
                    CacheEntry property = new CacheEntry(ogUrl, ogp.getProperty("type"), ogp.getProperty("title"), ogp.getProperty("description"), ogp.getProperty("image"), ogp.getProperty("site_name"), duration);
                    ((OpenGraphTask) operation).setResult(property);
                } else {
                    CacheEntry property = new CacheEntry(ogUrl, ogp.getProperty("type"), ogp.getProperty("title"), ogp.getProperty("description"), ogp.getProperty("image"), ogp.getProperty("site_name"));
                    ((OpenGraphTask) operation).setResult(property);
                }
                isCompleted = true;
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from parsing the page or building the entry ends up here, so the
                // operation gets error 4 and perform returns false.
                op.setError(4);
            }
            return isCompleted;
        } else if (operation instanceof SaveImageTask) {
            // save a frame of the video as preview image
            Uri videoUri = (Uri) operation.getParams().get("OP_PARAM_KEY__GRAPHIC_OPERATION__MEDIA_URI");
            // The mp4-style file name is derived first because the preview file name below is
            // built from it.
            String fileName = MediaUtils.getFileNameAsMp4(videoUri);

            Bitmap resultBitmap = MediaUtils.getVideoFrame(videoUri);

            if (resultBitmap != null) {
                // The frame is written as a JPEG at quality 60 into the previews cache directory,
                // and the returned Uri becomes the result.
                String previewFileName = MediaUtils.getPreviewFileName(fileName);
                /** Scrive il bitmap sul filesystem **/
                Uri resultUri = MediaUtils
                        .saveBitmap(
                                resultBitmap,
                                MediaUtils.getPreviewsCacheDir(),
                                previewFileName,
                                Bitmap.CompressFormat.JPEG,
                                60);
                if (null != resultUri) {
                    ((SaveImageTask) operation).setResult(resultUri);
                    return true;
                }
            }

            // Reached when no frame could be taken or the bitmap could not be saved; no error code
            // is set in either case.
            return false;

        } else if (operation instanceof DownloadFileTask) {
            Boolean isCompleted = false;
            DownloadFileTask op = (DownloadFileTask) operation;
            String url = (String) op.getParams().get("OP_PARAM_KEY__GRAPHIC_OPERATION__MEDIA_URL");
            File outputFile = (File) op.getParams().get("OP_PARAM_KEY__GRAPHIC_OPERATION__MEDIA_FILE");

            
            // Declared outside the try so the finally block can close whichever of them were
            // opened before a failure.
            HttpURLConnection c = null;
            BufferedInputStream bis = null;
            FileOutputStream fos = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                // A read may stall for at most 5 seconds between chunks, while setting up the
                // connection may take up to 30 seconds.
                c.setReadTimeout(5000);
                c.setConnectTimeout(30000);
                c.setDoInput(true);
                c.connect();
                InputStream is = c.getInputStream();
                bis = new BufferedInputStream(is, 5120);
                fos = new FileOutputStream(outputFile);

                // Copies the body in 5120-byte chunks until read returns -1 at end of stream; only
                // the first length bytes of each chunk are written.
                byte[] buffer = new byte[5120];
                int length = 0;
                while ((length = bis.read(buffer)) != -1)
                    fos.write(buffer, 0, length);
                // Streams are closed here on success, and the finally block closes them again for
                // the failure path; closing an already closed stream has no further effect.
                fos.flush();
                fos.close();
                bis.close();
                c.disconnect();
                isCompleted = true;
            } catch (IOException e) {
                e.printStackTrace();
                op.setError(2);
                return true;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException ignored) {
                    }
                }
                if (c != null)
                    c.disconnect();
            }
            if (isCompleted != null) {
                op.setResult(isCompleted);
                return true;
            }            
            
        } else if (operation instanceof DownloadBitmapTask) {

            DownloadBitmapTask op = (DownloadBitmapTask) operation;
            Bitmap b;
            
            try {
                // This task keeps its URL in a field rather than in the parameter map, which it
                // leaves empty.
                HttpURLConnection c = (HttpURLConnection) new URL(op.url).openConnection();
                c.setDoInput(true);
                c.connect();
                InputStream is = c.getInputStream();
                // BitmapFactory.decodeStream returns null when the data is not a decodable image;
                // that case skips the block below and reaches the final return false with no error
                // set.
                b = BitmapFactory.decodeStream(is);
                is.close();
                c.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                // A network failure sets error code 0 on the operation.
                op.setError(0);
                return true;
            }
            if (b != null) {
                op.setResult(b);
                return true;
            }            
            
        } else if(operation instanceof ScreenSizedImageTask) {
            
            ScreenSizedImageTask op = (ScreenSizedImageTask)operation;
            Bitmap decodedBitmap = null;
            
            try {
                 // The screen's width and height in pixels are passed as the target size, so the
                 // decoded bitmap is sampled for display at screen size instead of at full
                 // resolution.
                 decodedBitmap = MediaUtils.decodeSampledBitmap(
                        Uri.parse(op.uri),
                        Indoona.getAppContext().getApplicationContext().getResources().getDisplayMetrics().widthPixels,
                        Indoona.getAppContext().getApplicationContext().getResources().getDisplayMetrics().heightPixels);
            }catch (Exception e) {
                e.printStackTrace();
                op.setError(0);
                return true;
            }
            if (decodedBitmap != null) {
                op.setResult(decodedBitmap);
                return true;
            } else {
                // A null decode is reported as error code 0 rather than left without a result.
                op.setError(0);
                return true;
            }
        }
        
        return false;
    }

    
    /*
     * Static class extensions for concrete operations
     */
    
    public static class DownloadFileTask extends OperationQueue.Operation<Boolean, Integer> {
        
        public DownloadFileTask(final String url, final File outputFile) {
            // The parameter map is an anonymous HashMap subclass filled in its instance
            // initializer, holding the URL and the destination file under the keys perform reads.
            super(803, 0, new HashMap<String, Object>() {
                {
                    put("OP_PARAM_KEY__GRAPHIC_OPERATION__MEDIA_URL", url);
                    put("OP_PARAM_KEY__GRAPHIC_OPERATION__MEDIA_FILE", outputFile);
                }
            });
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }
    
    public static class DownloadBitmapTask extends OperationQueue.Operation<Bitmap, Integer> {
        /**
         * Read directly by perform, since the map passed to the base constructor is empty.
         */
        String url;
        public DownloadBitmapTask(final String url) {
            super(803, 0, new HashMap<String, Object>() {
            });
        	
        	this.url = url;
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    public static class ResizeImageTask extends OperationQueue.Operation<Uri, Integer> {
        /**
         * Passes a null parameter map to the base constructor.
         */
        protected ResizeImageTask() {
            super(0, 0, null);
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    public static class OpenGraphTask extends OperationQueue.Operation<CacheEntry, Integer> {
        /**
         * Reads the Open Graph properties of the given URL.
         */
        public OpenGraphTask(final String pathFile) {
            // The constructor argument is stored under the OG_URL key, and perform fetches it as
            // the page address for OpenGraphParser.
            super(806, 10, new HashMap<String, Object>() {
                {
                    put("OP_PARAM_KEY__GRAPHIC_OPERATION__OG_URL", pathFile);
                }
            });
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    public static class SaveImageTask extends OperationQueue.Operation<Uri, Void> {
        public SaveImageTask(final Uri videoSource) {
            // Stores the video Uri under the MEDIA_URI key, which perform reads in the
            // SaveImageTask branch to grab a frame.
            super(801, 10, new HashMap<String, Object>() {
                {
                    put("OP_PARAM_KEY__GRAPHIC_OPERATION__MEDIA_URI", videoSource);
                }
            });
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }
    
    public static class ScreenSizedImageTask extends OperationQueue.Operation<Bitmap, Integer> {
        /**
         * Kept as a string and turned into a Uri with Uri.parse only when perform decodes it.
         */
        String uri;
        public ScreenSizedImageTask(final String uri) {
            super(804, 0, new HashMap<String, Object>() {
            });
            
            this.uri = uri;
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }
}
