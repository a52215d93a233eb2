/*
 * Shows a tappable list of strings. A tap sends RESULT_OK with the item index under
 * KEY_RESULT_DATA_SELECTION, and an optional negative button reports a cancel (code 1). The static
 * helpers turn resource id lists into item strings, map a selection onto another list's position,
 * and read the selection back from a result.
 */
package com.jalletec.indoona.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog.Builder;
import android.text.TextUtils;

import com.jalletec.indoona.app.resultreceiver.SelectorDialogResultReceiver;
import com.jalletec.indoona.core.util.Logger;

import java.util.List;

public class SelectorDialog extends BaseAlertDialog {


    /**
     * Method that creates proper bundle with arguments for new instance.
     */
    public static Bundle createArguments(int icon, String title, String[] items, final SelectorDialogResultReceiver callback) {
        return createArguments(icon, title, items, callback, null);
    }



    public static Bundle createArguments(int icon, String title, String[] items, final SelectorDialogResultReceiver callback,
                                         String negativeBtnText) {
        // No button texts are passed to buildArguments, and the dialog is always cancelable; the
        // negative text is added afterwards.
        Bundle args = buildArguments(icon, title, null, null, null, null, callback, true);
        // createAlertBuilder also sees this key and adds its own negative button, but the later
        // setNegativeButton in onCreateDialog replaces it. The net effect is that the negative
        // button reports a cancel instead of RESULT_OK.
        args.putString("EXTRA_BUTTON_NEGATIVE", negativeBtnText);
        args.putStringArray("EXTRA_SELECTABLE_ITEMS", items);

        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Builder builder = createAlertBuilder();
        // The method is passed the fragment arguments, not saved state, despite the parameter
        // name.
        configureBuilder(builder, getArguments());
        String negativeText = getArguments().getString("EXTRA_BUTTON_NEGATIVE");
        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Logger.d("alert", "negative key pressed as cancel");
                    // reported like a cancel
                    if (resultReceiver != null) {
                        // Code 1 with null data, the same signal onCancel sends, so getSelection
                        // returns -1 for it.
                        resultReceiver.send(1, null);
                    }
                }
            });
        }
        return builder.create();
    }

    protected void configureBuilder(Builder builder, Bundle savedInstanceState) {
        // selectable items
        builder.setItems(savedInstanceState.getStringArray("EXTRA_SELECTABLE_ITEMS"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (resultReceiver != null) {
                            Bundle result = new Bundle();
                            // Sends the index of the tapped item, not a button id. A plain items
                            // list closes the dialog after the tap.
                            result.putInt("KEY_RESULT_DATA_SELECTION", which);
                            resultReceiver.send(Activity.RESULT_OK, result);
                        }
                    }
                });
    }

    /**
     * Finds where the selected entry's control id sits in values. For example, selection 1,
     * controlIds [10, 20] and values [20, 30] give controlIds.get(1) = 20, at index 0. The result
     * is -1 for a negative selection, null lists, an empty controlIds, or an id missing from
     * values. selection must be below controlIds.size(), or get throws.
     */
    public static int findPosition(int selection, List<Integer> controlIds, List<Integer> values) {
        if (selection >= 0
                && values != null
                && controlIds != null && !controlIds.isEmpty()) {

            return values.indexOf(controlIds.get(selection));
        }
        return -1;
    }

    /**
     * Each entry is a string resource id resolved in order. A null or empty list gives an empty
     * array, never null.
     */
    public static String[] resolveStrings(Context context, List<Integer> tos) {
        String[] s = null;
        if (tos != null && !tos.isEmpty()) {
            s = new String[tos.size()];
            for (int i = 0; i < tos.size(); i++) {
                s[i] = context.getResources().getString(tos.get(i));
            }
        } else {
            s = new String[0];
        }
        return s;
    }

    public static int getSelection(Bundle resultData) {
        // -1 means "nothing selected", as for a null Bundle or a cancel.
        return resultData != null && resultData.containsKey("KEY_RESULT_DATA_SELECTION")
                ? resultData.getInt("KEY_RESULT_DATA_SELECTION") : -1;
    }
}
