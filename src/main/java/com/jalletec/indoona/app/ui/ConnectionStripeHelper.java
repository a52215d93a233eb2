/*
 * Shows and hides a red no-internet stripe in a given container, following connection events from
 * XmppGeneralManager. start registers as a listener and seeds the state from NetworkMonitor, stop
 * unregisters, and refresh re-reads the manager's connection-error flag. Every path goes through
 * setFailed, which touches the UI only when the failed state actually changes.
 */
package com.jalletec.indoona.app.ui;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.fragment.BaseFragment;
import com.jalletec.indoona.app.fragment.ChatFragment;
import com.jalletec.indoona.app.helpers.SlideUtils;
import com.jalletec.indoona.core.analytics.NetworkMonitor;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.e.iq.RetrieveHistoryIq;

/**
 * Helper class to show/hide connection stripe and manage connection updates
 *
 * Class ConnectionStripeHelper.java
 */
public class ConnectionStripeHelper implements XmppGeneralManager.Listener {

    private android.support.v7.app.AppCompatActivity activity;
    private ViewGroup stripeContainer;
    /**
     * Starts false, so a first setFailed(false) does nothing: the stripe is not hidden and the
     * chat action bar is not rebuilt.
     */
    private boolean hasFailed;

    public ConnectionStripeHelper(android.support.v7.app.AppCompatActivity activity, ViewGroup stripeContainer) {
        this.activity = activity;
        this.stripeContainer = stripeContainer;
    }

    public void start() {
        // The listener is registered only when trimCompleted() returns a manager instance. Without
        // one, the state comes from the NetworkMonitor seed alone.
        if(XmppGeneralManager.trimCompleted() != null) {
            XmppGeneralManager.addListener(this);
        }
        setFailed(!NetworkMonitor.getInstance().isConnected());
    }

    public void stop() {
        if(XmppGeneralManager.trimCompleted() != null) {
            XmppGeneralManager.removeListener(this);
        }
    }

    public void refresh() {
        if(XmppGeneralManager.trimCompleted() != null) {
            setFailed(XmppGeneralManager.trimCompleted().isConnectionError());
        }
    }

    private void showStripe(String message, int color, Runnable callback) {
        SlideUtils.show(stripeContainer, message, color, callback);
        // Brought to the front so the stripe draws above sibling views.
        stripeContainer.bringToFront();
    }

    private void hideStripe() {
        if(stripeContainer != null)
            SlideUtils.hide(stripeContainer);
    }

    private void setFailed(boolean failed) {
        Log.d("ConnectionStripeHelper", "failed " + failed);
        if (hasFailed != failed) {
            hasFailed = failed;
            if (hasFailed) {
                showStripe(activity.getString(R.string.error_no_internet_connection), R.color.red_600, null);
            } else {
                hideStripe();

                // On recovery, a ChatFragment found by its class-name tag rebuilds its action bar,
                // replacing any connecting title set by onReconnecting.
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getCanonicalName());
                if (fragment != null && fragment instanceof BaseFragment) {
                    ChatFragment chatFragment = (ChatFragment) fragment;
                    chatFragment.setupActionBar();
                }
            }
        }
    }

    @Override
    public void onReconnecting(final int seconds) {
        // The connecting title is set only while the stripe is shown, three seconds or less remain
        // before reconnecting, and NetworkMonitor reports a connection. The text goes into the
        // action_bar_title view of the custom action bar view.
        if(hasFailed && seconds <=3){
            View view = activity.getSupportActionBar().getCustomView();
            if(view != null){
                if(NetworkMonitor.getInstance().isConnected()){
                    TextView titleView = (TextView) view.findViewById(R.id.action_bar_title);
                    titleView.setText(activity.getString(R.string.alert_connection_connecting));
                }
            }
        }
    }

    @Override
    public void onChatUpdated(String jid, RetrieveHistoryIq messages) {
        setFailed(false);
    }

    @Override
    public void onConnectionClosed(Exception error) {
        // A close with a null error clears the failed state, and any exception marks it failed.
        setFailed(error != null);
    }

    @Override
    public void onReconnectFailed() {
        setFailed(true);

    }

}
