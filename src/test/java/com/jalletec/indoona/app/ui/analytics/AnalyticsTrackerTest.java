/*
 * Tests that analytics hits reach AnalyticsTracker's hits list as text lines, in order, once the
 * tracker has been started. Events and exceptions enter through AnalyticsFacade and
 * ExceptionLogger, and screen timings enter through AppTrackingManager.
 */
package com.jalletec.indoona.app.ui.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

	@Before
	public void freshTracker() {
		// The tracker is a shared singleton, so each test resets hits to null, the state before
		// init, so that hits from an earlier test cannot leak in.
		AnalyticsTracker.getInstance().hits = null;
	}

	@Test
	public void keepsEventsAndExceptionsInOrderOnceStarted() {
		AnalyticsFacade.getInstance().sendEvent("Chat", "Enter", "Early");
		AnalyticsTracker.getInstance().init();
		// The event sent before init is dropped rather than queued, so init leaves an empty list.
		assertTrue(AnalyticsTracker.getInstance().hits.isEmpty());

		AnalyticsFacade.getInstance().sendEvent("Chat", "Tap", "Edit");
		AnalyticsFacade.getInstance().sendEventWithValue("General", "Measure", "FgdSession", 42);
		ExceptionLogger.getInstance().logException("Calls", "media failure", null);
		ExceptionLogger.getInstance().logException("General", "audio note", new IllegalStateException("no AAC"));

		// Expected formats: "event category/action/label", plus " = value" when a value is given,
		// "exception category: message", and the throwable's toString in parentheses when one is
		// passed.
		assertEquals(Arrays.asList("event Chat/Tap/Edit", "event General/Measure/FgdSession = 42",
				"exception Calls: media failure", "exception General: audio note (java.lang.IllegalStateException: no AAC)"),
				AnalyticsTracker.getInstance().hits);
	}

	@Test
	public void aScreenIsTrackedFromStartToTheFirstStop() {
		AnalyticsTracker.getInstance().init();
		Activity activity = Robolectric.buildActivity(Activity.class).get();

		// The stop before any start and the second stop both record nothing, so exactly one hit is
		// expected: the screen time from start to the first stop.
		AppTrackingManager.getInstance().stopTracking(activity);
		AppTrackingManager.getInstance().startTracking(activity);
		AppTrackingManager.getInstance().stopTracking(activity);
		AppTrackingManager.getInstance().stopTracking(activity);

		assertEquals(1, AnalyticsTracker.getInstance().hits.size());
		// The hit names the activity by its simple class name and gives the elapsed time as a
		// whole number of milliseconds.
		assertTrue(AnalyticsTracker.getInstance().hits.get(0).matches("screen Activity = \\d+ ms"));
	}
}
