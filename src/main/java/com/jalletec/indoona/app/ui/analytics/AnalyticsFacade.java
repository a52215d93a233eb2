package com.jalletec.indoona.app.ui.analytics;

/**
 * The app's one entry for analytics events: a category, an action, a label and, for measures, a
 * value. Each event is handed to AnalyticsTracker as one hit.
 */
public class AnalyticsFacade {

	private static AnalyticsFacade instance;

	public static synchronized AnalyticsFacade getInstance() {
		if (instance == null) {
			instance = new AnalyticsFacade();
		}
		return instance;
	}

	public void sendEvent(String category, String action, String label) {
		AnalyticsTracker.getInstance().send("event " + category + "/" + action + "/" + label);
	}

	public void sendEventWithValue(String category, String action, String label, long value) {
		AnalyticsTracker.getInstance().send("event " + category + "/" + action + "/" + label + " = " + value);
	}
}
