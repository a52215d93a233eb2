/*
 * Shows an alert whose message is rendered as HTML with clickable links inside a custom layout,
 * plus an optional checkable condition row. Each result sent to the receiver carries both the
 * button id and whether the condition is checked. The static factories either take a
 * ResultReceiver directly or wrap per-button OnClickListeners into one receiver. That receiver
 * calls the matching listener on the given Handler and routes a cancel to the negative listener.
 */
package com.jalletec.indoona.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.AlertDialog.Builder;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.jalletec.indoona.R;

/**
 * An alert dialog with an optional condition check box.
 */
public class ConditionAlertDialog extends BaseAlertDialog {

    /**
     * Set in onCreateDialog and read by createResultData when a button is clicked.
     */
    private CheckedTextView conditionCheckBox;

    /**
     * Passes null for the negative and neutral texts, so the dialog shows only a positive button.
     */
    public static Bundle createArguments(int icon, String title, String message,
                                         String btnPositiveText,
                                         DialogInterface.OnClickListener onBtnPositiveClick, boolean cancelable, Handler handler) {
        return createArguments(icon, title, message, btnPositiveText, onBtnPositiveClick,
                null, null, null, null, cancelable, handler);
    }

    public static Bundle createArguments(int icon, String title, String message,
                                         String btnPositiveText,
                                         DialogInterface.OnClickListener onBtnPositiveClick,
                                         String btnNegativeText,
                                         DialogInterface.OnClickListener onBtnNegativeClick, boolean cancelable, Handler handler) {
        return createArguments(icon, title, message, btnPositiveText, onBtnPositiveClick,
                btnNegativeText, onBtnNegativeClick, null, null,
                cancelable, handler);
    }

    public static Bundle createArguments(int icon, String title, String message,
                                         String btnPositiveText,
                                         final DialogInterface.OnClickListener onBtnPositiveClick,
                                         String btnNegativeText,
                                         final DialogInterface.OnClickListener onBtnNegativeClick,
                                         String btnNeutralText,
                                         final DialogInterface.OnClickListener onBtnNeutralClick,
                                         boolean cancelable, Handler handler) {
        // The anonymous receiver translates results back into listener calls. Each listener is
        // passed a null dialog, so it must not rely on that argument.
        return createArguments(icon, title, message, btnPositiveText,
                btnNegativeText, btnNeutralText,
                new ResultReceiver(handler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        if (Activity.RESULT_OK == resultCode) { // btn clicked
                            // Looks up the clicked button id that createResultData stored. An id
                            // with no matching case is ignored.
                            switch (resultData.getInt("KEY_RESULT_DATA_BUTTON")) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    if (onBtnPositiveClick != null) {
                                        onBtnPositiveClick.onClick(null, DialogInterface.BUTTON_POSITIVE);
                                    }
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    if (onBtnNegativeClick != null) {
                                        onBtnNegativeClick.onClick(null, DialogInterface.BUTTON_NEGATIVE);
                                    }
                                    break;
                                case DialogInterface.BUTTON_NEUTRAL:
                                    if (onBtnNeutralClick != null) {
                                        onBtnNeutralClick.onClick(null, DialogInterface.BUTTON_NEUTRAL);
                                    }
                                    break;
                            }
                        } else if (1 == resultCode) { // canceled dialog
                            if (onBtnNegativeClick != null) {
                                onBtnNegativeClick.onClick(null, DialogInterface.BUTTON_NEGATIVE);
                            }
                        }
                    }
                }
                , cancelable);
    }

    /**
     * The parameter order here (positive, negative, neutral) matches buildArguments, so the values
     * pass straight through.
     */
    public static Bundle createArguments(int icon, String title, String message,
                                         String btnPositiveText,
                                         String btnNegativeText,
                                         String btnNeutralText, ResultReceiver resultReceiver
            , boolean cancelable) {
        return buildArguments(icon, title, message, btnPositiveText, btnNegativeText, btnNeutralText,
                resultReceiver, cancelable);
    }

    public static Bundle createArgumentsWithCondition(int icon, String title, String message,
                                                      String btnPositiveText,
                                                      String btnNegativeText,
                                                      String btnNeutralText,
                                                      String conditionText, ResultReceiver resultReceiver
            , boolean cancelable) {
        Bundle args = buildArguments(icon, title, message, btnPositiveText, btnNegativeText, btnNeutralText,
                resultReceiver, cancelable);
        // A null or empty condition text hides the checkbox in onCreateDialog.
        args.putString("EXTRA_CONDITION_TEXT", conditionText);
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // createAlertBuilder must come first: it sets the resultReceiver field and adds the
        // buttons whose clicks call createResultData.
        Builder builder = createAlertBuilder();
        View dialogContent = getActivity().getLayoutInflater().inflate(R.layout.dialog_alert_content_view, null);
        builder.setView(dialogContent);
        // createAlertBuilder already set the message as plain text. Clearing it here leaves the
        // message shown only in the layout's label, as HTML.
        builder.setMessage((CharSequence) null);  // actually reset it
        TextView lblMessage = (TextView) dialogContent.findViewById(R.id.label);
        String message = getArguments().getString("EXTRA_MESSAGE");
        if (!TextUtils.isEmpty(message)) {
            // Html.fromHtml renders markup in the message, and LinkMovementMethod lets the user
            // tap links in it.
            lblMessage.setText(Html.fromHtml(message));
            lblMessage.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            lblMessage.setVisibility(View.GONE);
        }

        conditionCheckBox = (CheckedTextView) dialogContent.findViewById(R.id.condition);
        String conditionText = getArguments().getString("EXTRA_CONDITION_TEXT");
        // Without condition text the checkbox is hidden and stays unchecked, so the result always
        // reports false.
        if (!TextUtils.isEmpty(conditionText)) {
            conditionCheckBox.setText(conditionText);
            conditionCheckBox.setVisibility(View.VISIBLE);
            conditionCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the checked state on each tap. The saved state is what
                    // createResultData reads when a button is pressed.
                    if (conditionCheckBox.isChecked()) {
                        conditionCheckBox.setChecked(false);
                    } else {
                        conditionCheckBox.setChecked(true);
                    }
                }
            });
        } else {
            conditionCheckBox.setVisibility(View.GONE);
        }

        return builder.create();
    }

    @Override
    protected Bundle createResultData(int which) {
        Bundle resultData = super.createResultData(which);
        // Depends on onCreateDialog having assigned conditionCheckBox, which happens before any
        // button can be clicked.
        resultData.putBoolean("KEY_RESULT_DATA_CONDITION", conditionCheckBox.isChecked());
        return resultData;
    }
    
    public static int getResultButton(Bundle resultData) {
        // Returns 0 for a null bundle, such as the one a cancel sends. 0 matches none of the
        // button ids -1, -2 or -3.
        return resultData != null ? resultData.getInt("KEY_RESULT_DATA_BUTTON") : 0;
    }

}
