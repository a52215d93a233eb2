/*
 * Hides the floating action button when nested scrolling content moves down and shows it again
 * when it moves up, acting as a CoordinatorLayout behavior. The isEnable flag, set through
 * setEnable, gates both the acceptance of nested scrolls and the hide/show reaction, so with it
 * false only the superclass logic applies.
 */
package com.jalletec.indoona.app.widget.behavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

public class FloatingActionButtonHideOnScrollBehavior extends FloatingActionButton.Behavior {

    boolean isEnable = true;


    /**
     * The (Context, AttributeSet) signature lets CoordinatorLayout create this behavior when it is
     * named in a layout attribute; both arguments are ignored.
     */
    public FloatingActionButtonHideOnScrollBehavior(Context context, AttributeSet attrs) {
        super();
    }


    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // When enabled, an axes value of exactly 2 is accepted outright; any other value, or a
        // disabled flag, defers to the superclass.
        return isEnable ? (nestedScrollAxes == 2) || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes) : super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, final FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        if (isEnable) {
            // Positive dyConsumed means the content scrolled further down, negative means back up;
            // zero changes nothing.
            if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
                child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                    @Override
                    public void onHidden(FloatingActionButton fab) {
                        super.onHidden(fab);
                        // Setting INVISIBLE after the superclass callback fixes the final state,
                        // and the show branch only checks for not VISIBLE, so it can still bring
                        // the button back.
                        fab.setVisibility(View.INVISIBLE);
                    }
                });
            } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
                child.show();
            }
        }
    }

    public void setEnable(boolean isEnable) {
        this.isEnable = isEnable;
    }
}
