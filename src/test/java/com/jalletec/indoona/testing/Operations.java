package com.jalletec.indoona.testing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.jalletec.indoona.core.operation.OperationQueue;

import java.util.concurrent.Callable;

/** Runs an operation on an app queue as the app does, and waits for its outcome. */
public class Operations {

	/** Enqueues with callbacks on the main looper; true on success, false on failure (within 20 s). */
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
		for (int i = 0; i < 2000 && outcome[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("no outcome within 20 s", outcome[0]);
		return outcome[0];
	}

	/** Runs the main looper, where the app's callbacks land, until the condition holds (up to 20 s). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 2000 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("condition not met within 20 s", condition.call());
	}

	/** Runs the main looper until the server has had a request to path (up to 20 s); returns the last one. */
	public static FakeHttpServer.Request request(final FakeHttpServer http, final String path) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return http.last(path) != null;
			}
		});
		return http.last(path);
	}
}
