/*
 * Base fragment that holds back service-dependent work until the queue management service reports
 * ready. onCreate and onActivityResult either call the hook at once (onReady,
 * handleActivityResult) or add a listener on the host BaseActivity that calls it later. Dialog
 * result registrations live in a registry created in onCreate and carried across recreation
 * through the saved-state bundle, so anything using it must run after onCreate. Host accessors
 * return null when the fragment is detached or the host has the wrong type, and callers must
 * check.
 */
package com.jalletec.indoona.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.activity.TrackedActivity;
import com.jalletec.indoona.app.resultreceiver.DialogResultRegistry;
import com.jalletec.indoona.app.resultreceiver.DialogsResultReceiver;
import com.jalletec.indoona.core.model.DisplayContactDataHolder;
import com.jalletec.indoona.core.service.QueueManagementService;
import com.jalletec.indoona.core.util.Logger;

/**
 * Base class for fragments with common functionalities. Waits for the service to be ready and
 * provides keyboard and dialog result helpers.
 *
 */
public abstract class BaseFragment extends Fragment implements BaseActivity.ServiceReadyListener, DialogsResultReceiver.DialogResultListener {

    /**
     * Created in onCreate rather than at construction, so showDialogForResult,
     * registerResultReceiver and onSaveInstanceState depend on onCreate having run first.
     */
    private DialogResultRegistry resultHelper;

    /**
     * general purpose handler.
     */
    private Handler handler = new Handler();


    protected BaseFragment() {
    }


    /**
     * The handler is bound to the looper of the thread that built the fragment; subclasses pass it
     * as the callback target for queued operations.
     */
    protected Handler getHandler() {

        return handler;

    }


    @Override

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Logger.log(getClass().getCanonicalName(), "onCreate() called");


        // Only fragments without a parent are retained across configuration changes; nested
        // fragments are recreated with their parent.
        if (getParentFragment() == null)

            setRetainInstance(true);



        resultHelper = new DialogResultRegistry();

        // On first creation savedInstanceState is null; on recreation this brings back the
        // registrations written by onSaveInstanceState.
        resultHelper.restoreFromBundle(this, savedInstanceState);

        // When the service is already up, onReady runs synchronously inside onCreate; otherwise it
        // runs later from the host's listener callback.
        if (QueueManagementService.isServiceReady()) {

            onReady();

        } else {

            getMainActivity().addServiceReadyListener(new BaseActivity.ServiceReadyListener() {

                @Override

                public void onReady() {

                    // The fragment may have been detached by the time the service is ready; the
                    // listener is then left registered, but onReady is still called.
                    if (getMainActivity() != null) {

                        getMainActivity().removeServiceReadyListener(this);

                    }

                    // The qualified call targets the fragment's onReady, not the anonymous
                    // listener's own onReady.
                    BaseFragment.this.onReady();

                }

            });

        }

    }



    @Override

    public void onStart() {

        Logger.log(getClass().getCanonicalName(), "onStart() called");

        super.onStart();

    }



    @Override

    public void onSaveInstanceState(Bundle outState) {

        // The registry is written before super, so it is in the bundle by the time the framework
        // stores it.
        resultHelper.saveToBundle(outState);

        super.onSaveInstanceState(outState);

    }



    @Override

    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Logger.log(getClass().getCanonicalName(), "onActivityCreated() called");

    }

    /**
     * Handles the result once the queue service is ready.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The active flag is reset whenever a result arrives, even when handling of that result is
        // deferred below.
        if (getMainActivity() != null){
            getMainActivity().setActive(true);
        }

        // This is the same deferral as in onCreate; the three parameters are final so the listener
        // can replay them unchanged once the service is ready.
        if (QueueManagementService.isServiceReady()) {
            handleActivityResult(requestCode, resultCode, data);
        } else {
            getMainActivity().addServiceReadyListener(new BaseActivity.ServiceReadyListener() {
                @Override
                public void onReady() {
                    if (getMainActivity() != null) {
                        getMainActivity().removeServiceReadyListener(this);
                    }
                    handleActivityResult(requestCode, resultCode, data);
                }
            });
        }
    }

    /**
     * No-op by default; subclasses override it to start work that needs the service.
     */
    @Override
    public void onReady() {
    }

    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }


    /**
     * Returns null when detached or when the host is not a BaseActivity.
     */
    public BaseActivity getMainActivity() {

        FragmentActivity activity = getActivity();

        if ((activity != null) && (activity instanceof BaseActivity)) {

            return (BaseActivity) activity;

        } else {

            return null;

        }

    }



    /**
     * Returns null when detached or when the host is not a TrackedActivity.
     */
    public TrackedActivity getSecondaryActivity() {

        FragmentActivity activity = getActivity();

        if ((activity != null) && (activity instanceof TrackedActivity)) {

            return (TrackedActivity) activity;

        } else {

            return null;

        }

    }



    /**
     * Without a BaseActivity host, the result is a holder built only from defaultName, with no
     * lookup by address.
     */
    public DisplayContactDataHolder getContactData(String address, String defaultName) {

        BaseActivity baseActivity = getMainActivity();

        if (baseActivity != null) {

            return baseActivity.loadContactData(address, defaultName);

        } else {

            return new DisplayContactDataHolder(defaultName);

        }

    }



    protected void hideKeyboard() {

        // Does nothing when the fragment has no view yet or its view was destroyed.
        if (getView() != null) {

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        }

    }



    protected void showKeyboard(View view) {

        // A null view is ignored instead of being passed to the input method manager.
        if (view != null) {

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.showSoftInput(view, 0);

        }

    }

    protected void setLoading(boolean value) {

    }


    protected void showDialogForResult(String tag, DialogsResultReceiver.DialogResultListener receiver, DialogsResultReceiver dialogsResultReceiver) {

        // Records tag, listener and receiver in the registry, so the link survives recreation
        // through the saved bundle.
        resultHelper.register(tag, receiver, dialogsResultReceiver);

    }



    protected void registerResultReceiver(DialogsResultReceiver resultReceiver) {

        resultHelper.unregister(resultReceiver);

    }



    /**
     * Dialog results are ignored by default; subclasses override to react.
     */
    @Override

    public void onResult(DialogsResultReceiver rcvr, int requestCode, Bundle result) {

    }

}
