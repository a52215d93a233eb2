/*
 * Runs the camera capture screen for photo or video and returns a captured media Uri to its
 * caller. The static starters build an intent naming the content fragment, side fragment, title
 * and a type, 0 for video and 1 for photo, which becomes mode. onCreate detects camera features
 * once, then adds the content fragment on the back stack. showPreview pushes
 * CameraConfirmationFragment on top, onRefresh pops it back, and onResultReady finishes with the
 * Uri when the expected request returns OK.
 */
package com.jalletec.indoona.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.fragment.CameraConfirmationFragment;
import com.jalletec.indoona.app.fragment.CameraRecorderFragment;
import com.jalletec.indoona.app.media_recorder.camera.CameraConfig;

public class CameraRecorderActivity extends BaseActivity {
    private static final String TAG = CameraRecorderActivity.class.getCanonicalName();
    public static final String EXTRA_CONTENT_FRAGMENT = TAG + ".EXTRA_CONTENT_FRAGMENT";
    public static final String EXTRA_SIDE_FRAGMENT = TAG + ".EXTRA_SIDE_FRAGMENT";
    public static final String EXTRA_TITLE = TAG + ".EXTRA_TITLE";
    public static final String EXTRA_TYPE = TAG + ".EXTRA_TYPE";
    public static final String EXTRA_STATUS = TAG + ".EXTRA_STATUS";
    private static final String photoFragmentClass = CameraRecorderFragment.class.getCanonicalName();

    /**
     * Used as the log tag. It starts as the activity's class name and becomes the content
     * fragment's name once one is loaded.
     */
    private String currentFragmentTag = TAG;
    /**
     * 0 from startVideoRecorder and 1 from startPhotoRecorder; it stays 0 when EXTRA_TYPE is
     * absent. It chooses the lookup in onBackPressed and fills a missing argument bundle in
     * addFragment.
     */
    private int mode;

    private static Intent createIntent(Activity caller, String title, String contentFragment, String sideFragment,
            Bundle args, int type) {
        Intent intent = new Intent(caller, CameraRecorderActivity.class);
        intent.putExtra(EXTRA_TITLE, title);

        intent.putExtra(EXTRA_CONTENT_FRAGMENT, contentFragment);
        intent.putExtra(EXTRA_SIDE_FRAGMENT, sideFragment);
        intent.putExtra(EXTRA_TYPE, type);

        // args are copied last, so any key in args that matches one of the EXTRA_ keys replaces
        // the value put above.
        if (args != null)
            intent.putExtras(args);

        return intent;
    }

    public static void startForResult(Fragment caller, String title, String contentFragment, String sideFragment,
            Bundle args, int requestCode, int type) {
        // A fragment that is not attached starts nothing, with no error; otherwise the result is
        // delivered to the fragment.
        if (caller == null || caller.getActivity() == null)
            return;
        caller.startActivityForResult(createIntent(caller.getActivity(), title, contentFragment, sideFragment,
                args, type), requestCode);
    }

    public static void startForResult(Activity caller, String title, String contentFragment, String sideFragment,
            Bundle args, int requestCode, int type) {
        if (caller == null)
            return;
        caller.startActivityForResult(createIntent(caller, title, contentFragment, sideFragment,
                args, type), requestCode);
    }

    public static void startVideoRecorder(Fragment caller, String sidePanelClass, Bundle args,
            int resultCode) {
        // Both starters launch CameraRecorderFragment, since photoFragmentClass is its canonical
        // name; only the title and the type differ.
        startForResult(caller, Indoona.getAppContext().getString(R.string.media_recorder_activity_video_launch),
                photoFragmentClass, sidePanelClass, args, resultCode, 0);
    }

    public static void startPhotoRecorder(Fragment caller, String sidePanelClass, Bundle args,
            int resultCode) {
            startForResult(caller, Indoona.getAppContext().getString(R.string.media_recorder_activity_photo_launch), CameraRecorderFragment.class
                .getCanonicalName(), sidePanelClass, args, resultCode, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Below Honeycomb the action bar is also hidden, on top of the fullscreen flag.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            if (getSupportActionBar() != null)
                getSupportActionBar().hide();

        // Detection runs only when features are not yet detected. Any exception ends the activity
        // with RESULT_CANCELED before a layout is set.
        try {
            if (!CameraConfig.isFeaturesDetected()) {
                CameraConfig.detectCameraFeatures(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Intent i = new Intent();
            setResult(RESULT_CANCELED, i);
            i.putExtra("ERROR", true);
            finish();
            return;
        }

        setContentView(R.layout.activity_child);
        // mode is read before loadContentFragment so that addFragment can use it.
        if (getIntent().hasExtra(EXTRA_TYPE)) {
            Bundle data = getIntent().getExtras();
            mode = data.getInt(EXTRA_TYPE);
        }
        loadContentFragment(savedInstanceState);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {

        // Returning false means no panel menu is shown on this screen.
        return false;
    }

    @Override
    protected String getLogTag() {
        return currentFragmentTag;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void loadContentFragment(Bundle savedInstanceState) {
        if (getIntent().hasExtra(EXTRA_CONTENT_FRAGMENT)) {
            Bundle data = getIntent().getExtras();
            String contentFragmentName = data.getString(EXTRA_CONTENT_FRAGMENT);

            // Added only on first creation; after recreation the FragmentManager restores it. The
            // tag is updated in both cases.
            if (savedInstanceState == null) {
                // Launch first fragment
                addFragment(R.id.frame_content, contentFragmentName, getIntent().getExtras(), contentFragmentName);

            }
            currentFragmentTag = contentFragmentName;
        }
    }

    private void addFragment(int resourceId, String fragmentClassName, Bundle b, String tag) {
        View view = findViewById(resourceId);
        if (view != null) {
            Fragment fragment = Fragment.instantiate(this, fragmentClassName);

            // From loadContentFragment, b is the intent extras, non-null because hasExtra passed
            // and already holding EXTRA_TYPE, so mode is injected only when a caller passes null.
            if (b == null) {
                b = new Bundle();
                b.putInt(EXTRA_TYPE, mode);
            }
            fragment.setArguments(b);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            ft.replace(resourceId, fragment, tag);
            // Each fragment goes on the back stack under its tag, so popping one returns to the
            // fragment beneath.
            ft.addToBackStack(tag);
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == android.R.id.home) {
            navigateToParent();
        } else
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Pushes the confirmation screen over the recorder with the captured file path, the media type
     * and its own fragment name.
     */
    public void showPreview(String path, int TYPE) {
        Bundle b = new Bundle();
        b.putString("PATH", path);
        b.putInt(EXTRA_TYPE, TYPE);
        b.putString(EXTRA_CONTENT_FRAGMENT, CameraConfirmationFragment.class.getCanonicalName());

        addFragment(R.id.frame_content, CameraConfirmationFragment.class.getCanonicalName(), b,
                CameraConfirmationFragment.class.getCanonicalName());
    }

    @Override
    protected void onResultReady(int requestCode, int resultCode, Intent data) {
        super.onResultReady(requestCode, resultCode, data);
        // Only request 11212 with RESULT_OK is handled. A fresh Intent carries just the Uri, so
        // other extras from the returned data are not passed on.
        if (requestCode == 11212 && resultCode == RESULT_OK) {
            Uri resultUri = data.getData();
            data = new Intent();
            data.setData(resultUri);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    public void onRefresh() {
        FragmentManager fm = getSupportFragmentManager();
        // Pops the top back stack entry, for example leaving the preview and returning to the
        // recorder.
        fm.popBackStack();
    }

    @Override
    public void onBackPressed() {
        Fragment f = null;
        // Both branches look up the CameraRecorderFragment tag. While that fragment is added,
        // Back finishes the activity, and super.onBackPressed() still runs.
        if (mode == 1)
            f = getSupportFragmentManager().findFragmentByTag(
                    CameraRecorderFragment.class.getCanonicalName());
        else if (mode == 0)
            f = getSupportFragmentManager()
                    .findFragmentByTag(photoFragmentClass);
        if (f != null && f.isAdded())
            finish();
        super.onBackPressed();
    }


}
