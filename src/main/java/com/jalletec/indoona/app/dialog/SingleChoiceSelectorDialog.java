/*
 * Shows the selector as a radio list with one item checked in advance. Every tap reports its index
 * at once, and the tap does not close the dialog. Because onCreateDialog does not add the parent's
 * cancel-style button, the negative button here comes from createAlertBuilder and reports
 * RESULT_OK with a button id.
 */
package com.jalletec.indoona.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog.Builder;

import com.jalletec.indoona.app.resultreceiver.SelectorDialogResultReceiver;

public class SingleChoiceSelectorDialog extends SelectorDialog {


    /**
     * Method that creates proper bundle with arguments for new instance.
     */
    public static Bundle createArguments(int icon, String title, String[] items, int selectedItem, SelectorDialogResultReceiver callback, String negativeBtnText) {
        // Builds on the parent's Bundle (items, callback, negative text) and adds the index to
        // check in advance.
        Bundle args = createArguments(icon, title, items, callback, negativeBtnText);
        args.putInt("EXTRA_SELECTED_ITEM", selectedItem);
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Unlike the parent, no replacement negative button is added. A negative click therefore
        // sends RESULT_OK without a selection key, and getSelection returns -1 for it.
        Builder builder = createAlertBuilder();
        configureBuilder(builder, getArguments());
        return builder.create();
    }

    @Override
    protected void configureBuilder(Builder builder, Bundle savedInstanceState) {
        // -1 leaves every item unchecked when no preselected index was given.
        int selectedItem = savedInstanceState.containsKey("EXTRA_SELECTED_ITEM") ? savedInstanceState.getInt("EXTRA_SELECTED_ITEM") : -1;
        // selectable items
        builder.setSingleChoiceItems(savedInstanceState.getStringArray("EXTRA_SELECTABLE_ITEMS"),
                selectedItem,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (resultReceiver != null) {
                            Bundle result = new Bundle();
                            result.putInt("KEY_RESULT_DATA_SELECTION", which);
                            // A tap only reports the new index; the dialog stays open until a
                            // button is pressed or it is cancelled.
                            resultReceiver.send(Activity.RESULT_OK, result);

                        }
                    }
                });
    }

}
