package com.jalletec.indoona.app.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * A SwipeRefreshLayout around a StickyListHeadersListView. The list wraps its ListView in a
 * frame, so the pull starts only when that list, not the frame, is scrolled to the top.
 */
public class StickyListHeadersSwipeRefreshLayout extends SwipeRefreshLayout {

	private StickyListHeadersListView listView;

	public StickyListHeadersSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStickyListHeadersListView(StickyListHeadersListView listView) {
		this.listView = listView;
	}

	@Override
	public boolean canChildScrollUp() {
		return listView != null ? listView.canScrollVertically(-1) : super.canChildScrollUp();
	}
}
