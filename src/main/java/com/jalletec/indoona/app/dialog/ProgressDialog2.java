/*
 * Shows an indeterminate spinner with an optional single button that reports to a ResultReceiver.
 * It builds its own Bundle and ProgressDialog rather than using createAlertBuilder. Because of
 * that, the base resultReceiver field stays null and the base onCancel sends nothing on cancel.
 */
package com.jalletec.indoona.app.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

public class ProgressDialog2 extends BaseAlertDialog {

    /**
     * Reuses the base keys for icon, title, message, receiver and cancelable, so the base onCreate
     * still applies the cancelable flag. The button label uses its own key, EXTRA_BUTTON_TEXT.
     */
    public static Bundle createArguments(boolean cancelable, int icon, String title, String message, String buttonText, final ResultReceiver resultReceiver) {
        Bundle args = new Bundle();
        args.putInt("EXTRA_ICON", icon);
        args.putString("EXTRA_MESSAGE", message);
        args.putString("EXTRA_TITLE", title);
        args.putString("EXTRA_BUTTON_TEXT", buttonText);
        args.putParcelable("EXTRA_RESULT_RECEIVER", resultReceiver);
        args.putBoolean("EXTRA_CANCELABLE", cancelable);
        return args;
    }

    /**
     * Creates the fragment with its arguments already set, as an alternative to
     * BaseAlertDialog.showFragment.
     */
    public static ProgressDialog2 newInstance(boolean cancelable, int icon, String title, String message, String buttonText, final ResultReceiver resultReceiver) {
        Bundle args = createArguments(cancelable, icon, title, message, buttonText, resultReceiver);
        ProgressDialog2 dialog = new ProgressDialog2();
        dialog.setArguments(args);
        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int iconId = getArguments().getInt("EXTRA_ICON");
        String title = getArguments().getString("EXTRA_TITLE");
        String message = getArguments().getString("EXTRA_MESSAGE");
        String buttonText = getArguments().getString("EXTRA_BUTTON_TEXT");
        final ResultReceiver resultReceiver = getArguments().getParcelable("EXTRA_RESULT_RECEIVER");

        ProgressDialog progressDialog = new ProgressDialog(getActivity(), getTheme());
        if (iconId != 0) {
            progressDialog.setIcon(iconId);
        }
        if (!TextUtils.isEmpty(title)) {
            progressDialog.setTitle(title);
        }

        // The message is set even when null or empty, unlike the icon and title, which are skipped
        // when absent.
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (!TextUtils.isEmpty(buttonText)) {
            // The single button sits in the positive slot. The receiver is invoked without a null
            // check, so a button label needs a receiver to go with it.
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Bundle data = new Bundle();
                    // The result code is BUTTON_POSITIVE (-1), which has the same value as
                    // RESULT_OK, and the data is an empty Bundle.
                    resultReceiver.send(DialogInterface.BUTTON_POSITIVE, data);
                    dialog.dismiss();
                }
            });
        }
        return progressDialog;
    }



}
