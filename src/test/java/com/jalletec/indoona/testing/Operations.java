package com.jalletec.indoona.testing;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.jalletec.indoona.core.operation.OperationQueue;

/** Runs an operation on an app queue as the app does, and waits for its outcome. */
public class Operations {

	/** Enqueues with callbacks on the main looper; true on success, false on failure (within 5 s). */
	public static boolean run(OperationQueue queue, OperationQueue.Operation<?, ?> operation) throws InterruptedException {
		final Boolean[] outcome = new Boolean[1];
		OperationQueue.enqueueOn(queue, operation, new Handler(Looper.getMainLooper()),
				new Runnable() {
					public void run() {
						outcome[0] = true;
					}
				}, new Runnable() {
					public void run() {
						outcome[0] = false;
					}
				}, 0);
		for (int i = 0; i < 500 && outcome[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("no outcome within 5 s", outcome[0]);
		return outcome[0];
	}
}
