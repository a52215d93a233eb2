/*
 * Passes the list's usable size, its width and height minus list padding, to an adapter that
 * implements PositionListener. Each setAdapter overload keeps the adapter only when it implements
 * that interface, clearing it otherwise, and reports the current bounds at once with old sizes of
 * 0. onSizeChanged then reports the new and old bounds before the normal handling, and the last
 * argument is always 0.
 */
package com.jalletec.indoona.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import com.jalletec.indoona.callback.PositionListener;

public abstract class SizeAwareExpandableListView extends ExpandableListView {

	private PositionListener layoutAdapter;

	public SizeAwareExpandableListView(Context context) {
		super(context);
	}

	public SizeAwareExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SizeAwareExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (layoutAdapter != null) {
			// Example: a width of 1080 with 16 px of left and right padding is reported as 1048.
			layoutAdapter.onBoundsChanged(w - getListPaddingLeft() - getListPaddingRight(), h - getListPaddingTop() - getListPaddingBottom(),
					oldw - getListPaddingLeft() - getListPaddingRight(), oldh - getListPaddingTop() - getListPaddingBottom(), 0);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof PositionListener) {
			this.layoutAdapter = (PositionListener) adapter;
			// Before the first layout, getWidth and getHeight are 0, so this first report carries
			// only the negated padding; onSizeChanged follows with the real size.
			this.layoutAdapter.onBoundsChanged(getWidth() - getListPaddingLeft() - getListPaddingRight(), getHeight() - getListPaddingTop() - getListPaddingBottom(), 0, 0, 0);
		} else {
			this.layoutAdapter = null;
		}
		super.setAdapter(adapter);
	}


	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		if (adapter instanceof PositionListener) {
			this.layoutAdapter = (PositionListener) adapter;
			this.layoutAdapter.onBoundsChanged(getWidth() - getListPaddingLeft() - getListPaddingRight(), getHeight() - getListPaddingTop() - getListPaddingBottom(), 0, 0, 0);
		} else {
			this.layoutAdapter = null;
		}
		super.setAdapter(adapter);
	}
}
