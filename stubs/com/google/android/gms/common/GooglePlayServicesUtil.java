// Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common.GooglePlayServicesUtil),
// which Maven Central does not serve. Plain: services count as available and no error is recoverable.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return getErrorDialog(errorCode, activity, requestCode, null);
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener) {
		Dialog dialog = new Dialog(activity);
		dialog.setOnCancelListener(cancelListener);
		return dialog;
	}
}
