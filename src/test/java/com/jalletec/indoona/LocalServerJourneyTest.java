package com.jalletec.indoona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ViewAnimator;

import com.jalletec.indoona.app.activity.RegistrationActivity;
import com.jalletec.indoona.app.fragment.RegistrationFragment;
import com.jalletec.indoona.app.fragment.SplashFragment;
import com.jalletec.indoona.core.operation.PrefsCache;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.DeviceContacts;
import com.jalletec.indoona.testing.TestAccount;

import localserver.LocalServer;
import localserver.ServerState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 21: against the server replacement in stubs/localserver, a new user on a phone with an
 * Italian SIM registers its number with the PIN the server sent, makes a profile and reaches the
 * main tabs; a number already registered on the server that is in the device's address book shows
 * among the user's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalServerJourneyTest {

	private LocalServer server;
	private AppRunner runner;

	@After
	public void tearDown() {
		runner.stop();
		server.stop();
	}

	@Test
	public void aNewUserRegistersReachesTheTabsAndFindsAContact() throws Exception {
		server = new LocalServer().start(0, 0);
		ServerState.Account bob = new ServerState.Account("+393339876543", "bob");
		bob.name = "Bob";
		bob.active = true;
		server.state.add(bob);
		DeviceContacts.install().add(1, "Bob", "Rossi", "333 987 6543");
		runner = new AppRunner();
		TelephonyManager telephony = (TelephonyManager) runner.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimCountryIso("it");
		shadowOf(telephony).setLine1Number("3331234567");
		TestAccount.reset();
		PrefsCache.put(new PrefsCache.PrefEntry("KEY_CONFIG_URL", server.configUrl(), 0));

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
		ServerState.Account ann = server.state.accountByMsisdn("+393331234567");
		assertEquals("Ann", ann.name);

		final Main main = (Main) runner.start(runner.startedActivity(Main.class));
		assertTrue(runner.waitFor(20000, () -> ((TabLayout) main.findViewById(R.id.tabs)).getTabCount() > 0));
		assertTrue(runner.waitFor(20000, () -> ContactsService.getInstance() != null
				&& ContactsService.getInstance().getIndoonaContacts().containsKey("bob")));
		assertEquals("+393339876543", ContactsService.getInstance().getIndoonaContacts().get("bob").getFirstName());
	}
}
