package com.nhaarman.listviewanimations.itemmanipulation.swipeundo;

import android.view.View;
import android.view.ViewGroup;

import com.nhaarman.listviewanimations.util.ListViewWrapper;
import com.nhaarman.listviewanimations.BaseAdapterDecorator;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

/**
 * Base adapter that attaches a {@link SwipeUndoTouchListener} to its list view.
 */
public abstract class AbstractSwipeUndoAdapter extends BaseAdapterDecorator {

    /** The OnTouchListener */
    private SwipeUndoTouchListener touchListener;

    /** The SwipeUndoCallback. */
    private SwipeUndoCallback callback;

    /**
     * The wrapper starts out null; a list view wrapper must be attached through setListViewWrapper() before any row
     * is requested.
     */
    protected AbstractSwipeUndoAdapter() {
        super(null);
    }

    @Override
    public void setListViewWrapper(final ListViewWrapper absListViewWrapper) {

        super.setListViewWrapper(absListViewWrapper);

        // Each attach builds a fresh listener for the given wrapper, replacing any earlier one.
        touchListener = new SwipeUndoTouchListener(absListViewWrapper, callback);
        // A DynamicListView is not given the listener here; only other list views get it set
        // directly.
        if (!(absListViewWrapper.getListView() instanceof DynamicListView)) {
            absListViewWrapper.getListView().setOnTouchListener(touchListener);
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Fails early with a message naming the required call order, instead of building rows
        // while getListViewWrapper() is still null.
        if (getListViewWrapper() == null) {
            throw new IllegalArgumentException("Call setAbsListView() on this SwipeUndoAdapter before setAdapter()!");
        }
        return super.getView(position, convertView, parent);
    }

}
