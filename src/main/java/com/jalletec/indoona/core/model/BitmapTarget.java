/*
 * Picasso target that keeps the loaded image as a drawable for a caller to fetch later; the target
 * draws nothing itself.
 */
package com.jalletec.indoona.core.model;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Target;
import com.jalletec.indoona.app.Indoona;

/**
 * Keeps the bitmap passed to onBitmapLoaded as a drawable. getBitmapDrawable returns null until then.
 */
public class BitmapTarget implements Target {

    private BitmapDrawable bitmapDrawable;

    public BitmapDrawable getBitmapDrawable() {
        return bitmapDrawable;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
        // Resources from the application context give the drawable the device's screen density,
        // and each later load replaces the previous drawable.
        bitmapDrawable = new BitmapDrawable(Indoona.getAppContext().getResources(), bitmap);
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
        
    }

    /**
     * A failed load leaves the field as it was, so the getter keeps returning the last drawable.
     */
    @Override
    public void onBitmapFailed(Drawable drawable) {
        
    }
    

}
