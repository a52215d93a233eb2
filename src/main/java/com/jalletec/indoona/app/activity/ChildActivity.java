/*
 * Generic container that shows one fragment, named by class in the launch intent, in
 * frame_content. The start methods pack a title, a full-screen flag, content and side fragment
 * names and the caller's extras into one intent. onCreate applies the window mode and action bar
 * settings. loadContentFragment then instantiates the content fragment with all launch extras as
 * its arguments and makes its class name the log tag.
 */
package com.jalletec.indoona.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.jalletec.indoona.R;

/**
 * Simple {@link Activity} hosting a content {@link Fragment} given by its class name.
 */
public class ChildActivity extends BaseActivity {

    private static final String CLASS_TAG = ChildActivity.class.getCanonicalName();

    public static final String EXTRA_CONTENT_FRAGMENT = CLASS_TAG + ".EXTRA_CONTENT_FRAGMENT";

    public static final String EXTRA_SIDE_FRAGMENT = CLASS_TAG + ".EXTRA_SIDE_FRAGMENT";

    public static final String EXTRA_TITLE = CLASS_TAG + ".EXTRA_TITLE";

    public static final String EXTRA_FULL_SCREEN = CLASS_TAG + ".EXTRA_FULL_SCREEN";

    public static final String EXTRA_DISPLAY_HOME_AS_UP_ENABLED = CLASS_TAG + ".EXTRA_DISPLAY_HOME_AS_UP_ENABLED";

    /**
     * loadContentFragment replaces it with the content fragment's class name, so log lines name
     * the hosted screen.
     */
    private String currentTag = CLASS_TAG;

    public static void start(Context ctx, String title, String contentFragment, String sideFragment, Bundle contentExtras) {
        // The plain start always launches in normal, non-full-screen mode.
        startWithFullScreen(ctx, title, false, contentFragment, sideFragment, contentExtras);
    }

    public static void startWithFullScreen(Context ctx, String title, boolean fullScreen, String contentFragment,
                                           String sideFragment, Bundle contentExtras) {
        // A null context starts nothing.
        if (ctx != null) {
            Intent intent = new Intent(ctx, ChildActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_FULL_SCREEN, fullScreen);
            intent.putExtra(EXTRA_CONTENT_FRAGMENT, contentFragment);
            intent.putExtra(EXTRA_SIDE_FRAGMENT, sideFragment);

            if (contentExtras != null) {
                // contentExtras are merged after the fixed extras, so a key equal to one of the
                // EXTRA_ constants overwrites it.
                intent.putExtras(contentExtras);
            }

            // An Activity starts it for a result with request code 65000. Any other Context, such
            // as a service, has no task to join, so FLAG_ACTIVITY_NEW_TASK is set and no result
            // can come back.
            if (ctx instanceof Activity) {
                ((Activity) ctx).startActivityForResult(intent, 65000);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final boolean fullScreen = getIntent().getBooleanExtra(EXTRA_FULL_SCREEN, false);
        // Window features must be requested before the content view is set, so this runs before
        // super.onCreate and setContentView.
        if (fullScreen) {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_child);
        if (fullScreen) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        } else {
            // Up is shown only when the extra is present and true; none of the start methods here
            // set it, so callers building their own intent must add it.
            if (getIntent().hasExtra(EXTRA_DISPLAY_HOME_AS_UP_ENABLED)
                    && getIntent().getExtras().getBoolean(EXTRA_DISPLAY_HOME_AS_UP_ENABLED)
                    && getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            if (getIntent().hasExtra(EXTRA_TITLE)) {
                setTitle(getIntent().getExtras().getString(EXTRA_TITLE));
            }
        }

        loadContentFragment(savedInstanceState);
    }

    @Override
    protected String getLogTag() {
        return currentTag;
    }

    private void loadContentFragment(Bundle savedInstanceState) {
        if (getIntent().hasExtra(EXTRA_CONTENT_FRAGMENT)) {

            String contentFragment = getIntent().getExtras().getString(EXTRA_CONTENT_FRAGMENT);
            // Added only on a fresh start, since after a restore the fragment manager re-creates
            // it under the same tag. currentTag is still reset below on every creation because
            // fields are not restored.
            if (savedInstanceState == null) {
                addFragment(R.id.frame_content, contentFragment, getIntent().getExtras(), contentFragment);
            }

            currentTag = contentFragment;
        }
    }

    // ---------- Utility Methods

    private void addFragment(int resId, String fragment, Bundle extras, String tag) {
        // If the layout has no view with this id, nothing is added.
        if (findViewById(resId) != null) {
            // Create instance of fragment and apply arguments.
            Fragment targetFragment = Fragment.instantiate(this, fragment);
            if (extras != null) {
                // The arguments are the whole launch extras, including this class's own EXTRA_
                // keys.
                targetFragment.setArguments(extras);
            }

            // Add fragment to layout.
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            fm.replace(resId, targetFragment, tag);
            fm.commit();
        }
    }

    // ---------- Overrides

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
