/*
 * Selects four developer menu items on Main by id and checks each effect. A credits fragment is
 * requested through ChildActivity, the camera-detected preference is cleared, a contacts load logs
 * its count under the mvno tag, and the last item throws a NullPointerException. The two fake
 * contacts make the logged count 2.
 */
package com.jalletec.indoona.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalletec.indoona.Main;
import com.jalletec.indoona.app.fragment.CreditsFragment;
import com.jalletec.indoona.app.media_recorder.camera.CameraConfig;
import com.jalletec.indoona.core.operation.PrefsCache;
import com.jalletec.indoona.testing.FakeContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

/**
 * Job 61: the main screen's developer items open the credits, make the camera be detected again,
 * time a load of the whole address book, and crash on purpose.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperMenuTest {

	@Test
	public void theDeveloperItemsDoTheirTests() throws Exception {
		FakeContactsProvider device = FakeContactsProvider.install();
		device.addContact("Anna Rossi", "+393331110001");
		device.addContact("Bob Bianchi", "+393332220002");
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		main.onOptionsItemSelected(new RoboMenuItem(1022));
		Intent credits = shadowOf(main).getNextStartedActivity();
		assertEquals(CreditsFragment.class.getCanonicalName(), credits.getStringExtra(ChildActivity.EXTRA_CONTENT_FRAGMENT));

		// The flag is set first so the assertion shows the item changed it. Because the read
		// defaults to true, a removed key would fail too; only a stored false passes.
		PrefsCache.put(new PrefsCache.PrefEntry(CameraConfig.KEY_FEATURES_DETECTED, Boolean.TRUE, 0));
		main.onOptionsItemSelected(new RoboMenuItem(1021));
		assertFalse(PrefsCache.getBoolean(CameraConfig.KEY_FEATURES_DETECTED, true));

		main.onOptionsItemSelected(new RoboMenuItem(1501));
		// The count is logged later, so this polls every 10 ms, up to 500 times or about five
		// seconds, until an entry appears.
		for (int i = 0; i < 500 && ShadowLog.getLogsForTag("mvno").isEmpty(); i++)
			Thread.sleep(10);
		assertEquals("contacts loaded, count=2", ShadowLog.getLogsForTag("mvno").get(0).msg);

		// The crash must surface as a NullPointerException; any other exception, or none, fails
		// the test.
		try {
			main.onOptionsItemSelected(new RoboMenuItem(1025));
			fail("no crash");
		} catch (NullPointerException expected) {
		}
	}
}
