package com.jalletec.indoona.app.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ViewSwitcher;

/**
 * Two children of a ViewSwitcher, found by id, with a call to bring each one in. The change
 * fades, and asking for the child already shown does nothing.
 */
public class ViewSwitcherPair {

    private ViewSwitcher switcher;
    private View firstView;
    private View secondView;

    public ViewSwitcherPair(Context context, ViewSwitcher switcher, int firstId, int secondId) {
        this.switcher = switcher;
        this.firstView = switcher.findViewById(firstId);
        this.secondView = switcher.findViewById(secondId);
        switcher.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        switcher.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
    }

    public void showFirst() {
        show(firstView);
    }

    public void showSecond() {
        show(secondView);
    }

    private void show(View view) {
        if (switcher.getCurrentView() != view) {
            switcher.setDisplayedChild(switcher.indexOfChild(view));
        }
    }

    public View getFirstView() {
        return firstView;
    }

    public View getSecondView() {
        return secondView;
    }
}
