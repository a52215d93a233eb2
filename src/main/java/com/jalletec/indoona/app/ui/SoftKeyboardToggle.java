/*
 * Swaps a container panel with the soft keyboard in the same screen area, sizing the panel to the
 * measured keyboard height. A global layout listener on the watched view derives the keyboard
 * height. It hides the panel when the keyboard appears and shows a deferred panel once the
 * keyboard is gone. toggle either shows the keyboard, hides it with the panel deferred, or shows
 * the panel at once. setVisible reports real visibility changes to the listener.
 */
package com.jalletec.indoona.app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.jalletec.indoona.R;

/**
 * Class SoftKeyboardToggle.java
 */
public class SoftKeyboardToggle {

    private ViewGroup container;
    private View inputView;
    private Context context;
    /**
     * The last visibility reported to the listener. It starts as GONE, so the first
     * setVisible(true) counts as a change.
     */
    private int lastVisibility = View.GONE;

    private int lastKeyboardHeight;
    private boolean keyboardOpen;
    /**
     * Half the soft_keyboard_height dimension. A measured height above this counts as an open
     * keyboard.
     */
    private int keyboardThreshold;
    /**
     * Set when the panel is requested while the keyboard is open. The layout listener shows the
     * panel once the keyboard has closed.
     */
    private boolean pendingShow = false;

    private KeyboardVisibilityListener listener;

    public SoftKeyboardToggle(Context context, ViewGroup container, View inputView, View watchedView, KeyboardVisibilityListener listener) {
        this.context = context;
        this.container = container;
        this.inputView = inputView;
        watchLayout(watchedView);
        this.listener = listener;
        this.keyboardThreshold = context.getResources().getDimensionPixelSize(R.dimen.soft_keyboard_height) / 2;
    }

    private void watchLayout(final View layout) {

        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect r = new Rect();
                layout.getWindowVisibleDisplayFrame(r);
                int screenHeight = layout.getRootView().getHeight();
                // The keyboard height is the root view height minus the bottom of the visible
                // frame, so a 1920-pixel root with the frame ending at 1100 gives 820.
                int keyboardHeight = screenHeight - r.bottom;

                if (keyboardHeight != lastKeyboardHeight) {
                    // A rise of more than 50 pixels since the last layout is taken as the keyboard
                    // opening, so the panel is hidden.
                    if (keyboardHeight - lastKeyboardHeight > 50) {
                        //keyboard became visible
                        setVisible(false);
                    }
                    lastKeyboardHeight = keyboardHeight;
                    if (keyboardHeight > keyboardThreshold) {
                        keyboardOpen = true;
                        if(container != null){
                            ViewGroup.LayoutParams lp = container.getLayoutParams();
                            // The panel takes the keyboard's height, 820 pixels in the example
                            // above, so it fills the same area the keyboard used.
                            lp.height = keyboardHeight;
                            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            container.setLayoutParams(lp);
                        }

                    } else {
                        keyboardOpen = false;
                        if (pendingShow) {
                            setVisible(true);
                            pendingShow = false;
                        }
                    }
                }
            }
        });
    }


    /**
     * Resends the last known visibility to the listener without checking for a change.
     */
    public void notifyVisibility(){
        boolean visible = lastVisibility == View.VISIBLE ;
        listener.onVisibilityChanged(visible);
    }

    /**
     * Returns true when the panel is shown now or will be shown after the keyboard closes. It
     * returns false when the keyboard is brought up instead or there is no container.
     */
    public boolean toggle() {
        boolean visible = false;
        if (container != null) {
            if (container.getVisibility() == View.VISIBLE) {
                // When the panel is already visible, only the keyboard is requested. The layout
                // listener hides the panel when the keyboard height rises.
                showKeyboard();
            } else {
                if (keyboardOpen) {
                    pendingShow = true;
                    hideKeyboard();
                    visible = true;
                } else {
                    setVisible(true);
                    visible = true;
                }
            }
        }
        return visible;
    }


    public void setVisible(boolean visible) {

        if (container != null) {
            if (visible) {
                container.setVisibility(View.VISIBLE);
            } else {
                container.setVisibility(View.GONE);
            }

            // Compared with the stored value so that repeated calls with the same visibility do
            // not notify the listener again.
            boolean change = lastVisibility != container.getVisibility();
            lastVisibility = container.getVisibility();

            if(change)
                 listener.onVisibilityChanged(visible);
        }
    }

    public boolean isVisible() {
        return (container != null && container.getVisibility() == View.VISIBLE);
    }

    protected void hideKeyboard() {
        if (inputView != null) {
            inputView.clearFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        }
    }

    protected void showKeyboard() {
        if (inputView != null) {
            inputView.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(inputView, 0);
        }
    }

    public interface KeyboardVisibilityListener {
        public void onVisibilityChanged(boolean visible);
    }
}
