/*
 * Keeps an optional empty view and this list in opposite visibility. An adapter data observer
 * moves from the old adapter to the new one in setAdapter and calls updateEmptyView on item
 * changes, insertions and removals; setAdapter and setEmptyView also call it directly. Nothing is
 * toggled until an empty view is set.
 */
package com.jalletec.indoona.app.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that shows an empty view in its place while its adapter holds no items.
 */
public class RecyclerEmptyView extends RecyclerView {

	private View emptyView;

	/**
	 * Moves and in-place item changes leave the item count as it is, so they need no override
	 * here.
	 */
	private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
		@Override
		public void onChanged() {
			updateEmptyView();
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			updateEmptyView();
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			updateEmptyView();
		}
	};

	public RecyclerEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(Adapter adapter) {
		Adapter oldAdapter = getAdapter();
		// Unregistering first stops a replaced adapter from toggling the visibility later.
		if (oldAdapter != null) {
			oldAdapter.unregisterAdapterDataObserver(emptyObserver);
		}
		super.setAdapter(adapter);
		if (adapter != null) {
			adapter.registerAdapterDataObserver(emptyObserver);
		}
		updateEmptyView();
	}

	public void setEmptyView(View emptyView) {
		this.emptyView = emptyView;
		updateEmptyView();
	}

	private void updateEmptyView() {
		if (emptyView != null) {
			boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
			emptyView.setVisibility(empty ? VISIBLE : GONE);
			setVisibility(empty ? GONE : VISIBLE);
		}
	}
}
