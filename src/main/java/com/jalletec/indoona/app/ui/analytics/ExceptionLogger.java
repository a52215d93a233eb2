package com.jalletec.indoona.app.ui.analytics;

import android.util.Log;

/**
 * Keeps the errors the app reports: each goes to the log with its category, message and exception
 * (null for soft errors), and to AnalyticsTracker as one exception hit.
 */
public class ExceptionLogger {

	private static final String TAG = ExceptionLogger.class.getCanonicalName();

	private static ExceptionLogger instance;

	public static synchronized ExceptionLogger getInstance() {
		if (instance == null) {
			instance = new ExceptionLogger();
		}
		return instance;
	}

	public void logException(String category, String message, Throwable ex) {
		Log.e(TAG, category + ": " + message, ex);
		AnalyticsTracker.getInstance().send("exception " + category + ": " + message + (ex != null ? " (" + ex + ")" : ""));
	}
}
