/*
 * Displays a bitmap fitted and centred in the view through an image matrix. The user can
 * pinch-zoom between minZoom and maxZoom, pan while zoomed, double-tap to reset and tap to click.
 * onMeasure derives the fit scale, centring offsets, fitted content size and pan limits from the
 * bitmap size that setImageBitmap records, and resets zoom to 1. ScaleListener scales the matrix
 * about the view centre or about the fingers, and the touch listener pans it within
 * -minTranslate..0 on each axis. Every zoom change is reported to a gallery pager adapter three
 * parents up and to an optional ZoomListener.
 */
package com.jalletec.indoona.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.jalletec.indoona.app.fragment.ChatGalleryFragment;
import com.jalletec.indoona.core.util.Logger;

public class ZoomableImageView extends ImageView {
	Matrix imageMatrix = new Matrix();

	Context context;

	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int touchMode = NONE;

	// Remember some things for zooming
	PointF lastPoint = new PointF();
	PointF startPoint = new PointF();

	float minZoom = 1f;
	float maxZoom = 4f;
	/**
	 * Zoom relative to the fitted size, so 1 means the whole bitmap fits the view.
	 */
	float zoom = 1f;
	float baseScale;
	float bitmapWidth;
	float bitmapHeight;
	float viewWidth;
	float viewHeight;
	float contentWidth;
	float contentHeight;
	/**
	 * Centring margins at zoom 1, each half of the unused view space on its axis.
	 */
	float offsetX;
	float offsetY;
	/**
	 * The matrix translation may range over -minTranslate..0; minTranslateX works out to
	 * contentWidth * zoom - viewWidth.
	 */
	float minTranslateX;
	float minTranslateY;


	boolean zoomable = true;

	ScaleGestureDetector scaleDetector;
	GestureDetector gestureDetector;

	public interface ZoomListener {
		void onZoomChanged(float zoom);
	}

	private ZoomListener zoomListener;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setClickable(true);
		this.context = context;
		setupGestures();
	}

	float[] matrixValues;

	public void setupGestures() {
		scaleListener = new ScaleListener();
		scaleDetector = new ScaleGestureDetector(context, scaleListener);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return true;
			}
		});
		imageMatrix.setTranslate(1f, 1f);
		matrixValues = new float[9];
		setImageMatrix(imageMatrix);
		setScaleType(ScaleType.MATRIX);
		setOnTouchListener(new OnTouchListener() {
			int touchSlop = 50;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The detector reports true for each event of a double tap's second touch; that
				// event resets the view to the fitted state and skips scaling and panning.
				if (gestureDetector.onTouchEvent(event)) {
					scaleListener.resetZoom();
					return true;
				}
				scaleDetector.onTouchEvent(event);
				imageMatrix.getValues(matrixValues);
				// Indices 2 and 5 are the matrix's x and y translation.
				float x = matrixValues[2];
				float y = matrixValues[5];
				PointF currentPoint = new PointF(event.getX(), event.getY());
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						lastPoint.set(event.getX(), event.getY());
						startPoint.set(lastPoint);
						touchMode = DRAG;
						break;
					case MotionEvent.ACTION_UP:
						touchMode = NONE;
						// A release within 50 px of the down point on both axes performs a click.
						boolean x1 = startPoint.x + touchSlop > currentPoint.x && startPoint.x - touchSlop < currentPoint.x;
						boolean y1 = startPoint.y + touchSlop > currentPoint.y && startPoint.y - touchSlop < currentPoint.y;
						if (x1 && y1) {
							performClick();
						}
						break;
					case MotionEvent.ACTION_POINTER_UP:
						touchMode = NONE;
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						lastPoint.set(event.getX(), event.getY());
						startPoint.set(lastPoint);
						touchMode = ZOOM;
						break;
					case MotionEvent.ACTION_MOVE:
							// One finger at the fitted zoom pans nothing; panning needs a second
							// pointer or a zoom above minZoom.
							if (touchMode == ZOOM || (touchMode == DRAG && zoom > minZoom)) {
								float dx = currentPoint.x - lastPoint.x;
								float dy = currentPoint.y - lastPoint.y;
								float fw, fh;
								fw = Math.round(contentWidth * zoom);
								fh = Math.round(contentHeight * zoom);

								// Example: a 2000x1000 bitmap in a 1080x1920 view fits at scale
								// 0.54 as 1080x540. At zoom 2 it becomes 2160x1080, which is
								// shorter than the view, so only x pans, within -1080..0.
								if (fw < viewWidth) {
									// image narrower than the view: pan vertically only
									dx = 0;
									if (y + dy > 0)
										dy = -y;
									else if (y + dy < -minTranslateY)
										dy = -(y + minTranslateY);
								} else if (fh < viewHeight) {
									// image shorter than the view: pan horizontally only
									dy = 0;
									if (x + dx > 0)
										dx = -x;
									else if (x + dx < -minTranslateX)
										dx = -(x + minTranslateX);
								} else {
									// Each delta is trimmed so the translation stays within
									// -minTranslate..0, which keeps the image edges from pulling
									// inside the view.
									if (x + dx > 0)
										dx = -x;
									else if (x + dx < -minTranslateX)
										dx = -(x + minTranslateX);

									if (y + dy > 0)
										dy = -y;
									else if (y + dy < -minTranslateY)
										dy = -(y + minTranslateY);
								}
								imageMatrix.postTranslate(dx, dy);
								lastPoint.set(currentPoint.x, currentPoint.y);
							}
						break;
				}
				setImageMatrix(imageMatrix);
				invalidate();
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// onMeasure derives the fit scale from these sizes, so they must be set by the time the
		// view is measured.
		bitmapWidth = bm.getWidth();
		bitmapHeight = bm.getHeight();
	}

	/**
	 * Affects later pinches only; the current zoom is not reduced.
	 */
	public void setMaxZoom(float x) {
		maxZoom = x;
	}

	private ScaleListener scaleListener;

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			touchMode = ZOOM;
			Logger.log("INDOONA3", "mode = ZOOM" + ": " + zoomable);
			return true;
		}

		/**
		 * Restores the fit scale and centring from onMeasure; at zoom 1 the limits equal
		 * contentWidth - viewWidth, which is 0 or negative.
		 */
		public void resetZoom() {
			imageMatrix.setScale(baseScale, baseScale);
			setImageMatrix(imageMatrix);
			zoom = 1;
			imageMatrix.postTranslate(offsetX, offsetY);
			minTranslateX  = viewWidth * zoom - viewWidth - 2 * offsetX * zoom;
			minTranslateY  = viewHeight * zoom - viewHeight - 2 * offsetY * zoom;
			setImageMatrix(imageMatrix);
			notifyZoomChanged(zoom);
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (!zoomable) {
				return false;
			}
			float factor = detector.getScaleFactor();
			float lastZoom = zoom;
			// Clamping recomputes the step factor so the matrix lands exactly on the limit. For
			// example, zoom 3.5 with factor 1.3 would give 4.55, so zoom becomes 4 and the factor
			// 4 / 3.5, about 1.14.
			zoom *= factor;
			if (zoom > maxZoom) {
				zoom = maxZoom;
				factor = maxZoom / lastZoom;
			} else if (zoom < minZoom) {
				zoom = minZoom;
				factor = minZoom / lastZoom;
			}

			minTranslateX  = viewWidth * zoom - viewWidth - 2 * offsetX * zoom;
			minTranslateY  = viewHeight * zoom - viewHeight - 2 * offsetY * zoom;

			applyScale(factor, detector.getFocusX(), detector.getFocusY());
			return true;
		}

		private void applyScale(float factor, float focusX, float focusY) {
			// While the scaled image still fits inside the view on either axis, it scales about
			// the view centre so it stays centred; when shrinking, only the axis that can pan is
			// pulled back within its limits.
			if (contentWidth * zoom <= viewWidth || contentHeight * zoom <= viewHeight) {
				imageMatrix.postScale(factor, factor, viewWidth / 2, viewHeight / 2 );
				if (factor < 1) {
					imageMatrix.getValues(matrixValues);
					float x = matrixValues[2];
					float y = matrixValues[5];
					if (factor < 1) {//pinch
						if (Math.round(contentWidth * zoom) < viewWidth) {
							if (y < -minTranslateY) {
								imageMatrix.postTranslate(0, -(y + minTranslateY));
							}
							else if (y > 0)
								imageMatrix.postTranslate(0, -y);
						} else {
							if (x < -minTranslateX) {
								imageMatrix.postTranslate(-(x + minTranslateX), 0);
							}
							else if (x > 0)
								imageMatrix.postTranslate(-x, 0);
						}
					}
				}
			} else {
				// Once the image overflows on both axes, it scales about the pinch focus; a shrink
				// can then leave a gap, so both translations are clamped back into range.
				imageMatrix.postScale(factor, factor, focusX, focusY);
				imageMatrix.getValues(matrixValues);
				float x = matrixValues[2];
				float y = matrixValues[5];
				if (factor < 1) {//pinch
					if (x < -minTranslateX) {
						imageMatrix.postTranslate(-(x + minTranslateX), 0);
					} else if (x > 0f) {
						imageMatrix.postTranslate(-x, 0);
					}
					if (y < -minTranslateY) {
						imageMatrix.postTranslate(0, -(y + minTranslateY));
					} else if (y > 0) {
						imageMatrix.postTranslate(0, -y);
					}
				}
			}
			// Listeners receive the accumulated zoom, not the step factor of this gesture.
			notifyZoomChanged(zoom);
		}
	}

	/**
	 * Walks three parents up; if that ancestor is an ExtendedViewPager, its adapter is cast to
	 * GalleryPagerAdapter, so such a pager holding this view must use that adapter type.
	 */
	private void notifyZoomChanged(float factor) {
		if (getParent() != null && getParent().getParent() != null && getParent().getParent().getParent() != null &&
				getParent().getParent().getParent() instanceof ExtendedViewPager) {
			ChatGalleryFragment.GalleryPagerAdapter adapter = (ChatGalleryFragment.GalleryPagerAdapter)((ExtendedViewPager)getParent().getParent().getParent()).getAdapter();
			if (adapter != null) {
				adapter.onZoomChanged(factor);
			}
		}
		if (zoomListener != null) {
			zoomListener.onZoomChanged(factor);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Runs on every measure pass, so it also discards any zoom and pan the user had made.
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Scales by the tighter axis so the whole bitmap fits; a 2000x1000 bitmap in a 1080x1920
		// view takes min(0.54, 1.92) = 0.54.
		float mScaleFactor = Math.min(viewWidth / bitmapWidth, viewHeight / bitmapHeight);

		imageMatrix.setScale(mScaleFactor, mScaleFactor);
		setImageMatrix(imageMatrix);
		zoom = 1;
		baseScale = mScaleFactor;
		offsetX = viewWidth - mScaleFactor * bitmapWidth;
		offsetY = viewHeight - mScaleFactor * bitmapHeight;
		offsetX /= 2;
		offsetY /= 2;
		imageMatrix.postTranslate(offsetX, offsetY);
		contentWidth = viewWidth - 2 * offsetX;
		contentHeight = viewHeight - 2 * offsetY;
		minTranslateX  = viewWidth * zoom - viewWidth - 2 * offsetX * zoom;
		minTranslateY  = viewHeight * zoom - viewHeight - 2 * offsetY * zoom;
		setImageMatrix(imageMatrix);
		notifyZoomChanged(zoom);
	}

	public void setZoomable(boolean zoomable) {
		this.zoomable = zoomable;
		Logger.log("INDOONA3", "zoomable: " + zoomable);
	}

	public void setListner(ZoomListener zoomListener) {
		this.zoomListener = zoomListener;
	}
}
