/*
 * Keeps the dialog receivers an owner is waiting on, giving each a listener and tag as it is
 * registered, and carries the list across a saved Bundle. Listeners are not written to the Parcel,
 * so restoreFromBundle hands the given listener to every restored receiver. saveToBundle and
 * restoreFromBundle share one key built from the class name.
 */
package com.jalletec.indoona.app.resultreceiver;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

public class DialogResultRegistry {

    private static final String TAG = DialogResultRegistry.class.getCanonicalName();

    private static final String STATE_KEY = TAG+".SAVED_STATE_DIALOGS_RESULT_RECEIVERS";

    private final ArrayList<DialogsResultReceiver> receivers = new ArrayList<>();

    public void register(String tag, DialogsResultReceiver.DialogResultListener listener, DialogsResultReceiver dialogsResultReceiver) {
        // Null receivers are ignored; the same receiver can be added twice, since the list does
        // not check for duplicates.
        synchronized (receivers) {
            if (dialogsResultReceiver != null) {
                dialogsResultReceiver.setListener(listener);
                dialogsResultReceiver.setTag(tag);
                receivers.add(dialogsResultReceiver);
            }
        }
    }

    public void unregister(DialogsResultReceiver dialogsResultReceiver) {
        synchronized (receivers) {
            // remove drops only the first match, and the listener is cleared only when the
            // receiver was actually in the list.
            if (dialogsResultReceiver != null && receivers.remove(dialogsResultReceiver)){
                dialogsResultReceiver.setListener(null);
            }
        }
    }

    public void restoreFromBundle(DialogsResultReceiver.DialogResultListener listener, Bundle bundle) {
        if (bundle != null) {
            ArrayList<Parcelable> list = bundle.getParcelableArrayList(STATE_KEY);
            if (list != null) {
                // The current list is replaced only when the bundle holds the key; a null bundle,
                // or one without the key, leaves the existing receivers in place.
                receivers.clear();
                for (Parcelable parcelable : list) {
                    // Entries that are not DialogsResultReceiver instances are skipped.
                    if (parcelable instanceof DialogsResultReceiver) {
                        DialogsResultReceiver receiver = (DialogsResultReceiver) parcelable;
                        receiver.setListener(listener);
                        receivers.add(receiver);
                    }
                }
            }
        }
    }

    public void saveToBundle(Bundle bundle) {
        // The bundle must not be null.
        bundle.putParcelableArrayList(STATE_KEY, receivers);
    }

}
