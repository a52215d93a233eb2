/*
 * Parcelable dialog receiver that adds nothing to DialogsResultReceiver but its own type, so that
 * its CREATOR rebuilds an instance of this class, not of the parent, when the receiver is read
 * back from a Parcel.
 */
package com.jalletec.indoona.app.resultreceiver;

import android.os.Handler;
import android.os.Parcel;

public class EditTextDialogResultReceiver extends DialogsResultReceiver {

    protected EditTextDialogResultReceiver(Parcel in) {
        super(in);
    }

    public EditTextDialogResultReceiver(Handler handler) {
        super(handler);
    }

    public static final Creator<EditTextDialogResultReceiver> CREATOR = new Creator<EditTextDialogResultReceiver>() {
        @Override
        public EditTextDialogResultReceiver createFromParcel(Parcel in) {
            return new EditTextDialogResultReceiver(in);
        }

        @Override
        public EditTextDialogResultReceiver[] newArray(int size) {
            return new EditTextDialogResultReceiver[size];
        }
    };
}
