package com.jalletec.indoona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.ViewAnimator;

import com.jalletec.indoona.app.activity.RegistrationActivity;
import com.jalletec.indoona.app.fragment.RegistrationFragment;
import com.jalletec.indoona.app.fragment.SplashFragment;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.DeviceContacts;
import com.jalletec.indoona.testing.LocalSession;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Against the server replacement in stubs/localserver, a new user on a phone with an
 * Italian SIM registers its number with the PIN the server sent, makes a profile and reaches the
 * main tabs; a number already registered on the server that is in the device's address book shows
 * among the user's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalServerJourneyTest {

	private LocalSession session;

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void aNewUserRegistersReachesTheTabsAndFindsAContact() throws Exception {
		session = new LocalSession();
		final String bob = session.register("+393339876543", "bob-password", "Bob").getJSONObject("user").getString("id");
		DeviceContacts.install().add(1, "Bob", "Rossi", "333 987 6543");
		final AppRunner runner = session.runner;
		LocalServer server = session.server;

		// the launcher leads to the splash, whose start button leads to the number (from the SIM)
		runner.launch();
		final RegistrationActivity registration = (RegistrationActivity) runner.start(runner.startedActivity(RegistrationActivity.class));
		((SplashFragment) registration.getSupportFragmentManager().findFragmentById(R.id.content_frame)).startButton.performClick();
		assertTrue(runner.waitFor(20000, () -> registration.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RegistrationFragment
				&& ((EditText) registration.findViewById(R.id.number)).getText().length() > 0));
		final ViewAnimator steps = (ViewAnimator) registration.findViewById(R.id.view_animator);
		shadowOf(registration).clickMenuItem(R.id.done);
		assertTrue(runner.waitFor(20000, () -> steps.getDisplayedChild() == 1));

		// the PIN the server sent by SMS, then the profile
		((EditText) registration.findViewById(R.id.pin)).setText(server.state.pins.get("+393331234567"));
		shadowOf(registration).clickMenuItem(R.id.done);
		assertTrue(runner.waitFor(20000, () -> steps.getDisplayedChild() == 2));
		((EditText) registration.findViewById(R.id.name_ll)).setText("Ann");
		shadowOf(registration).clickMenuItem(R.id.done);
		assertTrue(runner.waitFor(20000, () -> runner.startedActivity(Main.class) != null));
		assertEquals("Ann", server.state.accountByMsisdn("+393331234567").name);

		final Main main = (Main) runner.start(runner.startedActivity(Main.class));
		assertTrue(runner.waitFor(20000, () -> ((TabLayout) main.findViewById(R.id.tabs)).getTabCount() > 0));
		assertTrue(runner.waitFor(20000, () -> ContactsService.getInstance() != null
				&& ContactsService.getInstance().getIndoonaContacts().containsKey(bob)));
		assertEquals("+393339876543", ContactsService.getInstance().getIndoonaContacts().get(bob).getFirstName());
	}
}
