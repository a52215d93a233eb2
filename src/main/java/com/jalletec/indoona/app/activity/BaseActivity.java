/*
 * Base for app activities that ties each running activity to the queue management service and
 * gives it shared dialogs, back handling and up navigation. onCreate registers a local broadcast
 * receiver and reuses or creates the result receiver. onStart checks Play Services once per
 * process, then onRefresh starts and binds the service with startup task flags from
 * createServiceFlags. Readiness arrives either through the binding or through the
 * ACTION_SERVICE_READY broadcast, and both paths call fireQueueServiceReady, which notifies the
 * subclass hook and registered listeners at most once until onStop resets the flags. onStop
 * unbinds the service and onDestroy unregisters the receiver.
 */
package com.jalletec.indoona.app.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.dialog.BaseAlertDialog;
import com.jalletec.indoona.app.dialog.ConditionAlertDialog;
import com.jalletec.indoona.app.resultreceiver.AlertDialogResultReceiver;
import com.jalletec.indoona.app.resultreceiver.MainServiceResultReceiver;
import com.jalletec.indoona.core.model.DisplayContactDataHolder;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.service.QueueManagementService;
import com.jalletec.indoona.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity
		implements MainServiceResultReceiver.ServiceResultListener {

	/**
	 * Lets a view or fragment claim the back key; returning true from consumesBackPress keeps
	 * onBackPressed from running the default behaviour.
	 */
	public interface BackPressHandler {
		boolean consumesBackPress();
	}

	public interface ServiceReadyListener {
		void onReady();
	}

	/**
	 * Startup options read by onRefresh; each boolean is copied into one task extra of the service
	 * intent, and userKey becomes the history jid extra.
	 */
	protected class ServiceFlags {
		public boolean contactsEnabled;
		public boolean notificationsEnabled;
		public boolean callsEnabled;
		public boolean chatsEnabled;
		public boolean mediaEnabled;
		public String userKey;
	}

	/**
	 * Broadcast action that makes every instance between onCreate and onDestroy call finish(),
	 * because each one registers a receiver for it.
	 */
	public static final String ACTION_FINISH_ANY = BaseActivity.class.getCanonicalName() + ".ACTION_FINISH_ANY";
	/**
	 * Static, so a successful check holds for the whole process; it is set only on success, so a
	 * failed check runs again on the next onStart.
	 */
	private static boolean playServicesChecked = false;

	/**
	 * Kept in registration order without duplicates; onBackPressed asks the handlers in that
	 * order.
	 */
	private final List<BackPressHandler> backPressHandlers = new ArrayList<>();
	/**
	 * Guarded by its own monitor because listeners can be added or removed while
	 * fireQueueServiceReady copies the list.
	 */
	private final List<ServiceReadyListener> serviceReadyListeners = new ArrayList<>();
	private Handler handler;
	private MainServiceResultReceiver resultReceiver;
	private BroadcastReceiver readyReceiver;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop; the broadcast path
	 * fires readiness only while this is set.
	 */
	private boolean serviceBound = false;
	/**
	 * Holds the return value of bindService, so onStop unbinds only when bindService returned
	 * true.
	 */
	private boolean bindRequested = false;
	private boolean serviceReady = false;
	private boolean stopped = false;
	/**
	 * Makes fireQueueServiceReady run its body once per start; onStop clears it so the next start
	 * can fire again.
	 */
	private boolean readyFired = false;
	private boolean restored = false;
	/**
	 * While false the dialog methods return null without showing anything; it turns false in
	 * onSaveInstanceState and onStop and true again in onStart and onActivityResult.
	 */
	private boolean active = true;

	public void addBackPressHandler(BackPressHandler handler) {
		if (!backPressHandlers.contains(handler)) {
			backPressHandlers.add(handler);
		}
	}

	public void removeBackPressHandler(BackPressHandler handler) {
		backPressHandlers.remove(handler);
	}

	public void addServiceReadyListener(ServiceReadyListener listener) {
		synchronized (serviceReadyListeners) {
			if (!serviceReadyListeners.contains(listener)) {
				serviceReadyListeners.add(listener);
			}
		}
	}

	public void removeServiceReadyListener(ServiceReadyListener listener) {
		synchronized (serviceReadyListeners) {
			serviceReadyListeners.remove(listener);
		}
	}

	/**
	 * Hook for subclasses, called from fireQueueServiceReady only when
	 * QueueManagementService.isServiceReady() is true at that moment.
	 */
	protected void onQueueServiceReady() {
	}

	private class RestoreState {
		public boolean restored;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stores this activity in the application-wide slot; clearCurrentActivity empties it again
		// only if the slot still holds this activity.
		Indoona.setFragmentManager(this);

		Logger.log(getClass().getCanonicalName(), "onCreate() called");
		handler = new Handler();
		// Registered here and unregistered in onDestroy, so the finish broadcast reaches the
		// activity even while stopped; ready broadcasts are ignored then because serviceBound is
		// false.
		registerReadyReceiver();

		// A RestoreState carries restored = true as built in onRetainCustomNonConfigurationInstance().
		// A null result leaves restored false.
		RestoreState state = (RestoreState) getLastCustomNonConfigurationInstance();
		if (state != null) {
			restored = state.restored;
		}

		// retrieve state
		if (savedInstanceState != null) {
			// The receiver saved in onSaveInstanceState is reused and pointed at this new instance
			// through setListener.
			Parcelable p = savedInstanceState.getParcelable("INSTANCE_STATE_MAIN_SERVICE_RESULT_RECEIVER");
			if (p instanceof MainServiceResultReceiver) {
				resultReceiver = (MainServiceResultReceiver) p;
				resultReceiver.setListener(this);
			}
		}

		// if we do not have the result receiver, create a new one for
		// the subsequent startService() calls
		if (resultReceiver == null) {
			// Built on the Handler created just above in onCreate, so results are delivered on the
			// main thread.
			resultReceiver = new MainServiceResultReceiver(getHandler());
			resultReceiver.setListener(this);
		}
	}

	public boolean isRestored() { return restored; }
	public boolean isStopped() { return stopped; }

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	protected void onStart() {
		super.onStart();

		Indoona.setFragmentManager(this);
		active = true;
		stopped = false;

		if (Build.PRODUCT.contains("sdk")) {
		}

		// The check runs before onRefresh; on failure the method returns without starting the
		// service and leaves the next step to the error dialog.
		if (!playServicesChecked) {
			final int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (errorCode != 0) {
				GooglePlayServicesUtil
						.getErrorDialog(errorCode, this, 9000, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// A recoverable error retries the service start when the dialog is
								// cancelled, while playServicesChecked stays false; any other
								// error closes the activity.
								if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
									onRefresh();
								} else {
									finish();
								}
							}
						}).show();
				return;
			} else {
				playServicesChecked = true;
			}
		}

		onRefresh();
	}

	/**
	 * Builds one intent that both starts the service, so it keeps running after unbinding, and
	 * binds to it, so onServiceConnected can report readiness. The intent carries the result
	 * receiver, the caller's log tag and one boolean per startup task.
	 */
	private void onRefresh() {
		// start queue manager service
		Intent serviceIntent = new Intent(this, QueueManagementService.class);
		serviceIntent.setAction(QueueManagementService.ACTION_ACTIVITY_START);
		serviceIntent.putExtra(QueueManagementService.EXTRA_PARAM_RESULT_RECEIVER, resultReceiver);
		serviceIntent.putExtra(QueueManagementService.EXTRA_PARAM_CALLER_CANONICAL_NAME, getLogTag());

		// xmpp history jid
		serviceIntent.putExtra(QueueManagementService.EXTRA_PARAM_XMPP_HISTORY_JID,
							   createServiceFlags().userKey);
		// set the startup tasks to run
		serviceIntent.putExtra(QueueManagementService.EXTRA_TASK_XMPP_CONNECT,
							   createServiceFlags().contactsEnabled);
		// createServiceFlags() is called again for every extra, so an override must return the
		// same values on each call.
		serviceIntent.putExtra(QueueManagementService.EXTRA_TASK_PERIODIC_MYSELF,
							   createServiceFlags().notificationsEnabled);
		serviceIntent.putExtra(QueueManagementService.EXTRA_TASK_MAINCONF_REFRESH,
							   createServiceFlags().callsEnabled);
		serviceIntent.putExtra(QueueManagementService.EXTRA_TASK_GCM_REGISTER,
							   createServiceFlags().chatsEnabled);
		serviceIntent.putExtra(QueueManagementService.EXTRA_TASK_COUNTRY_LIST,
							   createServiceFlags().mediaEnabled);
		startService(serviceIntent);
		// With BIND_AUTO_CREATE the service is created if needed; onServiceConnected arrives later
		// through queueServiceConnection.
		bindRequested = bindService(serviceIntent, queueServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		RestoreState state = new RestoreState() {{ restored = true; }};
		return state;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Marks the activity inactive before saving, so the dialog methods stop showing fragments
		// from here on.
		active = false;
		clearCurrentActivity();

		super.onSaveInstanceState(outState);
		outState.putParcelable("INSTANCE_STATE_MAIN_SERVICE_RESULT_RECEIVER", resultReceiver);
	}

	@Override
	protected void onStop() {
		// Resets every per-start flag, so the next onStart binds afresh and readiness can fire
		// again.
		active = false;
		readyFired = false;
		stopped = true;
		restored = false;
		serviceReady = false;

		// Unbinds only after a successful bind, since unbinding a connection that was never bound
		// throws.
		if (bindRequested) {
			unbindService(queueServiceConnection);
			bindRequested = false;
		}
		serviceBound = false;

		clearCurrentActivity();
		super.onStop();
	}

	/**
	 * Default startup flags: the first four tasks on, mediaEnabled left false and userKey left
	 * null; subclasses override this to choose which tasks onRefresh requests.
	 */
	protected ServiceFlags createServiceFlags() {
		ServiceFlags flags = new ServiceFlags();
		flags.contactsEnabled = true;
		flags.notificationsEnabled = true;
		flags.callsEnabled = true;
		flags.chatsEnabled = true;
		return flags;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		stopped = false;
		active = true;

		// If the service is already ready the result is handled now; otherwise a one-shot listener
		// handles it when readiness fires. It can remove itself inside onReady because
		// fireQueueServiceReady iterates over a copy.
		if (QueueManagementService.isServiceReady()) {
			onResultReady(requestCode, resultCode, data);
		} else {
			addServiceReadyListener(new ServiceReadyListener() {
				@Override
				public void onReady() {
					removeServiceReadyListener(this);
					onResultReady(requestCode, resultCode, data);
				}
			});
		}
	}

	/**
	 * Hook for subclasses; receives activity results only once the queue service reports ready.
	 */
	protected void onResultReady(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onDestroy() {
		Logger.log(getClass().getCanonicalName(),
				"onDestroy() called");

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.unregisterReceiver(readyReceiver);

		clearCurrentActivity();
		super.onDestroy();
	}

	/**
	 * Clears the application's stored activity if it is this one.
	 */
	private void clearCurrentActivity() {
		// Compares against the stored activity so that a newer activity which already took the
		// slot keeps it.
		if (equals(Indoona.getFragmentManager())) {
			Indoona.setFragmentManager(null);
		}
	}

	@Override
	public void onResult(MainServiceResultReceiver resultReceiver, int resultCode, Bundle resultData) {
		switch (resultCode) {
			default:
				return;
		}
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Returns the shared singleton, which loadContactData treats as possibly null.
	 */
	public ContactsService getContactsService() {
		return ContactsService.getInstance();
	}

	protected abstract String getLogTag();

	private void registerReadyReceiver() {

		readyReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast counts only while bound; otherwise readiness waits for
				// onServiceConnected, which checks isServiceReady itself.
				if (QueueManagementService.ACTION_SERVICE_READY.equals(intent.getAction())) {
					Logger.log(getLogTag(), "QueueManagementService.ACTION_SERVICE_READY intent received");
					if (serviceBound) {
						Logger.log(getLogTag(), "mQueueManagementServiceBound is set to true");
						fireQueueServiceReady();
						serviceReady = true;
					}
				} else if (ACTION_FINISH_ANY.equals(intent.getAction())) {
					finish();
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(QueueManagementService.ACTION_SERVICE_READY);
		intentFilter.addAction(ACTION_FINISH_ANY);

		LocalBroadcastManager.getInstance(this).registerReceiver(readyReceiver, intentFilter);
	}

	/**
	 * Called from both the broadcast and the binding paths; readyFired turns the second call into
	 * a no-op. The list is copied under the lock and iterated outside it, and before each listener
	 * the service readiness is checked again and null entries are skipped.
	 */
	private void fireQueueServiceReady() {
		if (!readyFired) {
			readyFired = true;
			Logger.log(getLogTag(), "firing onQueueManagementServiceReady()");
			if (QueueManagementService.isServiceReady()) {
				onQueueServiceReady();
			}

			List<ServiceReadyListener> copy = new ArrayList<>();
			synchronized (serviceReadyListeners) {
				copy.addAll(serviceReadyListeners);
			}

			for (ServiceReadyListener listener : copy) {
				if (QueueManagementService.isServiceReady() && listener != null) {
					listener.onReady();
				}
			}
		}
	}

	/**
	 * Falls back to a holder built only from defaultValue when no contacts service exists.
	 */
	public DisplayContactDataHolder loadContactData(String jid, String defaultValue) {
		ContactsService service = getContactsService();
		DisplayContactDataHolder contact = null;
		if (service != null) {
			contact = service.buildDisplayContact(jid, defaultValue);
		} else {
			contact = new DisplayContactDataHolder(defaultValue);
		}
		return contact;
	}

	/**
	 * Returns false when no parent activity is declared and true otherwise. When a new task is
	 * needed or this is the task root, the parent stack is rebuilt; otherwise an ordered broadcast
	 * lets running activities answer, and the final receiver navigates up to the existing parent
	 * if one set the presence extra, else rebuilds the stack.
	 */
	protected boolean navigateToParent() {
		final Intent upIntent = NavUtils.getParentActivityIntent(this);
		if (upIntent != null) {
			if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) {
				// create a new task with the parent stack
				TaskStackBuilder.create((Context) this).addNextIntentWithParentStack(upIntent).startActivities();
			} else {
				// send broadcast so the running activities
				// may decide whether or not to handle proper back navigation
				Intent navIntent = new Intent(BaseActivity2.ACTION_PRESENCE);

				Indoona.getAppContext().sendOrderedBroadcast(navIntent,
															 null,
															 new BroadcastReceiver() {
																 @Override
																 public void onReceive(Context context, Intent intent) {
																	 // getResultExtras(true) yields an empty bundle when
																	 // no receiver set extras, so the default false
																	 // applies and the stack is rebuilt.
																	 boolean stop = getResultExtras(true).getBoolean(BaseActivity2.EXTRA_PRESENCE, false);
																	 if (stop) {
																		 NavUtils.navigateUpTo(BaseActivity.this, upIntent);
																	 } else {
																		 TaskStackBuilder.create((Context) BaseActivity.this).addNextIntentWithParentStack(upIntent).startActivities();
																	 }
																 }
															 },
															 null,
															 Activity.RESULT_OK,
															 null,
															 null);
			}
			return true;
		}
		return false;
	}

	/**
	 * Shows a two-button dialog through the support fragment manager, or returns null while
	 * inactive; the listeners and this activity's Handler go to
	 * ConditionAlertDialog.createArguments.
	 */
	public DialogFragment showCustomDialog(String title,
								String message,
								String positiveButtonText,
								DialogInterface.OnClickListener positiveAction,
								String negativeButtonText,
								DialogInterface.OnClickListener negativeAction) {

		DialogFragment dialog = null;
		if (!isActive()) {
			return null;
		}
		final Bundle args = ConditionAlertDialog.createArguments(0,
																  title, message,
																  positiveButtonText,
																  positiveAction,
																  negativeButtonText,
																  negativeAction,
																  false,
																  getHandler());
		dialog = BaseAlertDialog.showFragment(getSupportFragmentManager(),
											 ConditionAlertDialog.class
													.getCanonicalName(), args);
		return dialog;
	}

	/**
	 * OK and Cancel variant with localized labels; it returns null when inactive, like
	 * showCustomDialog.
	 */
	public DialogFragment showOkCancelDialog(String title,
								  String message,
								  DialogInterface.OnClickListener okAction,
								  DialogInterface.OnClickListener cancelAction) {

		DialogFragment dialog = null;
		dialog = showCustomDialog(title, message,
								  getString(R.string.word_ok),
								  okAction,
								  getString(R.string.word_cancel),
								  cancelAction);
		return dialog;
	}

	public DialogFragment showOkCancelResultDialog(String title,
										String message,
										AlertDialogResultReceiver receiver) {
		DialogFragment dialog = null;
		dialog = showCustomResultDialog(title, message,
									getString(R.string.word_ok),
									getString(R.string.word_cancel),
									receiver);
		return dialog;
	}

	/**
	 * Button presses are reported to the AlertDialogResultReceiver instead of click listeners; it
	 * returns null while inactive.
	 */
	public DialogFragment showCustomResultDialog(String title,
									 String message,
									 String okLabel,
									 String cancelLabel,
									 AlertDialogResultReceiver receiver) {

		DialogFragment dialog = null;
		if (!isActive()) {
			return null;
		}
		final Bundle args = ConditionAlertDialog.createArguments(0,
																  title, message,
																  okLabel,
																  cancelLabel,
																  null,
																  receiver,
																  false);
		dialog = BaseAlertDialog.showFragment(getSupportFragmentManager(),
											  ConditionAlertDialog.class
													.getCanonicalName(), args);
		return dialog;
	}

	/**
	 * Like showCustomResultDialog, but the extra label goes into the arguments through
	 * createArgumentsWithCondition.
	 */
	public DialogFragment showLabeledResultDialog(String title,
									   String message,
									   String label,
									   String okLabel,
									   String cancelLabel,
									   AlertDialogResultReceiver receiver) {

		DialogFragment dialog = null;
		if (!isActive())
			return null;

		final Bundle args = ConditionAlertDialog
				.createArgumentsWithCondition(0,
											   title,
											   message,
											   label,
											   okLabel,
											   null,
											   cancelLabel,
											   receiver,
											   false);
		dialog = BaseAlertDialog.showFragment(getSupportFragmentManager(),
											  ConditionAlertDialog.class
													.getCanonicalName(), args);
		return dialog;
	}

	/**
	 * One OK button under the error title, with no action attached.
	 */
	public DialogFragment showErrorDialog(String message) {
		return showOkDialog(getString(R.string.alert_title_error), message,
							null);
	}

	public DialogFragment showOkDialog(String title,
							String message,
							DialogInterface.OnClickListener okAction) {
		return showLabeledDialog(title, message,
				getString(R.string.word_ok), okAction);
	}

	/**
	 * One-button dialog; it passes true where the two-button variants pass false, unchanged, to
	 * createArguments.
	 */
	public DialogFragment showLabeledDialog(String title,
								 String message, String positiveButtonText,
								 DialogInterface.OnClickListener positiveAction) {

		DialogFragment dialog = null;

		if (!isActive()) {
			return null;
		}

		final Bundle args = ConditionAlertDialog
				.createArguments(0, title, message, positiveButtonText,
								  positiveAction, true, getHandler());
		dialog = BaseAlertDialog.showFragment(getSupportFragmentManager(),
				ConditionAlertDialog.class.getCanonicalName(), args);
		return dialog;
	}

	protected void onSubtitleChanged(String subtitle) {
	}

	/**
	 * Called by ChatAdapter after its data set changes.
	 */
	public void onDataChanged() {
	}

	/**
	 * Connecting sets serviceBound and fires readiness at once if the service already reports
	 * ready; otherwise the ACTION_SERVICE_READY broadcast fires it later.
	 */
	private ServiceConnection queueServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// A disconnect clears readiness but leaves readyFired set, so readiness does not fire
			// again until the next stop and start.
			serviceReady = false;
			serviceBound = false;
			Logger.log(getLogTag(), "QueueManagementService disconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.log(getLogTag(), "QueueManagementService connected (bound)");
			serviceBound = true;
			if (QueueManagementService.isServiceReady()) {
				Logger.log(getLogTag(), "mQueueManagementService is ready");
				fireQueueServiceReady();
				serviceReady = true;
			}
		}
	};

	public boolean isServiceReady() {
		return serviceReady;
	}

	@Override
	public void onBackPressed() {
		// any registered handler may consume the back press
		boolean consumed = false;
		// Handlers are asked in registration order; once one consumes, later ones are not asked
		// because consumed short-circuits the call, and null entries are skipped. Example: A
		// returns false and B returns true, so consumed becomes true and the default back action
		// is skipped.
		for (BackPressHandler h : backPressHandlers) {
			if (h != null && (consumed || h.consumesBackPress())) {
				consumed = true;
			}
		}

		if (!consumed) {
			super.onBackPressed();
		}
	}
}
