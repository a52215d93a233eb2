package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.BlockedUsersActivity;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.ContactsUtils;
import com.jalletec.indoona.testing.ContactsSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 57, its local part: a blocked contact is kept by ContactsService (and so cannot be called
 * or chatted with), listed on the blocked users screen, and still blocked after a restart, read
 * back from the device.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockedUsersTest {

	private ContactsSession session;

	@Before
	public void setUp() throws Exception {
		session = new ContactsSession();
	}

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void aBlockedContactIsListedAndStaysBlockedAfterARestart() throws Exception {
		session.device.addContact("Anna Rossi", "+393331110001");
		ContactsService contacts = session.start(ContactsSession.appContact("u2", "Anna", "Rossi", "+393331110001"));
		assertFalse(ContactsUtils.isBlocked("u2"));

		// as the call history does once the server confirmed the block
		contacts.addBlockedContact("u2", "+393331110001");
		assertTrue(ContactsUtils.isBlocked("u2"));

		BlockedUsersActivity screen = Robolectric.buildActivity(BlockedUsersActivity.class).setup().get();
		ViewGroup list = (ViewGroup) screen.findViewById(R.id.blockedUsers);
		for (int i = 0; i < 500 && list.getChildCount() < 1; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, list.getChildCount());
		assertEquals("Anna Rossi", ((TextView) list.getChildAt(0).findViewById(R.id.name_tv)).getText().toString());

		ContactsService restarted = session.restartContacts();
		for (int i = 0; i < 500 && !restarted.getBlockedUsers().containsKey("u2"); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ContactsUtils.isBlocked("u2"));
		assertEquals("Anna Rossi", restarted.getBlockedUsers().get("u2").getDisplayName());
	}
}
