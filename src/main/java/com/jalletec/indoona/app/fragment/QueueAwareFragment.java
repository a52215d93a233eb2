/*
 * Preference fragment that holds back activity results until the queue management service is
 * ready. handleResult is called at once, or from a BaseActivity listener that removes itself
 * before handling. If the service is not ready and the host is not a BaseActivity, the result is
 * dropped.
 */
package com.jalletec.indoona.app.fragment;

import android.content.Intent;

import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.core.service.QueueManagementService;
import com.jalletec.indoona.core.util.Logger;

public abstract class QueueAwareFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (QueueManagementService.isServiceReady()) {
            Logger.debug("oar", "onActivityResult, service is ready! handle result");
            handleResult(requestCode, resultCode, data);
        } else {
            Logger.debug("oar", "onActivityResult, service is not ready. waiting for it...");

            if (getActivity() instanceof BaseActivity) {
                final BaseActivity activity = (BaseActivity) getActivity();
                activity.addServiceReadyListener(new BaseActivity.ServiceReadyListener() {
                    @Override
                    public void onReady() {
                        Logger.debug("oar", "onActivityResult, service is now ready! handle result");
                        // The listener removes itself first, so each deferred result is handled
                        // only once.
                        activity.removeServiceReadyListener(this);
                        handleResult(requestCode, resultCode, data);
                    }
                });
            }
        }
    }

    /**
     * No-op by default; subclasses override to handle the result.
     */
    protected void handleResult(int requestCode, int resultCode, Intent data) {

    }
}
