package com.jalletec.indoona.app.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that refuses swipes while its adapter reports that the page shown is zoomed in, so
 * the drag pans the image instead of turning the page.
 */
public class ExtendedViewPager extends ViewPager {

	/**
	 * Implemented by an adapter whose pages can be zoomed.
	 */
	public interface ZoomState {
		boolean isZooming();
	}

	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean swipeRefused() {
		return getAdapter() instanceof ZoomState && ((ZoomState) getAdapter()).isZooming();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return !swipeRefused() && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return !swipeRefused() && super.onTouchEvent(event);
	}
}
