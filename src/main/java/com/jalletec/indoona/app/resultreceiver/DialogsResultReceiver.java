package com.jalletec.indoona.app.resultreceiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;

/**
 * Base receiver for dialog results. It forwards each result to a listener. The listener is not
 * parceled, so it must be set again after a restore.
 */
public class DialogsResultReceiver extends BaseResultReceiver {

    /**
     * Interface notify when the result of an operation is ready to be delivered.
     */
    public interface DialogResultListener {

        /**
         * Method called to notify when the result of an operation is ready to be delivered.
         *
         * @param resultReceiver the receiver delivering the result
         * @param resultCode int value of the result code
         * @param data       the extra data
         */
        void onResult(DialogsResultReceiver resultReceiver, int resultCode, Bundle data);

    }

    private DialogResultListener listener;

    public DialogsResultReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(DialogResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // A result that arrives while no listener is set is dropped without notice.
        if (listener != null) {
            listener.onResult(this, resultCode, resultData);
        }
    }

    /**
     * No listener is read here. A restored receiver stays silent until setListener is called.
     */
    protected DialogsResultReceiver(Parcel in) {
        super(in);
    }

    public static final Creator<DialogsResultReceiver> CREATOR = new Creator<DialogsResultReceiver>() {
        @Override
        public DialogsResultReceiver createFromParcel(Parcel in) {
            return new DialogsResultReceiver(in);
        }

        @Override
        public DialogsResultReceiver[] newArray(int size) {
            return new DialogsResultReceiver[size];
        }
    };
}
