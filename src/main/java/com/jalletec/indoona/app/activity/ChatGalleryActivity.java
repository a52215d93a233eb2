/*
 * Hosts a ChatGalleryFragment in a plain content frame. The three gallery item events (refresh,
 * open file, play media) go to whichever GalleryCallbacks object was registered last.
 */
package com.jalletec.indoona.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.fragment.ChatGalleryFragment;
import com.jalletec.indoona.app.fragment.SwipeGalleryItemFragment;

/**
 * Hosts the chat gallery and forwards the gallery item actions to the registered callbacks.
 */
public class ChatGalleryActivity extends BaseActivity implements SwipeGalleryItemFragment.GalleryItemListener {

    private static final String CLASS_TAG = ChatGalleryActivity.class.getCanonicalName();

    @Override
    protected String getLogTag() {
        return CLASS_TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_content_frame);

        // The fragment is added only on a fresh start; after a restore the fragment manager brings
        // back the existing one.
        if (savedInstanceState == null) {
            showFragment(ChatGalleryFragment.class.getCanonicalName(), getIntent().getExtras());
        }
    }

    /**
     * Set through setGalleryCallbacks; the event methods call it without a null check, so a
     * callback has to be registered before the first gallery event arrives.
     */
    private GalleryCallbacks galleryCallbacks;

    public void setGalleryCallbacks(GalleryCallbacks callbacks) {
        this.galleryCallbacks = callbacks;
    }

    public void showFragment(String fragment, Bundle extras) {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        // No tag is given, so the fragment can only be found by its container id.
        fm.replace(R.id.content_frame, Fragment.instantiate(this, fragment, extras));
        fm.commit();
    }

    @Override
    public void onRefresh() {
        galleryCallbacks.refresh();
    }

    @Override
    public void onFileClicked(String mediaId, String mediaParams) {
        galleryCallbacks.openFile(mediaId, mediaParams);
    }

    @Override
    public void onPlayMedia(String mediaId, String mediaParams) {
        galleryCallbacks.playMedia(mediaId, mediaParams);
    }

    /**
     * Receives the gallery actions forwarded by this activity.
     */
    public interface GalleryCallbacks {

        void refresh();

        void playMedia(String mediaId, String mediaParams);

        void openFile(String mediaId, String mediaParams);
    }
}
