/*
 * Exercises DialogResultRegistry. Receivers registered under a tag pass each result to their
 * listener until they are unregistered, and saveToBundle and restoreFromBundle carry them through
 * a Parcel with their type, tag and payload, wiring them to a new listener. Results records every
 * delivery as tag:code together with the receiver. Receivers are built on a main-looper Handler,
 * so each send is followed by idling that looper before checking.
 */
package com.jalletec.indoona.app.resultreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogResultRegistryTest {

	static class Results implements DialogsResultReceiver.DialogResultListener {
		final List<String> heard = new ArrayList<String>();
		final List<DialogsResultReceiver> from = new ArrayList<DialogsResultReceiver>();

		@Override
		public void onResult(DialogsResultReceiver resultReceiver, int resultCode, Bundle data) {
			from.add(resultReceiver);
			heard.add(resultReceiver.getTag() + ":" + resultCode);
		}
	}

	private final Handler main = new Handler(Looper.getMainLooper());

	@Test
	public void registeredReceiversPassResultsToTheirListenerUntilUnregistered() {
		DialogResultRegistry registry = new DialogResultRegistry();
		Results results = new Results();
		AlertDialogResultReceiver alert = new AlertDialogResultReceiver(main);
		// Registering gives the receiver its tag, which is how the listener hears delete:1.
		registry.register("delete", results, alert);
		registry.register("nothing", results, null);

		alert.send(1, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("delete:1"), results.heard);
		assertSame(alert, results.from.get(0));

		// After unregistering, the send of 2 reaches nobody and the list stays at one entry.
		registry.unregister(alert);
		alert.send(2, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.heard.size());

		Bundle state = new Bundle();
		registry.saveToBundle(state);
		// The saved state has one key holding a list of receivers; the list is empty, so the
		// registration with a null receiver was not kept.
		assertTrue(state.keySet().size() == 1 && state.getParcelableArrayList(state.keySet().iterator().next()).isEmpty());
	}

	@Test
	public void savedReceiversComeBackFromAParcelWithTheirTypeTagPayloadAndNewListener() {
		DialogResultRegistry registry = new DialogResultRegistry();
		SelectorDialogResultReceiver selector = new SelectorDialogResultReceiver(main);
		selector.setPayload("contact-9");
		selector.selectedIds.add(3);
		selector.candidateIds.addAll(Arrays.asList(3, 4));
		registry.register("pick", new Results(), selector);
		registry.register("wait", new Results(), new ProgressDialogResultReceiver(main));
		Bundle state = new Bundle();
		registry.saveToBundle(state);

		// Writing the Bundle to a Parcel and reading it back makes the receivers be recreated
		// rather than shared; the class loader lets the app's Parcelable types be resolved.
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle restoredState = Bundle.CREATOR.createFromParcel(parcel);
		restoredState.setClassLoader(getClass().getClassLoader());
		parcel.recycle();

		DialogResultRegistry restored = new DialogResultRegistry();
		Results results = new Results();
		restored.restoreFromBundle(results, restoredState);
		// A null or empty Bundle adds nothing and keeps the two receivers already restored.
		restored.restoreFromBundle(new Results(), null);
		restored.restoreFromBundle(new Results(), new Bundle());
		Bundle again = new Bundle();
		restored.saveToBundle(again);
		ArrayList<DialogsResultReceiver> receivers = again.getParcelableArrayList(again.keySet().iterator().next());
		assertEquals(2, receivers.size());

		// Receivers come back in registration order, the selector first with its id lists intact.
		SelectorDialogResultReceiver back = (SelectorDialogResultReceiver) receivers.get(0);
		assertEquals("pick", back.getTag());
		assertEquals("contact-9", back.getPayload());
		assertEquals(Arrays.asList(3), back.selectedIds);
		assertEquals(Arrays.asList(3, 4), back.candidateIds);
		assertTrue(receivers.get(1) instanceof ProgressDialogResultReceiver);
		assertEquals("wait", receivers.get(1).getTag());
		assertNull(receivers.get(1).getPayload());

		// Both restored receivers now deliver to the listener passed to the first restore.
		back.send(5, null);
		receivers.get(1).send(6, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("pick:5", "wait:6"), results.heard);
	}
}
