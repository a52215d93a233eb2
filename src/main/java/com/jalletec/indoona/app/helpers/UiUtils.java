/*
 * Small UI helpers: choosing list item backgrounds by API level, hiding the soft keyboard,
 * resolving a theme attribute to a resource id, and a touch listener that turns taps on a
 * TextView's right compound drawable into clicks.
 */
package com.jalletec.indoona.app.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalletec.indoona.R;

public class UiUtils {

    /**
     * From Honeycomb onward the selector handles the activated state itself, so checked is
     * ignored. Older versions pick a plain colour when checked and a separate selector otherwise.
     */
    public static void setListItemBackground(View view, boolean checked){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setBackgroundResource(R.drawable.selector_list_item_background);
        } else {
            if(checked)
                view.setBackgroundResource(R.color.list_item_activated);
            else
                view.setBackgroundResource(R.drawable.selector_list_item_background_gingerbread);
        }
    }

    public static void hideKeyboard(Activity activity, EditText view) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int getStyledResourceId(Context context, int attrResId, int defaultResId) {
        // Resolves a single attribute, so its value is at index 0. defaultResId is returned when
        // the theme does not define the attribute.
        TypedArray ta = context.obtainStyledAttributes(new int[]{attrResId});

        int result = ta.getResourceId(0, defaultResId);
        // The TypedArray must be recycled after use, and only the resource id is read before that.
        ta.recycle();

        return result;
    }

    /**
     * Fires clickListener only when a touch lands on the right compound drawable of the given
     * TextView. Touches elsewhere return false, so normal text handling continues.
     */
    static public class DrawableClickListener implements View.OnTouchListener {

        private final TextView edittext;
        private final View.OnClickListener clickListener;

        public DrawableClickListener(TextView edittext, View.OnClickListener clickListener) {
            this.edittext = edittext;
            this.clickListener = clickListener;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (isTouchOnDrawable(event)) {
                    clickListener.onClick(v);
                    return true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_DOWN){
                if (isTouchOnDrawable(event)) {
                    return true;
                }
            }

            return false;
        }

        // True when the touch falls on the right compound drawable
        private boolean isTouchOnDrawable(MotionEvent event) {
            // Index 2 of getCompoundDrawables is the right drawable. With a width of 300 and a 48
            // px drawable, any x of 252 or more counts. Padding is not subtracted.
            return event.getX() >= (edittext.getWidth() - edittext.getCompoundDrawables()[2].getBounds().width());
        }
    }
}
