package com.jalletec.indoona.app.ui.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the hits the app reports (events, screens and exceptions) on the device, in the order they
 * come, and writes each to the log. Nothing is sent over the network. Hits are kept only once
 * init() has run, and only the latest MAX_HITS of them.
 */
public class AnalyticsTracker {

	private static final String TAG = AnalyticsTracker.class.getCanonicalName();
	private static final int MAX_HITS = 500;

	private static AnalyticsTracker instance;

	List<String> hits;

	public static synchronized AnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new AnalyticsTracker();
		}
		return instance;
	}

	public synchronized void init() {
		if (hits == null) {
			hits = new ArrayList<String>();
		}
	}

	synchronized void send(String hit) {
		Log.i(TAG, hit);
		if (hits != null) {
			if (hits.size() == MAX_HITS) {
				hits.remove(0);
			}
			hits.add(hit);
		}
	}
}
