/*
 * Shows one of two third-party app fragments in a single content frame, chosen by a boolean extra,
 * and passes the launching intent's extras to it as arguments. The choice is made only on first
 * creation, and after recreation the fragment manager restores the fragment that was chosen.
 */
package com.jalletec.indoona.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.fragment.ThirdPartyAppChannelsFragment;
import com.jalletec.indoona.app.fragment.ThirdPartyAppFragment2;

public class ThirdPartyAppManageActivity extends BaseActivity {
    private static final String TAG = ThirdPartyAppManageActivity.class.getCanonicalName();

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
            // The default of true means a missing key picks ThirdPartyAppFragment2. Only an
            // explicit false shows the channels fragment. The key is a plain string literal rather
            // than a constant.
            if(extras.getBoolean("EXTRA_THIRD_PARTY_WEB", true))
                showFragment(ThirdPartyAppFragment2.class.getCanonicalName(), extras );
            else
                showFragment(ThirdPartyAppChannelsFragment.class.getCanonicalName(), extras);
        }
    }

    public void showFragment(String className, Bundle extras){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Whichever fragment is chosen gets the same extras as its arguments. It replaces the
        // frame's content without a back stack entry.
        Fragment fragment = Fragment.instantiate(this, className, extras);
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commit();
    }

}
