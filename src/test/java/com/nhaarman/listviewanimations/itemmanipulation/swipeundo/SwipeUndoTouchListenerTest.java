/*
 * Checks under Robolectric how SwipeUndoTouchListener treats swiped rows. A fling puts a row into
 * a pending-undo state, and dismissing another item shifts the positions still pending. A second
 * fling on a pending row dismisses it. The callback appends one string per call to calls, so the
 * last assertion checks the order of all callbacks at once. A second test checks that an
 * AbstractSwipeUndoAdapter refuses to build rows before it has a list view.
 */
package com.nhaarman.listviewanimations.itemmanipulation.swipeundo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.nhaarman.listviewanimations.util.AbsListViewWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwipeUndoTouchListenerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so each test starts with an empty list.
	 */
	private final List<String> calls = new ArrayList<String>();

	private final SwipeUndoCallback callback = new SwipeUndoCallback() {
		@Override
		public View getPrimaryView(View view) {
			return ((ViewGroup) view).getChildAt(0);
		}

		@Override
		public void onUndoShown(View view, int position) {
			calls.add("undoShown " + position);
		}

		@Override
		public View getUndoView(View view) {
			return ((ViewGroup) view).getChildAt(1);
		}

		@Override
		public void onDismiss(View dismissView, int dismissPosition) {
			calls.add("dismiss " + dismissPosition);
		}

		@Override
		public void onDismiss(ViewGroup listView, int[] reverseSortedPositions) {
			// Only the first position is recorded, so directDismiss(5) is logged as "removed 1
			// from 5".
			calls.add("removed " + reverseSortedPositions.length + " from " + reverseSortedPositions[0]);
		}
	};

	private View row() {
		FrameLayout row = new FrameLayout(context);
		row.addView(new View(context));
		row.addView(new View(context));
		// The undo view starts hidden so the test can see the fling show it.
		row.getChildAt(1).setVisibility(View.GONE);
		// The 50 px height is nonzero, so the 0 asserted later can only come from the fling.
		row.setLayoutParams(new AbsListView.LayoutParams(100, 50));
		return row;
	}

	@Test
	public void swipedItemsWaitForUndoAndDismissalsShiftThePendingOnes() {
		SwipeUndoTouchListener listener = new SwipeUndoTouchListener(new AbsListViewWrapper(new ListView(context)), callback);
		View third = row();
		listener.afterViewFling(third, 3);
		// Only this row's position matters: it is the pending item that shifts from 7 to 6.
		listener.afterViewFling(row(), 7);

		assertEquals(View.GONE, ((ViewGroup) third).getChildAt(0).getVisibility());
		assertEquals(View.VISIBLE, ((ViewGroup) third).getChildAt(1).getVisibility());
		assertEquals(0, third.getLayoutParams().height);
		assertTrue(listener.hasPendingUndo());
		assertTrue(listener.willLeaveDataSetOnFling(third, 3));

		// item 5 leaves the list: the pending item 7 becomes item 6, item 3 keeps its place
		listener.directDismiss(5);
		assertTrue(listener.willLeaveDataSetOnFling(third, 3));
		assertTrue(listener.willLeaveDataSetOnFling(third, 6));
		assertFalse(listener.willLeaveDataSetOnFling(third, 7));

		// a second swipe on a pending item dismisses it and shows its content again
		listener.afterViewFling(third, 3);
		assertEquals(View.VISIBLE, ((ViewGroup) third).getChildAt(0).getVisibility());
		assertEquals(View.GONE, ((ViewGroup) third).getChildAt(1).getVisibility());
		// The dismissal of 5 is logged before the second fling's "dismiss 3", so the calls are
		// recorded in the order they happened.
		assertArrayEquals(new String[]{"undoShown 3", "undoShown 7", "removed 1 from 5", "dismiss 3"}, calls.toArray());
	}

	@Test
	public void anAdapterWithoutItsListViewRefusesToBuildRows() {
		AbstractSwipeUndoAdapter adapter = new AbstractSwipeUndoAdapter() {
		};
		try {
			adapter.getView(0, null, null);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("setAbsListView()"));
		}
	}
}
