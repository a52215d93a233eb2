/*
 * Shows app alert dialogs from static helpers and lets other code close the current alert screen.
 * showAlertDialog builds a two-button dialog and showAlert a one-button one, which showError
 * reuses with the error title and the OK label. Each packs a ConditionAlertDialog argument bundle
 * with click listeners and hands it to launchDialog. The live activity is kept in a static field
 * from onCreate to onDestroy, so bindQueueService can finish it.
 */
package com.jalletec.indoona.app.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.dialog.ConditionAlertDialog;
import com.jalletec.indoona.core.util.Logger;

public class AlertActivity extends DialogActivity {
	private static AlertActivity instance;

	public static void showAlertDialog(Context context, String titleMessage, String bodyMessage,
			String yesButtonLabel, final Runnable yesAction, String noButtonLabel, final Runnable noAction) {
		// Each listener runs its Runnable only when it is non-null, so passing null gives a button
		// with no action of its own. new Handler() binds to the calling thread's Looper, so these
		// helpers must be called from a thread that has one.
		Bundle args = ConditionAlertDialog.createArguments(0, titleMessage, bodyMessage,
				yesButtonLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (yesAction != null)
							yesAction.run();
					}
				}, noButtonLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (noAction != null)
							noAction.run();
					}
				}, false, new Handler());
		launchDialog(context, ConditionAlertDialog.class.getCanonicalName(), args);
	}

	public static void showError(Context context, String bodyMessage, Runnable action) {
		showAlert(context, context.getString(R.string.alert_title_error), bodyMessage,
				context.getString(R.string.word_ok), action);
	}

	public static void showAlert(Context context, String titleMessage, String bodyMessage,
			String buttonLabel, final Runnable action) {
		Bundle args = ConditionAlertDialog.createArguments(0, titleMessage, bodyMessage,
				buttonLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (action != null)
							action.run();
					}
				}, false, new Handler());
		launchDialog(context, ConditionAlertDialog.class.getCanonicalName(), args);
	}

	/**
	 * Finishes the alert screen only while one is created; when instance is null this does
	 * nothing.
	 */
	public static void bindQueueService() {
		if (instance != null)
			instance.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}

	@Override
	protected void onDestroy() {
		Logger.d("alert", "AlertActivity is destroying!");
		instance = null;
		super.onDestroy();
	}
}
