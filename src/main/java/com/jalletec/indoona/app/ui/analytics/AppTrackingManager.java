package com.jalletec.indoona.app.ui.analytics;

import android.app.Activity;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks an activity's screen from startTracking to stopTracking: the screen's name and the time
 * between the two go to AnalyticsTracker as one screen hit. A stop with no start before it (since
 * the last stop) is not tracked.
 */
public class AppTrackingManager {

	private static AppTrackingManager instance;

	private final Map<String, Long> startTimes = new HashMap<String, Long>();

	public static synchronized AppTrackingManager getInstance() {
		if (instance == null) {
			instance = new AppTrackingManager();
		}
		return instance;
	}

	public synchronized void startTracking(Activity activity) {
		startTimes.put(activity.getClass().getSimpleName(), SystemClock.elapsedRealtime());
	}

	public synchronized void stopTracking(Activity activity) {
		String screen = activity.getClass().getSimpleName();
		Long startTime = startTimes.remove(screen);
		if (startTime != null) {
			AnalyticsTracker.getInstance().send("screen " + screen + " = " + (SystemClock.elapsedRealtime() - startTime) + " ms");
		}
	}
}
