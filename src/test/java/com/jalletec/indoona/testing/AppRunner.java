package com.jalletec.indoona.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.AlertActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays Android for a job test: starts activities from intents, creates the services they start
 * (a start of a running service reaches its onStartCommand again, as on a device) and runs the
 * main looper while background queues work.
 */
public class AppRunner {

	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	/** Activities started by the app (getNextStartedActivity), in order, as pump() saw them. */
	public final List<Intent> startedActivities = new ArrayList<Intent>();

	/** The launcher activity, created, started and resumed. */
	public Activity launch() throws Exception {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Creates, starts and resumes the activity of the intent, then pumps once. */
	public Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		pump();
		return activity;
	}

	/** A running service of the type, or null. */
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		return controller == null ? null : type.cast(controller.get());
	}

	/** Delivers started services and runs what is due on the main looper. */
	public void pump() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> controller = services.get(type);
			if (controller == null) {
				controller = Robolectric.buildService(type, intent).create();
				services.put(type, controller);
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
						controller.get().onBind(intent));
			}
			controller.withIntent(intent).startCommand(0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
		while ((intent = shadowOf(app).getNextStartedActivity()) != null)
			startedActivities.add(intent);
	}

	/** Pumps until the condition holds or timeoutMs passes; returns the condition's last value. */
	public boolean waitFor(long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			pump();
			if (condition.call())
				return true;
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** The first activity started by the app whose class is the type, or null. */
	public Intent startedActivity(Class<? extends Activity> type) {
		for (Intent intent : startedActivities)
			if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName()))
				return intent;
		return null;
	}

	/**
	 * Opens the last AlertActivity the app started (its dialogs shown from services) and returns
	 * its dialog, or null when none was started.
	 */
	public AlertDialog alert() throws Exception {
		Intent intent = null;
		for (Intent started : startedActivities)
			if (started.getComponent() != null && AlertActivity.class.getName().equals(started.getComponent().getClassName()))
				intent = started;
		if (intent == null)
			return null;
		startedActivities.remove(intent);
		FragmentActivity activity = (FragmentActivity) start(intent);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
		return (AlertDialog) dialog.getDialog();
	}

	/** The message of a dialog of the app (ConditionAlertDialog's label). */
	public static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(R.id.label)).getText().toString();
	}

	/** Destroys the services it created (so their queues stop). */
	public void stop() {
		for (ServiceController<? extends Service> controller : services.values())
			controller.destroy();
		services.clear();
	}
}
