/*
 * Parcelable dialog receiver that adds nothing to DialogsResultReceiver but its own type, so that
 * its CREATOR rebuilds an instance of this class, not of the parent, when the receiver is read
 * back from a Parcel.
 */
package com.jalletec.indoona.app.resultreceiver;

import android.os.Handler;
import android.os.Parcel;

public class ProgressDialogResultReceiver extends DialogsResultReceiver {

    protected ProgressDialogResultReceiver(Parcel in) {
        super(in);
    }

    public ProgressDialogResultReceiver(Handler handler) {
        super(handler);
    }

    public static final Creator<ProgressDialogResultReceiver> CREATOR = new Creator<ProgressDialogResultReceiver>() {
        @Override
        public ProgressDialogResultReceiver createFromParcel(Parcel in) {
            return new ProgressDialogResultReceiver(in);
        }

        @Override
        public ProgressDialogResultReceiver[] newArray(int size) {
            return new ProgressDialogResultReceiver[size];
        }
    };
}
