/*
 * Runs the sign-up flow in one content frame. On first launch it shows a splash fragment, or the
 * registration fragment when the intent names a starting section, and shows or hides the action
 * bar to match. onRefresh jumps to the registration fragment at the number step, and back presses
 * go to that fragment first so it can step back. When the JSON authentication response arrives, it
 * starts Main with that response, schedules a node ranking test and finishes. Every onCreate also
 * posts a cleanup of legacy data.
 */
package com.jalletec.indoona.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jalletec.indoona.Main;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.fragment.RegistrationFragment;
import com.jalletec.indoona.app.fragment.SplashFragment;
import com.jalletec.indoona.callback.JsonResponseListener;
import com.jalletec.indoona.core.analytics.ImsNodeRanking;
import com.jalletec.indoona.core.analytics.LegacyDataCleaner;

import org.json.JSONObject;

public class RegistrationActivity extends BaseActivity implements JsonResponseListener {
    private static final String TAG = RegistrationActivity.class.getCanonicalName();
    public static final String EXTRA_STARTING_SECTION = TAG + ".EXTRA_STARTING_SECTION";
    public static final String EXTRA_USER_ID = TAG + ".EXTRA_ID_USER";
    public static final String EXTRA_AVATAR_JSON_URL = TAG + ".EXTRA_AVATAR_JSON_URL";
    /**
     * This key has the same string value as EXTRA_AVATAR_JSON_URL, so both constants address one
     * bundle entry.
     */
    public static final String EXTRA_AVATAR_JSON_URL_ALT = TAG + ".EXTRA_AVATAR_JSON_URL";
    public static final String EXTRA_AVATAR_URI = TAG + ".EXTRA_AVATAR_URI";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_content_frame);

        // The first screen is chosen only on first creation. After recreation the fragment manager
        // restores whichever fragment was shown.
        if(savedInstanceState==null)
            registerReadyReceiver();
        // Runs on every creation, recreation included. It is posted to getHandler() instead of
        // running inline inside onCreate.
        clearCurrentActivity();
    }

    private void clearCurrentActivity() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                new LegacyDataCleaner(RegistrationActivity.this).cleanupOldData();
            }
        });
    }

    private void registerReadyReceiver() {

        Bundle extras = getIntent().getExtras();
        // Only the presence of the key picks the registration path. Its value reaches
        // RegistrationFragment through the same extras.
        if(extras!=null && extras.containsKey(RegistrationActivity.EXTRA_STARTING_SECTION)){
            replaceFragment(RegistrationFragment.class.getCanonicalName(), extras, R.anim.abc_slide_in_top);
            if(getSupportActionBar()!=null && !getSupportActionBar().isShowing())
                getSupportActionBar().show();
        } else {
            if(getSupportActionBar()!=null && getSupportActionBar().isShowing())
                getSupportActionBar().hide();
            // The splash fragment gets no arguments, and the action bar is hidden before it
            // appears.
            replaceFragment(SplashFragment.class.getCanonicalName(), null, R.anim.abc_fade_in);
        }

    }

    @Override
    public void onRefresh(){
        Bundle extras = new Bundle();
        // NUMBER, the first RegistrationStep, is stored as a Serializable under the same key
        // registerReadyReceiver checks for.
        extras.putSerializable(EXTRA_STARTING_SECTION, RegistrationStep.NUMBER);
        replaceFragment(RegistrationFragment.class.getCanonicalName(), extras, R.anim.abc_slide_in_top);
        getSupportActionBar().show();
    }

    private void replaceFragment(String name, Bundle extras, int animResource){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The enter animation varies by caller (slide in from top or fade in), while the exit is
        // always a fade out.
        fragmentTransaction.setCustomAnimations(animResource, R.anim.abc_fade_out);
        Fragment fragment = Fragment.instantiate(this, name, extras);
        fragmentTransaction.replace(R.id.content_frame, fragment);
        // commitAllowingStateLoss lets the swap go through even after the activity's state has
        // been saved. The cost is that the change may be missing if the activity is later
        // restored.
        fragmentTransaction.commitAllowingStateLoss();
    }


    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        boolean consumed = false;
        // Only RegistrationFragment gets a say. It returns true when it handled back itself, for
        // example by going to an earlier step. Otherwise the default back behaviour runs.
        if(f!=null && f instanceof RegistrationFragment){
            consumed = ((RegistrationFragment)f).onBackPressedStep();
        }

        if(!consumed)
            super.onBackPressed();
    }

    @Override
    public void onJsonReceived(JSONObject jo) {
        Intent intent = new Intent(this, Main.class);
        intent.putExtra(BaseActivity2.EXTRA_FROM_REGISTRATION_PROCEDURE, true);
        intent.putExtra(BaseActivity2.EXTRA_AUTHENTICATE_OBJECT, jo.toString());
        // CLEAR_TOP removes activities above an existing Main in the task, and NEW_TASK comes from
        // the flags' standard meaning.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // The test is scheduled with 10 * 1000L = 10000L.
        ImsNodeRanking.getInstance().scheduleTest(10*1000L);
        // Finishing keeps registration out of the back stack behind Main.
        finish();
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected ServiceFlags createServiceFlags() {
        // Only mediaEnabled is set. Every other flag keeps ServiceFlags' default.
        ServiceFlags sf = new ServiceFlags();
        sf.mediaEnabled = true;
        return sf;
    }

    /**
     * The step values passed as EXTRA_STARTING_SECTION. onRefresh always starts at NUMBER.
     */
    public enum RegistrationStep{
        NUMBER, PIN, USER
    }

}
