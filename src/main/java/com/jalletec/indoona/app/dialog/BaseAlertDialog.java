/*
 * Builds alert dialogs from a Bundle of string keys and reports the user's answer to a
 * ResultReceiver carried in that Bundle. Subclasses fill the Bundle with buildArguments (plus
 * their own keys), call createAlertBuilder from onCreateDialog, and may override createResultData
 * to add values to the result. A button click sends RESULT_OK with the button id, and a cancel
 * sends code 1 with no data. The fragment is retained across configuration changes, and dismissing
 * it also finishes the host when that host is an AlertActivity.
 */
package com.jalletec.indoona.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog.Builder;
import android.text.TextUtils;

import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.AlertActivity;
import com.jalletec.indoona.core.util.Logger;

/**
 * Provides common Alert Dialog functionality.
 *
 */
public abstract class BaseAlertDialog extends DialogFragment {

    /**
     * The tag is used twice: as the class name for Fragment.instantiate and as the fragment tag
     * passed to show. The method returns null if args is null, the tag is empty, the class is not
     * a DialogFragment, or show throws IllegalStateException (that exception's trace is printed
     * and swallowed).
     */
    public static DialogFragment showFragment(FragmentManager manager, String tag, Bundle args) {
        Fragment fragment;
        if (args != null && !TextUtils.isEmpty(tag)
                && (fragment = Fragment.instantiate(Indoona.getAppContext(), tag, args)) instanceof DialogFragment) {
            DialogFragment alertDialog = (DialogFragment) fragment;
            try {
                alertDialog.show(manager, tag);
                return alertDialog;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Only a real Dialog has an owner activity. Any other DialogInterface gives null, and so does
     * a Dialog with no owner set.
     */
    public static Activity ownerActivityOf(DialogInterface dialog) {
        Activity owner = null;
        if (dialog instanceof Dialog) {
            owner = ((Dialog) dialog).getOwnerActivity();
        }
        return owner;
    }

    /**
     * Assigned only inside createAlertBuilder, so it stays null in subclasses that build their
     * dialog without it. Every sender checks it for null first.
     */
    protected ResultReceiver resultReceiver;

    /**
     * Method that inits the Builder and provides all the data necessary for AlertDialog creation.
     */
    protected Builder createAlertBuilder() {
        Builder builder = new Builder(getActivity(), getTheme());

        // The inverse background is forced only below API 11.
        builder.setInverseBackgroundForced(Build.VERSION.SDK_INT < 11);

        // icon
        int iconId = getArguments().getInt("EXTRA_ICON");
        // An icon of 0 means "no icon", which is what callers pass when they want none.
        if (iconId != 0) {
            builder.setIcon(iconId);
        }

        // title
        String title = getArguments().getString("EXTRA_TITLE");
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        // message
        String message = getArguments().getString("EXTRA_MESSAGE");
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        // to inform about clicks
        resultReceiver = getArguments().getParcelable("EXTRA_RESULT_RECEIVER");

        // positive btn text
        String btnPositiveText = getArguments().getString("EXTRA_BUTTON_POSITIVE");
        // A button is added only when its text is non-empty, so a null text from buildArguments
        // leaves that button out.
        if (!TextUtils.isEmpty(btnPositiveText)) {
            builder.setPositiveButton(btnPositiveText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Logger.d("alert", "positive key pressed, click listener which=" + which);
                            if (resultReceiver != null) {
                                Bundle result = createResultData(which);
                                // All three buttons send the same code, RESULT_OK. Receivers tell
                                // them apart through the button id that createResultData stores:
                                // BUTTON_POSITIVE -1, BUTTON_NEGATIVE -2, BUTTON_NEUTRAL -3.
                                resultReceiver.send(Activity.RESULT_OK, result);
                            }
                        }
                    });
        }
        // neutral btn text
        String btnNeutralText = getArguments().getString("EXTRA_BUTTON_NEUTRAL");
        if (!TextUtils.isEmpty(btnNeutralText)) {
            builder.setNeutralButton(btnNeutralText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Logger.d("alert", "neutral key pressed, click listener which=" + which);
                            if (resultReceiver != null) {
                                Bundle result = createResultData(which);
                                resultReceiver.send(Activity.RESULT_OK, result);
                            }
                        }
                    });
        }
        // negative btn text
        String btnNegativeText = getArguments().getString("EXTRA_BUTTON_NEGATIVE");
        if (!TextUtils.isEmpty(btnNegativeText)) {
                builder.setNegativeButton(btnNegativeText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.d("alert", "negative key pressed, click listener which=" + which);
                                if (resultReceiver != null) {
                                    Bundle result = createResultData(which);
                                    resultReceiver.send(Activity.RESULT_OK, result);
                                }
                            }
                        });
        }

        return builder;
    }

    /**
     * Method that creates bundle with arguments necessary for AlertDialog build.
     */
    protected static Bundle buildArguments(int icon, String title, String message,
                                           String btnPositiveText, String btnNegativeText, String btnNeutralText,
                                           ResultReceiver resultReceiver, boolean cancelable) {
        // Null strings are stored as they are. createAlertBuilder treats null and empty the same
        // way and skips the matching title, message or button.
        Bundle args = new Bundle();
        args.putInt("EXTRA_ICON", icon);
        args.putString("EXTRA_TITLE", title);
        args.putString("EXTRA_MESSAGE", message);
        args.putString("EXTRA_BUTTON_POSITIVE", btnPositiveText);
        args.putString("EXTRA_BUTTON_NEUTRAL", btnNeutralText);
        args.putString("EXTRA_BUTTON_NEGATIVE", btnNegativeText);
        args.putParcelable("EXTRA_RESULT_RECEIVER", resultReceiver);
        // The cancelable flag is always written here, so onCreate always finds the key for Bundles
        // built by this method.
        args.putBoolean("EXTRA_CANCELABLE", cancelable);
        return args;
    }

    /**
     * Method that creates bundle with data sent to the result receiver.
     * Subclasses may add their own data.
     */
    protected Bundle createResultData(int which) {
        // The button id goes under KEY_RESULT_DATA_BUTTON, which ConditionAlertDialog's receiver
        // reads back to choose a listener.
        Bundle result = new Bundle();
        result.putInt("KEY_RESULT_DATA_BUTTON", which);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps the resultReceiver field and the arguments alive across
        // configuration changes.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
        // The cancelable flag is applied only when the key is present; otherwise the
        // DialogFragment default stays.
        if (getArguments() != null && getArguments().containsKey("EXTRA_CANCELABLE")) {
            setCancelable(getArguments().getBoolean("EXTRA_CANCELABLE"));
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (resultReceiver != null) {
            // Code 1 marks a cancel with no data, distinct from RESULT_OK (-1).
            // ConditionAlertDialog's receiver maps this code to its negative listener.
            resultReceiver.send(1, null);
        }
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // When the dialog is hosted by an AlertActivity, closing the dialog also closes that
        // activity.
        if (getActivity() instanceof AlertActivity) {
            getActivity().finish();
        }
    }


    @Override
    public void onDestroyView() {
        // Clearing the dismiss message on a retained instance keeps the dialog's teardown during a
        // configuration change from dismissing the fragment itself.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
