/*
 * Shows the chat settings fragment under a titled action bar with Up enabled. It reports RESULT_OK
 * with an empty data intent whether the user leaves with back or with the Up button.
 */
package com.jalletec.indoona.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.fragment.ChatSettingsFragment;

public class ChatSettingsFragmentActivity extends BaseActivity {

    private static final String CLASS_TAG = ChatSettingsFragmentActivity.class.getCanonicalName();

    @Override
    protected String getLogTag() {
        return CLASS_TAG;
    }

    @Override
    public void onBackPressed() {
        // Back is reported as RESULT_OK rather than the default RESULT_CANCELED, and the result is
        // set before super.onBackPressed finishes the activity.
        final Intent data = new Intent();
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_content_frame);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            showFragment(ChatSettingsFragment.class.getCanonicalName(), extras);
        }

        // getSupportActionBar() is used without a null check, so the theme of this activity must
        // supply an action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.settings_chat_settings_title));

    }

    public void showFragment(String fragment, Bundle extras) {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        fm.replace(R.id.content_frame, Fragment.instantiate(this, fragment, extras));
        fm.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                final Intent data = new Intent();
                setResult(RESULT_OK, data);
                // Up finishes this activity directly instead of navigating to a parent screen.
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

}
