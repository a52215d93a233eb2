/*
 * Opens a dialog fragment on request: launchDialog packs a fragment's canonical name and its
 * argument Bundle into an intent for AlertActivity. onCreate reads those two extras back and hands
 * them to BaseAlertDialog.showFragment. While the activity is started, it starts
 * QueueManagementService with the dialog-start action and holds a binding to it. The binding is
 * released in onStop.
 */
package com.jalletec.indoona.app.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.jalletec.indoona.app.dialog.BaseAlertDialog;
import com.jalletec.indoona.core.service.QueueManagementService;
import com.jalletec.indoona.core.util.Logger;

public class DialogActivity extends FragmentActivity {

	/**
	 * Both callbacks are empty, so this object only serves as the handle for bindService and
	 * unbindService; the same instance must reach both calls.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};

	/**
	 * A null context makes this a no-op.
	 */
	public static void launchDialog(Context context, String dialogFragmentCanonicalName, Bundle dialogFragmentArgs) {
		if (context != null) {
			if (context instanceof Activity) {
				Logger.warn(DialogActivity.class.getCanonicalName(), "showDialog(), using an Activity as context is buggy: "
						+ "the passed result receiver appear to be replaced with another one "
						+ " built from a Parcel (it's done the first time a context's Bundle is accessed)");
			}
			Intent intent = new Intent(context, AlertActivity.class);
			// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK on
			// Android, so the flag is added only in that case.
			if (!(context instanceof  Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("EXTRA_DIALOG_FRAGMENT_CANONICAL_NAME", dialogFragmentCanonicalName);
			intent.putExtra("EXTRA_DIALOG_FRAGMENT_ARGS", dialogFragmentArgs);
			context.startActivity(intent);
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Without extras nothing is shown; the two keys read here must match the ones written by
        // launchDialog.
        if (getIntent().getExtras() != null) {
            String fragmentCanonicalName = getIntent().getStringExtra("EXTRA_DIALOG_FRAGMENT_CANONICAL_NAME");
            Bundle args = getIntent().getBundleExtra("EXTRA_DIALOG_FRAGMENT_ARGS");
			BaseAlertDialog.showFragment(getSupportFragmentManager(), fragmentCanonicalName, args);
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
		bindQueueService();
	}

	@Override
	protected void onStop() {
		// Undoes the bind made in onStart, so each start/stop pair binds and unbinds exactly once.
		unbindService(connection);
		super.onStop();
	}

	private void bindQueueService() {
		Intent intent = new Intent(this, QueueManagementService.class); // explicit intent
		intent.setAction(QueueManagementService.ACTION_DIALOG_ACTIVITY_START);
		// startService delivers the action to the service's start command, which a bind alone does
		// not do. The following bind then ties the service to this activity's started period.
		startService(intent);
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

}
