/*
 * Shows and hides a banner container by sliding it vertically. show sets the label text, click
 * handler and background, and slides the container in only when it is not already visible. hide
 * slides it out and sets it GONE. Both use the shared animationDuration in milliseconds.
 */
package com.jalletec.indoona.app.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.jalletec.indoona.R;

public class SlideUtils {

    static private int animationDuration = 400;

    /**
     * Can be called again on a visible banner to change its text, background and handler without
     * animating it again. The container must contain a TextView with id R.id.label.
     */
    public static void show(final ViewGroup container, final String text, final int bgResId, final Runnable onClick) {
        // Set text
        ((TextView) container.findViewById(R.id.label)).setText(text);
        // Set onClick listener
        if (onClick != null) {
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClick.run();
                }
            });
        } else {
            // Clearing the listener stops a handler from an earlier show call from staying active.
            container.setOnClickListener(null);
        }
        // Set background resource
        container.setBackgroundResource(bgResId);

        // If it's not already visible, make it visible with an animation
        if (container.getVisibility() != View.VISIBLE) {
            container.setVisibility(View.VISIBLE);
            // The Y start of -1 relative to the view itself places it one full height above its
            // position, so it slides down into place.
            TranslateAnimation animate = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -1f,
                    Animation.RELATIVE_TO_SELF, 0);
            animate.setDuration(animationDuration);
            container.startAnimation(animate);
        }
    }

    /**
     * Does nothing when the container is not visible. Otherwise the animation ends one full height
     * above the view's position.
     */
    public static void hide(final ViewGroup container) {
        // If it's visible, hide it with an animation
        if (container.getVisibility() == View.VISIBLE) {
            TranslateAnimation animate = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -1f);
            animate.setDuration(animationDuration);
            container.startAnimation(animate);
            // Hide the view for good
            container.setVisibility(View.GONE);
        }
    }

}
