package com.jalletec.indoona.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user frames with the fingers. The image starts fitted and centred; one finger
 * moves it, two fingers pinch it between minZoom and maxZoom times the fitted size. The framed
 * result is read back with getViewBitmap.
 */
public class TouchImageView extends ImageView {

	private final Matrix imageMatrix = new Matrix();
	private final PointF lastPoint = new PointF();
	private final ScaleGestureDetector scaleDetector;
	private float minZoom = 1f;
	private float maxZoom = 4f;
	private float zoom = 1f;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = Math.max(minZoom / zoom, Math.min(maxZoom / zoom, detector.getScaleFactor()));
				zoom *= factor;
				imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(imageMatrix);
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		fitImage();
	}

	private void fitImage() {
		Drawable drawable = getDrawable();
		if (drawable != null && getWidth() > 0 && getHeight() > 0) {
			imageMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
			zoom = 1f;
			setImageMatrix(imageMatrix);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastPoint.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				// A pinch moves the focus, not the image.
				if (!scaleDetector.isInProgress()) {
					imageMatrix.postTranslate(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
					setImageMatrix(imageMatrix);
				}
				lastPoint.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The finger left on the screen carries the drag on from where it is.
				int remaining = event.getActionIndex() == 0 ? 1 : 0;
				lastPoint.set(event.getX(remaining), event.getY(remaining));
				break;
		}
		return true;
	}

	/**
	 * The image as framed on screen, at the size of this view.
	 */
	public Bitmap getViewBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		return bitmap;
	}
}
