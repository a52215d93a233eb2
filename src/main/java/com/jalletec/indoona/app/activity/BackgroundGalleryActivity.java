/*
 * Opens ChatWallpaperFragment in a single content frame and passes the launch extras through
 * unchanged as its arguments.
 */
package com.jalletec.indoona.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.fragment.ChatWallpaperFragment;

public class BackgroundGalleryActivity extends BaseActivity {
    private static final String TAG = BackgroundGalleryActivity.class.getCanonicalName();

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_content_frame);
        // Runs only on first creation; after recreation the FragmentManager restores the fragment,
        // and replacing here would discard it for a fresh copy.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();

            String startSection = ChatWallpaperFragment.class.getCanonicalName();
            showFragment(startSection, extras);
        }
    }

    /**
     * Replaces the frame contents without adding a back stack entry, so Back never returns to an
     * earlier fragment in this frame.
     */
    public void showFragment(String fragmentName, Bundle args) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment f = Fragment.instantiate(this, fragmentName, args);

        ft.replace(R.id.content_frame, f);
        ft.commit();
    }
}
