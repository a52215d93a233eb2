package com.nhaarman.listviewanimations.itemmanipulation.swipeundo;

import android.view.View;
import android.view.ViewGroup;

import com.c.a.j;
import com.nhaarman.listviewanimations.a.d;
import com.nhaarman.listviewanimations.itemmanipulation.c.c;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Keeps swiped items in a pending "undo" state that shows an undo view, until they are toggled
 * back or dismissed. Dismissals are queued and applied together only when a() finds both b() and
 * e() at zero.
 */
public class SwipeUndoTouchListener extends c {

    /**
     * The positions of the items being 'undone'.
     */
    private final Collection<Integer> undoPositions = new LinkedList<Integer>();

    /**
     * The views of the items being 'undone', mapped by their positions.
     */
    private final Map<Integer, View> undoViews = new HashMap<Integer, View>();

    /**
     * The positions of the items to dismiss.
     */
    private final List<Integer> dismissedPositions = new LinkedList<Integer>();

    /**
     * The items being dismissed.
     */
    private final Collection<View> dismissedViews = new LinkedList<View>();

    /**
     * The {@link SwipeUndoCallback} to be used.
     */
    private final SwipeUndoCallback callback;

    /**
     * Constructor.
     * @param absListViewWrapper The list view wrapper associated with this {@link SwipeUndoTouchListener}.
     * @param callback The {@link SwipeUndoCallback} to be used.
     */
    public SwipeUndoTouchListener(final d absListViewWrapper, final SwipeUndoCallback callback) {
        super(absListViewWrapper, callback);
        this.callback = callback;
    }

    /**
     * Returns whether the item at the given position is pending undo.
     */
    @Override
    protected boolean b(final View view, final int position) {
        return undoPositions.contains(position);
    }

    @Override
    protected void a(final View dismissView, final int dismissPosition) {
        // Every dismissal end goes through a(), so queued dismissals are flushed only when its
        // guard allows.
        a();
    }

    /**
     * Queues the given position for dismissal.
     */
    @Override
    protected void b(final int position) {
        // The position is queued before a() runs, so it is included in this flush if the guard
        // passes.
        dismissedPositions.add(position);
        a();
    }

    /**
     * Switches the item between its content view and its undo view.
     */
    @Override
    protected void c(final View view, final int position) {
        // Toggling a pending position does not restore the item: it dismisses it through d(). The
        // position is boxed, so Collection.remove(Object) removes by value; on a List, an int
        // would remove by index.
        if (undoPositions.contains(position)) {
            // stop undo
            undoPositions.remove(position);
            undoViews.remove(position);
            d(view, position);
            showContentView(view);
        } else {
            // start undo
            undoPositions.add(position);
            undoViews.put(position, view);
            // The callback is told before the undo view appears, in the order SwipeUndoCallback
            // documents.
            callback.a(view, position);
            showUndoView(view);
            // Collapses the row to zero height through the override of a(View) in this class.
            a(view);
        }
    }

    /**
     * Marks the item as dismissed and notifies the callback.
     */
    @Override
    protected void d(final View dismissView, final int dismissPosition) {
        super.d(dismissView, dismissPosition);
        // Dismissed views and positions are only queued here; they are applied and cleared in a().
        dismissedViews.add(dismissView);
        dismissedPositions.add(dismissPosition);
        callback.b(dismissView, dismissPosition);
    }

    /**
     * Returns whether there are pending undo actions.
     */
    public boolean hasPendingUndo() {
        // Stays true after undoAll() until a() flushes, because d() does not touch undoPositions.
        return !undoPositions.isEmpty();
    }

    /**
     * Dismisses all items that are pending undo.
     * If there are no pending undo's, this does nothing.
     */
    public void undoAll() {
        // d() does not modify undoPositions, so the loop does not change the collection it walks.
        // The positions remain pending until a() recomputes them.
        for (int position : undoPositions) {
            View v = undoViews.get(position);
            d(v, position);
        }
    }

    private void showUndoView(final View view) {
        // The content view is hidden before the undo view fades in from alpha 0 to 1.
        callback.a(view).setVisibility(View.GONE);
        View undoView = callback.b(view);
        undoView.setVisibility(View.VISIBLE);
        j.a(undoView, "alpha", new float[]{0.0f, 1.0f}).a();
    }

    private void showContentView(final View view) {
        callback.a(view).setVisibility(View.VISIBLE);
        // Only visibility is restored here; the row height set by a(View) is not reset.
        callback.b(view).setVisibility(View.GONE);
    }

    /**
     * Applies the queued dismissals and keeps the undo positions that remain.
     */
    @Override
    protected void a() {
        // Flushes only when both b() and e() are 0; otherwise dismissals keep accumulating for a
        // later call.
        if (b() == 0 && e() == 0) {

            // Views and positions are handed over before the queues are cleared below.
            a(dismissedViews);
            a(dismissedPositions);

            // The helper's result replaces undoPositions entirely, and is computed before
            // dismissedPositions is cleared.
            Collection<Integer> remainingUndoPositions =
                    com.nhaarman.listviewanimations.itemmanipulation.c.a.d.a(undoPositions, dismissedPositions);

            undoPositions.clear();
            undoPositions.addAll(remainingUndoPositions);

            // The queues are emptied only inside this guard, so skipped flushes keep their
            // entries.
            dismissedViews.clear();
            dismissedPositions.clear();
        }
    }

    /**
     * Collapses the item to zero height.
     */
    @Override
    protected void a(final View view) {
        super.a(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Height 0 keeps the row in the list but takes no space. The params must be set back for
        // the change to apply.
        params.height = 0;
        view.setLayoutParams(params);
    }
}
