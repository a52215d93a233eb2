/*
 * Runs a timed, one-at-a-time sequence of circular-reveal highlights over a list of
 * FeatureDiscoveryView items. showFeature reveals both circles of the item at the given index, and
 * each circle hides itself after the item's duration. One second after that, a Timer moves to the
 * next index; after the last item, a local ACTION_NOTIFY_DISCOVERED_FEATURES_FINISH broadcast is
 * sent. The shared currentIndex and timer let stop freeze the sequence and dismiss skip ahead.
 * View work is posted to the circles or to a main-looper handler because the Timer fires on its
 * own thread.
 */
package com.jalletec.indoona.app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.core.model.FeatureDiscoveryView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FeatureDiscoveryHelper {
    private static FeatureDiscoveryHelper instance;

    /**
     * Cached by setFeatures and read only by start. The other methods use features.size().
     */
    private int featureCount = 0;

    private int currentIndex = 0;

    private Timer timer;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Package-visible and replaced wholesale by setFeatures. It starts empty, so stop and dismiss
     * do nothing before any features are set.
     */
    List<FeatureDiscoveryView> features = new ArrayList<FeatureDiscoveryView>();

    /**
     * Return the singleton instance of the helper class
     * @return instance
     */
    public static FeatureDiscoveryHelper getInstance(){
        if(instance == null){
            instance = new FeatureDiscoveryHelper();
        }
        return instance;
    }

    /**
     * Call this before start. An empty list makes start do nothing.
     */
    public void setFeatures(List<FeatureDiscoveryView> features){
        this.features = features;
        this.featureCount=features.size();
    }

    public void start(){
        if(featureCount!=0){
            showFeature(0);
        }
    }

    public void stop(){
        if(timer!=null) {
            timer.cancel();
            timer.purge();
        }
        // Hides the current item's circles at once, with no animation. The index check covers an
        // empty or shortened list.
        if(features.size()>currentIndex) {
            FeatureDiscoveryView feature = features.get(currentIndex);
            feature.getFeatureDescriptionCircle().setVisibility(View.INVISIBLE);
            feature.getFeatureCircle().setVisibility(View.INVISIBLE);
        }
    }

    public void showFeature(int currentIndex){
        this.currentIndex = currentIndex;
        // An index outside the list throws from get, so callers must pass a position below
        // features.size().
        final FeatureDiscoveryView feature = features.get(this.currentIndex);
        final RelativeLayout descriptionCircle = feature.getFeatureDescriptionCircle();
        // The reveals are posted so they run on the UI thread after layout. This matters when
        // showFeature is called from the Timer thread.
        descriptionCircle.post(new Runnable() {
            public void run() {
                revealCircle(descriptionCircle,feature.getFeatureDiscoveryDuration());
            }
        });

        final RelativeLayout featureCircle = feature.getFeatureCircle();
        featureCircle.post(new Runnable() {
            public void run() {
                revealCircle(featureCircle, feature.getFeatureDiscoveryDuration());
            }
        });

        // The advance delay is the display time plus one second. For example, a 3000 ms feature
        // hides at 3000 ms and the next one starts at 4000 ms.
        int showTime = feature.getFeatureDiscoveryDuration() + 1000;

        // Any earlier timer is cancelled so only one advance is pending. A fresh Timer is needed
        // because a cancelled Timer cannot schedule again.
        if(timer!=null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();

        timer.schedule(new TimerTask() {
                           public void run() {
                               // Runs on the Timer thread. It moves to the next index if one
                               // exists; otherwise it cancels the timer and announces the end of
                               // the sequence.
                               if (features.size() > FeatureDiscoveryHelper.this.currentIndex + 1) {
                                   FeatureDiscoveryHelper.this.currentIndex = FeatureDiscoveryHelper.this.currentIndex + 1;
                                   showFeature(FeatureDiscoveryHelper.this.currentIndex);
                               } else {
                                   timer.cancel();
                                   Intent discoveredFeaturesServiceIntent = new Intent("ACTION_NOTIFY_DISCOVERED_FEATURES_FINISH");
                                   android.support.v4.content.LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(discoveredFeaturesServiceIntent);
                               }
                           }
                       },
                showTime
        );
    }

    /**
     * Hides the circles at the given index, then steps on from the currentIndex field. Because
     * dismiss passes that same field, this shows the next feature or broadcasts the finish.
     */
    private void hideAndAdvance(final int currentIndex) {

            hideFeature(currentIndex);
        if(features.size()>this.currentIndex+1) {
            showFeature(this.currentIndex + 1);
        }else{
            Intent discoveredFeaturesServiceIntent = new Intent("ACTION_NOTIFY_DISCOVERED_FEATURES_FINISH");
            android.support.v4.content.LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(discoveredFeaturesServiceIntent);
        }
    }

    public void hideFeature(final int featureIndex) {
        final FeatureDiscoveryView feature = features.get(featureIndex);
        final RelativeLayout descriptionCircle = feature.getFeatureDescriptionCircle();

        descriptionCircle.post(new Runnable() {
            public void run() {
                hideCircle(descriptionCircle);
            }
        });

        final RelativeLayout featureCircle = feature.getFeatureCircle();
        featureCircle.post(new Runnable() {
            public void run() {
                hideCircle(featureCircle);
            }
        });
    }

    /**
     * Cancels the pending timed advance first, so a manual skip does not also advance a second
     * time.
     */
    public void dismiss() {
        if(timer!=null) {
            timer.cancel();
            timer.purge();
        }
        if(features.size()>currentIndex) {
            hideAndAdvance(currentIndex);
        }
    }

    @SuppressLint("NewApi")
    private void revealCircle(final RelativeLayout circle,int visibilityTime){
        circle.setVisibility(View.VISIBLE);

        // The centre is the middle of the view and the final radius is half its larger side, so a
        // 200x120 circle reveals from (100, 60) out to radius 100.
        final int cx = circle.getMeasuredWidth() / 2;
        final int cy = circle.getMeasuredHeight() / 2;

        int finalRadius = Math.max(circle.getWidth(), circle.getHeight())/2;
        // The view is made visible even when it is not attached, but the reveal and the timed hide
        // run only once it is attached.
        if (ViewCompat.isAttachedToWindow(circle)) {
            Animator anim =
                    io.codetail.animation.ViewAnimationUtils.createCircularReveal(circle, cx, cy, 0, finalRadius);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(500);
            anim.start();
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideCircle(circle);
                }
            }, visibilityTime);


        }
    }


    @SuppressLint("NewApi")
    private void hideCircle(final RelativeLayout circle) {
        final int cx = circle.getMeasuredWidth() / 2;
        final int cy = circle.getMeasuredHeight() / 2;
        // The integer division happens before the float conversion, so a view 201 pixels wide
        // starts shrinking from radius 100.
        float initialRadius = circle.getWidth()/2;
        if (ViewCompat.isAttachedToWindow(circle)) {

            Animator anim =
                    io.codetail.animation.ViewAnimationUtils.createCircularReveal(circle, cx, cy, initialRadius, 0);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(500);

            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    // Visibility is cleared only when the collapse ends, so the view stays visible
                    // while it shrinks. If the view is not attached, nothing runs and it keeps its
                    // visibility.
                    circle.setVisibility(View.INVISIBLE);
                }
            });
            anim.start();
        }

    }
}
