package com.nhaarman.listviewanimations.itemmanipulation.swipeundo;

import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nhaarman.listviewanimations.util.ListViewWrapper;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissTouchListener;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Keeps swiped items in a pending "undo" state that shows an undo view, until they are toggled
 * back or dismissed. Dismissals are queued and applied together only when finalizeDismiss() finds both getActiveDismissCount() and
 * getActiveSwipeCount() at zero.
 */
public class SwipeUndoTouchListener extends SwipeDismissTouchListener {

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
    public SwipeUndoTouchListener(final ListViewWrapper absListViewWrapper, final SwipeUndoCallback callback) {
        super(absListViewWrapper, callback);
        this.callback = callback;
    }

    /**
     * Returns whether the item at the given position is pending undo.
     */
    @Override
    protected boolean willLeaveDataSetOnFling(final View view, final int position) {
        return undoPositions.contains(position);
    }

    @Override
    protected void afterCancelSwipe(final View dismissView, final int dismissPosition) {
        // Every dismissal end goes through finalizeDismiss(), so queued dismissals are flushed only when its
        // guard allows.
        finalizeDismiss();
    }

    /**
     * Queues the given position for dismissal.
     */
    @Override
    protected void directDismiss(final int position) {
        // The position is queued before finalizeDismiss() runs, so it is included in this flush if the guard
        // passes.
        dismissedPositions.add(position);
        finalizeDismiss();
    }

    /**
     * Switches the item between its content view and its undo view.
     */
    @Override
    protected void afterViewFling(final View view, final int position) {
        // Toggling a pending position does not restore the item: it dismisses it through performDismiss(). The
        // position is boxed, so Collection.remove(Object) removes by value; on a List, an int
        // would remove by index.
        if (undoPositions.contains(position)) {
            // stop undo
            undoPositions.remove(position);
            undoViews.remove(position);
            performDismiss(view, position);
            showContentView(view);
        } else {
            // start undo
            undoPositions.add(position);
            undoViews.put(position, view);
            // The callback is told before the undo view appears, in the order SwipeUndoCallback
            // documents.
            callback.onUndoShown(view, position);
            showUndoView(view);
            // Collapses the row to zero height through the override of restoreViewPresentation(View) in this class.
            restoreViewPresentation(view);
        }
    }

    /**
     * Marks the item as dismissed and notifies the callback.
     */
    @Override
    protected void performDismiss(final View dismissView, final int dismissPosition) {
        super.performDismiss(dismissView, dismissPosition);
        // Dismissed views and positions are only queued here; they are applied and cleared in finalizeDismiss().
        dismissedViews.add(dismissView);
        dismissedPositions.add(dismissPosition);
        callback.onDismiss(dismissView, dismissPosition);
    }

    /**
     * Returns whether there are pending undo actions.
     */
    public boolean hasPendingUndo() {
        // Stays true after undoAll() until finalizeDismiss() flushes, because performDismiss() does not touch undoPositions.
        return !undoPositions.isEmpty();
    }

    /**
     * Dismisses all items that are pending undo.
     * If there are no pending undo's, this does nothing.
     */
    public void undoAll() {
        // performDismiss() does not modify undoPositions, so the loop does not change the collection it walks.
        // The positions remain pending until finalizeDismiss() recomputes them.
        for (int position : undoPositions) {
            View v = undoViews.get(position);
            performDismiss(v, position);
        }
    }

    private void showUndoView(final View view) {
        // The content view is hidden before the undo view fades in from alpha 0 to 1.
        callback.getPrimaryView(view).setVisibility(View.GONE);
        View undoView = callback.getUndoView(view);
        undoView.setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(undoView, "alpha", new float[]{0.0f, 1.0f}).start();
    }

    private void showContentView(final View view) {
        callback.getPrimaryView(view).setVisibility(View.VISIBLE);
        // Only visibility is restored here; the row height set by restoreViewPresentation(View) is not reset.
        callback.getUndoView(view).setVisibility(View.GONE);
    }

    /**
     * Applies the queued dismissals and keeps the undo positions that remain.
     */
    @Override
    protected void finalizeDismiss() {
        // Flushes only when both getActiveDismissCount() and getActiveSwipeCount() are 0; otherwise dismissals keep accumulating for a
        // later call.
        if (getActiveDismissCount() == 0 && getActiveSwipeCount() == 0) {

            // Views and positions are handed over before the queues are cleared below.
            restoreViewPresentations(dismissedViews);
            notifyCallback(dismissedPositions);

            // The helper's result replaces undoPositions entirely, and is computed before
            // dismissedPositions is cleared.
            Collection<Integer> remainingUndoPositions =
                    processDeletions(undoPositions, dismissedPositions);

            Map<Integer, View> remainingUndoViews = new HashMap<Integer, View>();
            for (int position : undoPositions) {
                Collection<Integer> newPositions = processDeletions(Collections.singleton(position), dismissedPositions);
                if (!newPositions.isEmpty()) {
                    remainingUndoViews.put(newPositions.iterator().next(), undoViews.get(position));
                }
            }
            undoViews.clear();
            undoViews.putAll(remainingUndoViews);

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
    protected void restoreViewPresentation(final View view) {
        super.restoreViewPresentation(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Height 0 keeps the row in the list but takes no space. The params must be set back for
        // the change to apply.
        params.height = 0;
        view.setLayoutParams(params);
    }

    /**
     * Returns the positions that stay pending once the dismissed positions leave the list: a
     * dismissed position drops out, and every other one moves up by the number of dismissed
     * positions below it. The library keeps its own helper for this package-private.
     */
    private static Collection<Integer> processDeletions(final Collection<Integer> positions, final List<Integer> dismissedPositions) {
        Collection<Integer> result = new LinkedList<Integer>();
        for (int position : positions) {
            if (dismissedPositions.contains(position)) {
                continue;
            }
            int newPosition = position;
            for (int dismissedPosition : dismissedPositions) {
                if (dismissedPosition < position) {
                    newPosition--;
                }
            }
            result.add(newPosition);
        }
        return result;
    }
}
