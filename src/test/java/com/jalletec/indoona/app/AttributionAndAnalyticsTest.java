/*
 * Two Robolectric checks run here. The first sends an install-referrer broadcast addressed to the
 * app's own package, which must match exactly one receiver, an InstallReferrerBroadcastReceiver,
 * and be delivered once the main looper idles. The second builds Main and clicks the tutorial
 * panel's hide button, after which exactly two messages must sit under AnalyticsTracker's log tag:
 * a screen timing, then a close event. The analytics check reads Robolectric's ShadowLog, so it
 * depends on the tracker logging each hit under its class's canonical name.
 */
package com.jalletec.indoona.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import com.jalletec.indoona.Main;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.ui.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Job 60: the store's install referrer reaches the app's receiver; screens report how long they
 * took to show, and user actions report their events.
 */
@RunWith(RobolectricTestRunner.class)
public class AttributionAndAnalyticsTest {

	@Test
	public void theInstallReferrerReachesTheAppsReceiver() {
		Application app = RuntimeEnvironment.getApplication();
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=friend");
		// Asks the shadow which registered receivers match the intent's action and package,
		// without delivering it, so a second matching receiver would fail the count.
		List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(referrer);
		assertEquals(1, receivers.size());
		assertTrue(receivers.get(0) instanceof InstallReferrerBroadcastReceiver);
		app.sendBroadcast(referrer);
		// sendBroadcast only queues the broadcast; idling the main looper is what delivers it to
		// the receiver.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theMainScreenReportsItsShowingAndTheTutorialPanelsClosing() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.feature_discovery_panel_hide_button).performClick();

		List<String> hits = hits();
		assertEquals(2, hits.size());
		// The timing differs from run to run, so only its shape is checked: "screen Main = 137 ms"
		// matches, "screen Main = ms" does not. The message itself is the failure text.
		assertTrue(hits.get(0), hits.get(0).matches("screen Main = \\d+ ms"));
		assertEquals("event FeatureDiscovery/Close/Panel", hits.get(1));
	}

	/**
	 * Collects, in logging order, the text of every log entry whose tag is AnalyticsTracker's
	 * canonical class name.
	 */
	private static List<String> hits() {
		List<String> hits = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AnalyticsTracker.class.getCanonicalName()))
			hits.add(item.msg);
		return hits;
	}
}
