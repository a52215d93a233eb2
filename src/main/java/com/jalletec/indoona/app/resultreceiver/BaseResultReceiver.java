/*
 * ResultReceiver that carries a string tag and a Serializable payload along with the callback
 * binder, and writes both into a Parcel after the superclass data. Subclasses add their own fields
 * by reading and writing after these, in the same order.
 */
package com.jalletec.indoona.app.resultreceiver;

import android.os.Handler;
import android.os.Parcel;
import android.os.ResultReceiver;

import java.io.Serializable;

public class BaseResultReceiver extends ResultReceiver {

    private String tag;

    private Serializable payload;

    public BaseResultReceiver(Handler handler) {
        super(handler);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setPayload(Serializable payload) {
        this.payload = payload;
    }

    public Serializable getPayload() {
        return payload;
    }

    protected BaseResultReceiver(Parcel in) {
        // The receiver rebuilt here has no Handler; the binder the superclass wrote first is read
        // and dropped so that the tag and payload reads start at the right position.
        super(null);
        in.readStrongBinder(); //super values
        tag = in.readString();
        payload = in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass binder goes first, then tag, then payload; the Parcel constructor reads
        // them back in exactly this order, and subclasses append after it.
        super.writeToParcel(dest, flags);
        dest.writeString(tag);
        dest.writeSerializable(payload);
    }

    public static final Creator<BaseResultReceiver> CREATOR = new Creator<BaseResultReceiver>() {
        @Override
        public BaseResultReceiver createFromParcel(Parcel in) {
            return new BaseResultReceiver(in);
        }

        @Override
        public BaseResultReceiver[] newArray(int size) {
            return new BaseResultReceiver[size];
        }
    };

}
