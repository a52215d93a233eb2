/*
 * Parcelable dialog receiver that adds nothing to DialogsResultReceiver but its own type, so its
 * CREATOR rebuilds an instance of this class, not of the parent, whenever the receiver is read
 * back from a Parcel.
 */
package com.jalletec.indoona.app.resultreceiver;

import android.os.Handler;
import android.os.Parcel;

public class AlertDialogResultReceiver extends DialogsResultReceiver {

    protected AlertDialogResultReceiver(Parcel in) {
        super(in);
    }

    public AlertDialogResultReceiver(Handler handler) {
        super(handler);
    }

    public static final Creator<AlertDialogResultReceiver> CREATOR = new Creator<AlertDialogResultReceiver>() {
        @Override
        public AlertDialogResultReceiver createFromParcel(Parcel in) {
            return new AlertDialogResultReceiver(in);
        }

        @Override
        public AlertDialogResultReceiver[] newArray(int size) {
            return new AlertDialogResultReceiver[size];
        }
    };
}
