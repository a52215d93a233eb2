/*
 * Dialog receiver that also carries two public lists of integer ids, selected and candidate. Both
 * lists start empty and go into a Parcel as Serializable values after the fields the parent
 * classes write.
 */
package com.jalletec.indoona.app.resultreceiver;

import android.os.Handler;
import android.os.Parcel;

import java.util.ArrayList;

public class SelectorDialogResultReceiver extends DialogsResultReceiver {

    public ArrayList<Integer> selectedIds = new ArrayList<>();

    public ArrayList<Integer> candidateIds = new ArrayList<>();

    public SelectorDialogResultReceiver(Handler handler) {
        super(handler);
    }

    protected SelectorDialogResultReceiver(Parcel in) {
        // The parent fields (binder, tag, payload) are read first. The two lists must then be read
        // in the order writeToParcel writes them, selected before candidate.
        super(in);
        //noinspection unchecked
        selectedIds = (ArrayList<Integer>) in.readSerializable();
        //noinspection unchecked
        candidateIds = (ArrayList<Integer>) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(selectedIds);
        dest.writeSerializable(candidateIds);
    }

    public static final Creator<SelectorDialogResultReceiver> CREATOR = new Creator<SelectorDialogResultReceiver>() {
        @Override
        public SelectorDialogResultReceiver createFromParcel(Parcel in) {
            return new SelectorDialogResultReceiver(in);
        }

        @Override
        public SelectorDialogResultReceiver[] newArray(int size) {
            return new SelectorDialogResultReceiver[size];
        }
    };
}
