/*
 * Shows ThirdPartyAppListFragment in one content frame, handing it the extras of the launching
 * intent as arguments. It is added only when there is no saved state, because on recreation the
 * fragment manager restores the fragment already there.
 */
package com.jalletec.indoona.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.fragment.ThirdPartyAppListFragment;

public class ThirdPartyAppListSettingsActivity extends BaseActivity {
    private static final String TAG = ThirdPartyAppListSettingsActivity.class.getCanonicalName();

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_content_frame);

        if(savedInstanceState==null) {
            Bundle extras = getIntent().getExtras();
            showFragment(ThirdPartyAppListFragment.class.getCanonicalName(), extras);
        }
    }

    public void showFragment(String className, Bundle extras){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The extras become the fragment's arguments. replace clears content_frame first, and
        // since nothing goes on the back stack, back finishes the activity.
        Fragment fragment = Fragment.instantiate(this, className, extras);
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commit();
    }

}
