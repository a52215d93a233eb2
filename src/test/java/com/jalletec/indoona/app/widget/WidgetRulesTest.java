/*
 * Exercises three custom widgets directly, without an activity: ExtendedViewPager,
 * RecyclerEmptyView and PhoneKeyboardView. The pager test feeds hand-built touch events through an
 * adapter that reports a zoom state. The list test changes a backing list and notifies the adapter
 * so that the empty view and the list swap visibility. The dial pad test checks the mapping from
 * key codes to indices, and it checks that a long press is broadcast locally, where delivery waits
 * on the main looper.
 */
package com.jalletec.indoona.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a single-pointer event at (10, 10) whose down time equals its event time, with no
	 * meta state, which is enough for the pager to decide whether it accepts the gesture.
	 */
	private static MotionEvent touch(int action) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 10, 10, 0);
	}

	/**
	 * A two-page adapter that also implements ZoomState, so the pager can ask it whether the
	 * current page is zoomed; the test flips zooming directly.
	 */
	static class GalleryAdapter extends PagerAdapter implements ExtendedViewPager.ZoomState {
		boolean zooming;

		@Override
		public boolean isZooming() {
			return zooming;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = new View(container.getContext());
			container.addView(page);
			// The page view itself is returned as the page key, which is why isViewFromObject can
			// compare the two by identity.
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	@Test
	public void thePagerRefusesSwipesWhileThePageIsZoomed() {
		ExtendedViewPager pager = new ExtendedViewPager(context, null);
		GalleryAdapter adapter = new GalleryAdapter();
		pager.setAdapter(adapter);

		adapter.zooming = true;
		// While the adapter reports zooming, the pager neither intercepts nor consumes a down
		// event, so a swipe cannot start.
		assertFalse(pager.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN)));
		assertFalse(pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN)));

		adapter.zooming = false;
		// Once zooming is false, the same down event is consumed again.
		assertTrue(pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN)));
	}

	@Test
	public void theEmptyViewStandsInWhileTheListHasNoItems() {
		final List<String> items = new ArrayList<>();
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				// The count is read live from items, so changing the list and then notifying the
				// adapter is enough to move between the empty and non-empty states.
				return items.size();
			}
		};
		RecyclerEmptyView list = new RecyclerEmptyView(context, null);
		list.setLayoutManager(new LinearLayoutManager(context));
		View empty = new View(context);
		// The empty view is set before the adapter, and attaching an adapter with zero items
		// already shows the empty view and hides the list.
		list.setEmptyView(empty);
		list.setAdapter(adapter);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(View.GONE, list.getVisibility());

		items.add("one");
		// An insert notification alone is enough to swap the visibility of the two views.
		adapter.notifyItemInserted(0);
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());

		items.clear();
		// A full data-set change with zero items swaps them back.
		adapter.notifyDataSetChanged();
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	@Test
	public void theDialPadMapsKeysToTonesAndBroadcastsLongPresses() {
		PhoneKeyboardView pad = new PhoneKeyboardView(context, null);
		// Digits 0 to 9 map to indices 0 to 9, star maps to 10 and pound to 11; any other key,
		// such as delete, gives -1.
		assertEquals(0, pad.toKeyIndex(KeyEvent.KEYCODE_0));
		assertEquals(9, pad.toKeyIndex(KeyEvent.KEYCODE_9));
		assertEquals(10, pad.toKeyIndex(KeyEvent.KEYCODE_STAR));
		assertEquals(11, pad.toKeyIndex(KeyEvent.KEYCODE_POUND));
		assertEquals(-1, pad.toKeyIndex(KeyEvent.KEYCODE_DEL));

		final List<String> labels = new ArrayList<>();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				labels.add(intent.getStringExtra(PhoneKeyboardView.EXTRA_KEYBOARD_LONG_PRESSED_LABEL));
			}
		}, new IntentFilter(PhoneKeyboardView.ACTION_KEYBOARD_LONG_PRESSED));
		// The key is built with a Row that has no parent keyboard, and only its label is set,
		// since the label is all the broadcast carries.
		Keyboard.Key zero = new Keyboard.Key(new Keyboard.Row(null));
		zero.label = "0";
		assertTrue(pad.onLongPress(zero));
		// A local broadcast is delivered through the main looper, so the looper must be idled
		// before the receiver's list is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", labels.get(0));
	}
}
