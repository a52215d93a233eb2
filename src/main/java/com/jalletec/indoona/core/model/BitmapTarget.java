package com.jalletec.indoona.core.model;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.e.b.z;
import com.jalletec.indoona.app.Indoona;

/**
 * Keeps the bitmap passed to a as a drawable. getBitmapDrawable returns null until then.
 */
public class BitmapTarget implements z {

    private BitmapDrawable bitmapDrawable;

    public BitmapDrawable getBitmapDrawable() {
        return bitmapDrawable;
    }

    @Override
    public void a(Bitmap bitmap, com.e.b.r.d from) {
        // Built with the app's resources so that the drawable takes the device density.
        bitmapDrawable = new BitmapDrawable(Indoona.getAppContext().getResources(), bitmap);
    }

    @Override
    public void b(Drawable drawable) {
        
    }

    @Override
    public void a(Drawable drawable) {
        
    }
    

}
