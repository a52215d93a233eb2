/*
 * Runs the setup of a new multi-user chat. The launch intent names the setup fragment class and
 * carries the room subject, avatar URL, policy and target parameters. The fragment is shown with
 * all launch extras and tagged with its class name. Chosen JIDs come back either through
 * returnResult, which adds the stored room settings, or from a sub-activity result with request
 * code 10207 or 10205, whose own settings are passed on. Emoji events are relayed to the fragment
 * tagged with ChatMultiUserSetupFragment's class name.
 */
package com.jalletec.indoona.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.fragment.ChatMultiUserSetupFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the initialization of a new multi-user chat room and returns the chosen participants
 * together with the room settings.
 */
public class ChatMultiUserInitializerActivity extends BaseActivity
        implements EmojiconsFragment.OnEmojiconBackspaceClickedListener, EmojiconGridFragment.OnEmojiconClickedListener {

    private static final String CLASS_TAG = ChatMultiUserInitializerActivity.class.getCanonicalName();

    private String multiSubject;
    private String multiFragment;
    private String multiAvatarUrl;
    private String multiPolicy;
    private Bundle targetParameters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_multi_user_initializer);

        // The launch intent must carry extras, or getExtras() returns null and this line throws
        // NullPointerException. The fields are read again on every creation, including after a
        // restore, so returnResult can always use them.
        multiSubject = getIntent().getExtras().getString("CHAT_MULTI_SUBJECT");
        multiFragment = getIntent().getExtras().getString("CHAT_MULTI_FRAGMENT");
        multiAvatarUrl = getIntent().getExtras().getString("CHAT_MULTI_URL_AVATAR");
        multiPolicy = getIntent().getExtras().getString("CHAT_MULTI_POLICY");
        targetParameters = getIntent().getExtras().getBundle("CHAT_TARGET_PARAMETERS");

        if (savedInstanceState == null) {
            // Without a fragment class name there is nothing to show, so the activity closes at
            // once and the caller receives RESULT_CANCELED.
            if (multiFragment != null) {
                showFragment(multiFragment, getIntent().getExtras());
            } else {
                finish();
            }
        }

    }

    @Override
    protected String getLogTag() {
        return CLASS_TAG;
    }

    // ---------- Utility Methods

    public void showFragment(String fragment, Bundle extras) {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        // The emoji relays look up ChatMultiUserSetupFragment's class name, so they reach the
        // fragment only when that is the class named in CHAT_MULTI_FRAGMENT.
        fm.replace(R.id.content_frame, Fragment.instantiate(this, fragment, extras), fragment);
        fm.commit();
    }

    // ---------- Overrides

    @Override
    protected void onResultReady(int requestCode, int resultCode, Intent data) {
        super.onResultReady(requestCode, resultCode, data);

        // Only RESULT_OK from request code 10207 or 10205 is handled here; every other result goes
        // only to the superclass.
        if ((requestCode == 10207 || requestCode == 10205)
                && resultCode == RESULT_OK) {
            if (data != null) {
                String subject = data.getStringExtra("CHAT_MULTI_SUBJECT");
                String avatarUrl = data.getStringExtra("CHAT_MULTI_URL_AVATAR");
                ArrayList<String> resultJids = data.getStringArrayListExtra("RESULT_JIDS");
                String policy = data.getStringExtra("CHAT_MULTI_POLICY");
                // With an empty JID list the activity still finishes but sets no result, so the
                // caller gets RESULT_CANCELED. This path never adds CHAT_TARGET_PARAMETERS.
                if (resultJids.size() > 0) {
                    Bundle result = new Bundle();
                    result.putStringArrayList("RESULT_JIDS", resultJids);
                    result.putString("CHAT_MULTI_SUBJECT", subject);
                    result.putString("CHAT_MULTI_URL_AVATAR", avatarUrl);
                    result.putString("CHAT_MULTI_POLICY", policy);

                    Intent resultIntent = new Intent();
                    resultIntent.putExtras(result);
                    setResult(RESULT_OK, resultIntent);
                }
                // When the data intent is null this step is skipped, so the activity stays open.
                finish();
            }
        }
    }

    /**
     * The list is cast to ArrayList, so callers must pass one or a ClassCastException is thrown.
     * Unlike the onResultReady path, this sets RESULT_OK even for an empty list and adds the
     * target parameters from the launch intent.
     */
    public void returnResult(List<String> resultJids) {
        Bundle result = new Bundle();
        result.putStringArrayList("RESULT_JIDS", (ArrayList<String>) resultJids);
        result.putString("CHAT_MULTI_SUBJECT", multiSubject);
        result.putString("CHAT_MULTI_URL_AVATAR", multiAvatarUrl);
        result.putString("CHAT_MULTI_POLICY", multiPolicy);
        result.putBundle("CHAT_TARGET_PARAMETERS", targetParameters);

        Intent resultIntent = new Intent();
        resultIntent.putExtras(result);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        Fragment f = getSupportFragmentManager().findFragmentByTag(ChatMultiUserSetupFragment.class.getCanonicalName());
        if (f instanceof EmojiconsFragment.OnEmojiconBackspaceClickedListener) {
            ((EmojiconsFragment.OnEmojiconBackspaceClickedListener) f).onEmojiconBackspaceClicked(v);
        }
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        Fragment f = getSupportFragmentManager().findFragmentByTag(ChatMultiUserSetupFragment.class.getCanonicalName());
        if (f instanceof EmojiconGridFragment.OnEmojiconClickedListener) {
            ((EmojiconGridFragment.OnEmojiconClickedListener) f).onEmojiconClicked(emojicon);
        }
    }

}
