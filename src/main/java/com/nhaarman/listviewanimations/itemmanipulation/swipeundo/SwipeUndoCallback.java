package com.nhaarman.listviewanimations.itemmanipulation.swipeundo;

import android.view.View;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

/**
 * Supplies the content view and the undo view of each row, and is told when an item becomes
 * pending or is dismissed. Both views are looked up from the row view on every toggle.
 */
public interface SwipeUndoCallback extends OnDismissCallback {

    /**
     * Returns the "content view" for the given view.
     * @param view The root view.
     * @return The "content view" that represents normal content.
     * @see #getUndoView(android.view.View)
     */
    public View getPrimaryView(final View view);

    /**
     * Called when an item becomes pending, before its undo view is shown.
     * @param view The view that represents the data at the position.
     * @param position The position of the pending item.
     */
    public void onUndoShown(final View view, final int position);

    /**
     * Returns the "undo view" for the given view.
     * @param view The root view.
     * @return The "undo view" that is shown while a list item is pending and can be 'undone'.
     * @see #getPrimaryView(android.view.View)
     */
    public View getUndoView(final View view);

    /**
     * Called when an item is dismissed.
     * @param dismissView The view that represents the dismissed data.
     * @param dismissPosition The position of the dismissed item.
     */
    public void onDismiss(final View dismissView, final int dismissPosition);
}
