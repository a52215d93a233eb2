package com.nhaarman.listviewanimations.itemmanipulation.swipeundo;

import android.view.View;
import android.view.ViewGroup;

import com.nhaarman.listviewanimations.a.d;
import com.nhaarman.listviewanimations.b_2;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

/**
 * Base adapter that attaches a {@link SwipeUndoTouchListener} to its list view.
 */
public abstract class AbstractSwipeUndoAdapter extends b_2 {

    /** The OnTouchListener */
    private SwipeUndoTouchListener touchListener;

    /** The SwipeUndoCallback. */
    private SwipeUndoCallback callback;

    /**
     * The wrapper starts out null; a list view wrapper must be attached through a() before any row
     * is requested.
     */
    protected AbstractSwipeUndoAdapter() {
        super(null);
    }

    @Override
    public void a(final d absListViewWrapper) {

        super.a(absListViewWrapper);

        // Each attach builds a fresh listener for the given wrapper, replacing any earlier one.
        touchListener = new SwipeUndoTouchListener(absListViewWrapper, callback);
        // A DynamicListView is not given the listener here; only other list views get it set
        // directly.
        if (!(absListViewWrapper.k() instanceof DynamicListView)) {
            absListViewWrapper.k().setOnTouchListener(touchListener);
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Fails early with a message naming the required call order, instead of building rows
        // while c() is still null.
        if (c() == null) {
            throw new IllegalArgumentException("Call setAbsListView() on this SwipeUndoAdapter before setAdapter()!");
        }
        return super.getView(position, convertView, parent);
    }

}
