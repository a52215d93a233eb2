// Stands in for the image picker's com.giljulio.imagepicker.utils.ImageInternalFetcher (a modified
// copy of an image-picker library that no registry serves): decodes images of the device, scaled
// down to about the size given, off the main thread into image views, and keeps them in a memory
// cache.
package com.giljulio.imagepicker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageInternalFetcher {

    private final Context context;
    private final int imageSize;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<ImageView, Object> requests = new WeakHashMap<ImageView, Object>();
    private final LruCache<Object, Bitmap> cache =
            new LruCache<Object, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(Object key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    public ImageInternalFetcher(Context context, int imageSize) {
        this.context = context.getApplicationContext();
        this.imageSize = imageSize;
    }

    /**
     * Shows the image of data (a Uri, or its text) in imageView. A later call for the same view
     * wins over one still decoding.
     */
    public void loadImage(final Object data, final ImageView imageView) {
        Bitmap bitmap = cache.get(data);
        requests.put(imageView, data);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageDrawable(null);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap decoded = decode(data instanceof Uri ? (Uri) data : Uri.parse(String.valueOf(data)));
                if (decoded == null) {
                    return;
                }
                cache.put(data, decoded);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (data.equals(requests.get(imageView))) {
                            imageView.setImageBitmap(decoded);
                        }
                    }
                });
            }
        });
    }

    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            // Halves while both sides stay at least imageSize, e.g. 4000x3000 at 500 samples by 4.
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= imageSize
                    && options.outHeight / (options.inSampleSize * 2) >= imageSize) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
    }
}
