/*
 * Shows an OK/Cancel dialog with one text field, prefilled and hinted from the arguments. Every
 * button result also carries the field's current text, so the receiver gets the entered text along
 * with which button was pressed.
 */
package com.jalletec.indoona.app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v7.app.AlertDialog.Builder;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;

public class EditTextDialog extends BaseAlertDialog {

    private EditText editText;

    public static Bundle createArguments(int icon, String title, String message, String editTextContent, String hint,
                                         ResultReceiver resultReceiver
            , boolean cancelable) {
        // The button labels come from the platform's OK and Cancel strings. Passing null for
        // neutral leaves that button out.
        Bundle args = buildArguments(icon, title, message,
                Indoona.getAppContext().getString(android.R.string.ok),
                Indoona.getAppContext().getString(android.R.string.cancel),
                null,
                resultReceiver, cancelable);
        args.putString("EXTRA_EDIT_TEXT_TEXT", editTextContent);
        args.putString("EXTRA_EDIT_TEXT_HINT", hint);
        return args;
    }

    @Override
    protected Bundle createResultData(int which) {
        Bundle result = super.createResultData(which);
        // Before onCreateDialog runs, editText is null and the result carries only the button id.
        if (editText != null) {
            result.putString("KEY_RESULT_DATA_TEXT", editText.getText().toString());
        }
        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Builder builder = createAlertBuilder();
        View dialogContent = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        editText = (EditText) dialogContent.findViewById(R.id.edit_text);
        String businessName = getArguments().getString("EXTRA_EDIT_TEXT_TEXT");
        if (!TextUtils.isEmpty(businessName)) {
            editText.setText(businessName);
        }
        String hint = getArguments().getString("EXTRA_EDIT_TEXT_HINT");
        if (!TextUtils.isEmpty(hint)) {
            editText.setHint(hint);
        }
        // Puts the cursor after any prefilled text; for example, prefilled "abc" gives selection
        // 3, and an empty field gives 0.
        editText.setSelection(editText.getText().length());
        builder.setView(dialogContent);
        return builder.create();
    }
}
