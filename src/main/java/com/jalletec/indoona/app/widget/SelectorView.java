package com.jalletec.indoona.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the selection overlay laid over an image being cropped.
 */
public class SelectorView extends ImageView {

	public SelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The overlay bitmap shown, or null when none was set.
	 */
	public Bitmap getViewBitmap() {
		Drawable drawable = getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}
}
