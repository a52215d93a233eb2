/*
 * Hosts the avatar editing screen in a single content frame. On first creation it reads the launch
 * extras. When EXTRA_STARTING_SECTION is present, it marks the screen as not coming from
 * registration and reads the avatar media flag, without adding a fragment. Otherwise it treats the
 * launch as registration and shows AvatarEditFragment with the same extras. Both flags are written
 * to the saved state, and recreation reads back isFromRegistration.
 */
package com.jalletec.indoona.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.fragment.AvatarEditFragment;

public class AvatarImageActivity extends BaseActivity {
    private static final String TAG = AvatarImageActivity.class.getCanonicalName();
    public static final String EXTRA_STARTING_SECTION = TAG + ".EXTRA_STARTING_SECTION";

    private static final String EXTRA_IS_FROM_REGISTRATION = "EXTRA_IS_FROM_REGISTRATION";

    private boolean isFromRegistration = false;
    private boolean isAvatarMedia = false;

    private static final String EXTRA_AVATAR_MEDIA = "EXTRA_AVATAR_MEDIA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_content_frame);

        // Retrieve data to launch the show
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // The extras may be null here; a null bundle falls to the registration branch, and the
            // fragment then gets null arguments.
            if (extras != null && extras.containsKey(EXTRA_STARTING_SECTION)) {
                isFromRegistration = false;
                if (extras.containsKey(EXTRA_AVATAR_MEDIA)) {
                    isAvatarMedia = extras.getBoolean(EXTRA_AVATAR_MEDIA);
                }

            } else {
                isFromRegistration = true;
                showFragment(AvatarEditFragment.class.getCanonicalName(), extras, false);
            }
        } else {
            // On recreation no fragment is added here, because the FragmentManager restores the
            // one already shown.
            isFromRegistration = savedInstanceState.getBoolean(EXTRA_IS_FROM_REGISTRATION);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_IS_FROM_REGISTRATION, isFromRegistration);
        outState.putBoolean(EXTRA_AVATAR_MEDIA, isAvatarMedia);
    }

    /**
     * Replaces whatever is in content_frame; pushBackStack decides whether Back returns to the
     * fragment that was replaced.
     */
    private void showFragment(String fragmentName, Bundle args, boolean pushBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment f = Fragment.instantiate(this, fragmentName, args);

        ft.replace(R.id.content_frame, f);
        if (pushBackStack)
            ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

}
