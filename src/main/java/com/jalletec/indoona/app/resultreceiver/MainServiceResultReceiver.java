package com.jalletec.indoona.app.resultreceiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;

/**
 * Receiver for results delivered from the main service. Only the tag and payload survive
 * parceling. The listener does not.
 */
public class MainServiceResultReceiver extends BaseResultReceiver {

    /**
     * Interface notify when the result of an operation is ready to be delivered.
     */
    public interface ServiceResultListener {

        /**
         * Method called to notify when the result of an operation is ready to be delivered.
         *
         * @param resultReceiver the receiver delivering the result
         * @param resultCode int value of the result code
         * @param data       the extra data
         */
        void onResult(MainServiceResultReceiver resultReceiver, int resultCode, Bundle data);

    }

    public enum ServiceTask {

        NOT_SET,
        XMPP_CONNECT,
        PERIODIC_MYSELF,
        COUNTRY_LIST,
        MAINCONF_REFRESH,
    }

    private ServiceResultListener listener;

    public MainServiceResultReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(ServiceResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // With no listener set, the result code and data are dropped.
        if (listener != null) {
            listener.onResult(this, resultCode, resultData);
        }
    }

    /**
     * After unparceling the listener is null. setListener must be called again, or every later
     * result is lost.
     */
    protected MainServiceResultReceiver(Parcel in) {
        super(in);
    }

    /**
     * Unparceling uses this creator, so the restored object is this subtype rather than a
     * BaseResultReceiver.
     */
    public static final Creator<MainServiceResultReceiver> CREATOR = new Creator<MainServiceResultReceiver>() {
        @Override
        public MainServiceResultReceiver createFromParcel(Parcel in) {
            return new MainServiceResultReceiver(in);
        }

        @Override
        public MainServiceResultReceiver[] newArray(int size) {
            return new MainServiceResultReceiver[size];
        }
    };
}
