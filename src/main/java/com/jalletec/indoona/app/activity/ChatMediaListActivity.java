/*
 * On a fresh start, puts a ChatMediaListFragment built from the launch intent's extras into a
 * simple content frame. After a restore the fragment manager re-creates it, so it is not added
 * again.
 */
package com.jalletec.indoona.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.fragment.ChatMediaListFragment;

/**
 * Shows the list with chat media files
 */
public class ChatMediaListActivity extends BaseActivity {

    private static final String CLASS_TAG = ChatMediaListActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_content_frame);

        if (savedInstanceState == null) {
            showFragment(ChatMediaListFragment.class.getCanonicalName(), getIntent().getExtras());
        }
    }

    public void showFragment(String fragment, Bundle extras) {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        // Replacing rather than adding keeps at most one fragment in content_frame.
        fm.replace(R.id.content_frame, Fragment.instantiate(this, fragment, extras));
        fm.commit();
    }

    @Override
    protected String getLogTag() {
        return CLASS_TAG;
    }
}
