/*
 * Lets the user pick a country and returns it to the caller. onCreate reads whether phone prefixes
 * should be shown. Once the queue service is ready, a CountryListFragment is placed with that
 * flag. Its onCountrySelected callback puts the chosen PhoneNumber under
 * RESULT_EXTRA_COUNTRY_DIALING_CODE, sets RESULT_OK and finishes.
 */
package com.jalletec.indoona.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.fragment.CountryListFragment;
import com.jalletec.indoona.core.model.PhoneNumber;

/**
 * Shows a country list from which the user can choose one; the choice is returned as the result.
 */
public class CountryListActivity extends BaseActivity implements CountryListFragment.OnCountrySelectedListener {

    private static final String CLASS_TAG = CountryListActivity.class.getCanonicalName();
    public static String EXTRA_SHOW_PHONE_PREFIXES = "EXTRA_SHOW_PHONE_PREFIXES";
    public static String RESULT_EXTRA_COUNTRY_DIALING_CODE = "RESULT_EXTRA_COUNTRY_DIALING_CODE";

    /**
     * Stays false when the launch intent has no extras or lacks the key.
     */
    private boolean showPhonePrefixes = false;

    @Override
    protected String getLogTag() {
        return CLASS_TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_list);

        if (getIntent() != null && getIntent().getExtras() != null) {
            showPhonePrefixes = getIntent().getExtras().getBoolean(EXTRA_SHOW_PHONE_PREFIXES, false);
        }
    }

    @Override
    protected void onQueueServiceReady() {
        super.onQueueServiceReady();
        // The fragment is placed only once the queue service is ready, not in onCreate. There is
        // no saved-state check, so every ready notification replaces the fragment with a new one.
        showCountryFragment(showPhonePrefixes);
    }

    private void showCountryFragment(boolean showPhone) {
        Bundle extras = new Bundle();
        extras.putBoolean(CountryListFragment.KEY_SHOW_PHONE_PREFIXES, showPhone);
        addFragment(R.id.content_frame, CountryListFragment.class.getCanonicalName(), extras);
    }

    private void addFragment(int resId, String fragment, Bundle extras) {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        fm.replace(resId, Fragment.instantiate(this, fragment, extras));
        fm.commit();
    }

    private void returnSelectedCountry(final PhoneNumber selectedCountry) {
        Bundle extras = new Bundle();
        // Stored as a Serializable, so the caller reads it back with getSerializableExtra and a
        // cast to PhoneNumber.
        extras.putSerializable(RESULT_EXTRA_COUNTRY_DIALING_CODE, selectedCountry);
        Intent resultIntent = new Intent();
        resultIntent.putExtras(extras);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected ServiceFlags createServiceFlags() {
        ServiceFlags flags = new ServiceFlags();
        // Only the media flag is enabled; all other flags keep their ServiceFlags defaults.
        flags.mediaEnabled = true;
        return flags;
    }

    // ---------- Overrides

    @Override
    public void onCountrySelected(PhoneNumber selectedCountry) {
        returnSelectedCountry(selectedCountry);
    }

}
