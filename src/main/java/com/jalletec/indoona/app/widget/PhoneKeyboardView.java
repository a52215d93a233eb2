package com.jalletec.indoona.app.widget;

import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * The dial pad. Its keys carry KeyEvent key codes (KEYCODE_0 to KEYCODE_9, KEYCODE_STAR,
 * KEYCODE_POUND), and a long press is broadcast locally with the key's label instead of typing it.
 */
public class PhoneKeyboardView extends KeyboardView {

	private static final String TAG = PhoneKeyboardView.class.getCanonicalName();
	public static final String ACTION_KEYBOARD_LONG_PRESSED = TAG + ".ACTION_KEYBOARD_LONG_PRESSED";
	public static final String EXTRA_KEYBOARD_LONG_PRESSED_LABEL = TAG + ".EXTRA_KEYBOARD_LONG_PRESSED_LABEL";

	public PhoneKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean onLongPress(Keyboard.Key key) {
		Intent intent = new Intent(ACTION_KEYBOARD_LONG_PRESSED);
		intent.putExtra(EXTRA_KEYBOARD_LONG_PRESSED_LABEL, key.label != null ? key.label.toString() : null);
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
		return true;
	}

	/**
	 * The tone index of a key code: 0 to 9 for the digits, 10 for star, 11 for pound, and -1 for
	 * any other key.
	 */
	public int toKeyIndex(int keyCode) {
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			return keyCode - KeyEvent.KEYCODE_0;
		} else if (keyCode == KeyEvent.KEYCODE_STAR) {
			return 10;
		} else if (keyCode == KeyEvent.KEYCODE_POUND) {
			return 11;
		}
		return -1;
	}
}
