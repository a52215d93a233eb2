/*
 * Checks the chat's emoji panel. With "hi " typed and the cursor at its end, tapping the first
 * emoji of the visible grid appends that emoji to the input. One touch press and release on the
 * panel's backspace then removes it, leaving "hi ".
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.testing.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentEmojiTest {

	/**
	 * Depth-first search that returns the first GridView that is actually shown, skipping grids
	 * that exist but are hidden; it returns null if none is shown.
	 */
	private static GridView shownGrid(View view) {
		if (view instanceof GridView && view.isShown())
			return (GridView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				GridView grid = shownGrid(((ViewGroup) view).getChildAt(i));
				if (grid != null)
					return grid;
			}
		return null;
	}

	@Test
	public void anEmojiTappedInThePanelGoesIntoTheMessageAndBackspaceTakesItOut() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Screens.storeOfflineConfig();
		ChatActivity chat = Screens.start(new Intent(app, ChatActivity.class)
				.putExtra(ChatActivity.EXTRA_PEER_JID, "bob@chat.test"));
		View screen = chat.getWindow().getDecorView();
		EditText input = (EditText) screen.findViewById(R.id.compose_et);
		input.setText("hi ");
		// The emoji goes in at the cursor, index 3, which is the end of "hi ".
		input.setSelection(3);

		screen.findViewById(R.id.emoji_ib).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.footer_panel).getVisibility());
		GridView emojis = shownGrid(screen.findViewById(R.id.emoji_fragment));
		// Position 0 goes through the grid's item click listener, so the first emoji is inserted.
		emojis.performItemClick(emojis.getChildAt(0), 0, 0);
		assertEquals("hi \uD83D\uDE04", input.getText().toString());

		// The backspace key acts when pressed.
		View backspace = screen.findViewById(R.id.emojis_backspace);
		// A down event and then an up event at time 0 and point 0,0 make one press. The assertion
		// shows that the emoji's two chars are removed in that single step.
		backspace.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		backspace.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("hi ", input.getText().toString());
	}
}
