/*
 * Sends a push intent as an ordered broadcast to the app's own package. It checks that
 * GcmBroadcastReceiver starts GcmIntentService with the extras intact while a wake lock is held,
 * and that calling completeWakefulIntent with the started intent releases that lock.
 */
package com.jalletec.indoona.core.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {

	@Test
	public void aPushIsHandedToTheIntentServiceUnderAWakeLock() {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage limits the broadcast to this app, so only its receiver handles it.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		push.putExtra("xid", "alice").putExtra("text", "hello");
		app.sendOrderedBroadcast(push, null);
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("com.jalletec.indoona.core.gcm.GcmIntentService", started.getComponent().getClassName());
		assertEquals("hello", started.getStringExtra("text"));
		// The lock taken for the hand-off is the most recently created one; it stays held until
		// completeWakefulIntent is called with the started intent.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		GcmBroadcastReceiver.completeWakefulIntent(started);
		assertFalse(wakeLock.isHeld());
	}
}
