/*
 * Drives the Contacts tab, the contact detail and the "other contacts" screen through
 * ChildActivity, against a ContactsSession. The session fakes the device address book and the
 * app's own contacts. Each screen loads asynchronously, so every check first polls: it sleeps 10
 * ms and drains the main looper, up to 500 times, until enough rows are attached. rows() flattens
 * each attached row into its visible, non-empty texts, which lets whole lists be compared as one
 * string. Adding a contact is checked by querying the fake device database directly.
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.ChildActivity;
import com.jalletec.indoona.testing.ContactsSession;
import com.jalletec.indoona.testing.TestAccount;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 10: the Contacts tab lists the app's contacts, then the device contacts that are not app
 * users under their initials; the search finds them by name or number; a device contact opens its
 * detail, an app contact a chat. App contacts missing from the address book are under "other
 * contacts", from where they can be added to it.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {

	/**
	 * Created fresh for each test, with two device contacts, and stopped after it.
	 */
	private ContactsSession session;

	@Before
	public void setUp() throws Exception {
		session = new ContactsSession();
		// Anna's number matches the app contact used by the tests, so she is both an app user and
		// a device contact; Bob exists only on the device.
		session.device.addContact("Anna Rossi", "+393331110001");
		session.device.addContact("Bob Bianchi", "+393332220002");
	}

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void theListShowsAppAndDeviceContactsAndTheSearchFindsThem() throws Exception {
		// Starts the app contacts with u2 as Anna, sharing her device number, before any screen
		// opens.
		session.start(ContactsSession.appContact("u2", "Anna", "Rossi", "+393331110001"));
		ChildActivity tab = open(AddressBookFragment.class, null);
		// Kept so the tests can drive its search view directly.
		AddressBookFragment fragment = (AddressBookFragment) tab.getSupportFragmentManager().findFragmentById(R.id.frame_content);
		RecyclerView list = (RecyclerView) tab.findViewById(R.id.list);
		// Four rows are expected: the invite row, Anna, the "B" header and Bob.
		for (int i = 0; i < 500 && list.getChildCount() < 4; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String invite = tab.getString(R.string.contacts_invite_friends_action_sheet_title);
		// The app contact row shows her number, while the device-only Bob row shows just his name
		// under its initial header.
		assertEquals("[[" + invite + "], [Anna Rossi, +393331110001], [B], [Bob Bianchi]]", rows(list));

		// An upper-case query still finds Bob, and his header comes with him.
		fragment.searchView.setQuery("BOB", false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[[B], [Bob Bianchi]]", rows(list));
		// A fragment of the number finds Anna; the invite row is gone while a search is active.
		fragment.searchView.setQuery("0001", false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[[Anna Rossi, +393331110001]]", rows(list));

		// an app contact opens a chat with her
		list.getChildAt(0).performClick();
		Intent chat = shadowOf(tab).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat's peer is the app contact's id on the test account's domain.
		assertEquals("u2@" + TestAccount.DOMAIN, chat.getStringExtra(ChatActivity.EXTRA_PEER_JID));

		// a device contact opens its detail: name, surname and number
		fragment.searchView.setQuery("", false);
		shadowOf(Looper.getMainLooper()).idle();
		// Clearing the query restores the four rows, so child 3 is Bob again.
		list.getChildAt(3).performClick();
		Intent detail = shadowOf(tab).getNextStartedActivity();
		// The detail is another ChildActivity whose extra names the fragment to host.
		assertEquals(NativeContactsFragment.class.getCanonicalName(), detail.getStringExtra(ChildActivity.EXTRA_CONTENT_FRAGMENT));
		Activity contact = Robolectric.buildActivity(ChildActivity.class, detail).setup().get();
		ViewGroup entries = (ViewGroup) contact.findViewById(R.id.lv_entries);
		// Six entries are awaited: a name label and value, a surname label and value, and the
		// number's type and value.
		for (int i = 0; i < 500 && entries.getChildCount() < 6; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[[" + contact.getString(R.string.registration_placeholder_name) + "], [Bob], ["
				+ contact.getString(R.string.registration_placeholder_surname) + "], [Bianchi], [Mobile], [+393332220002]]", rows(entries));
	}

	@Test
	public void appContactsMissingFromTheAddressBookCanBeAddedToIt() throws Exception {
		// Carla is an app contact with no device entry, so she is expected only on the
		// other-contacts screen.
		session.start(ContactsSession.appContact("u2", "Anna", "Rossi", "+393331110001"),
				ContactsSession.appContact("u4", "Carla", "Verdi", "+393334440004"));
		ChildActivity tab = open(AddressBookFragment.class, null);
		RecyclerView list = (RecyclerView) tab.findViewById(R.id.list);
		for (int i = 0; i < 500 && list.getChildCount() < 4; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Carla is not listed on the tab, but under "other contacts"
		assertTrue(!rows(list).contains("Carla"));
		// The menu item starts the other-contacts screen, which is then built from the started
		// intent.
		shadowOf(tab).clickMenuItem(R.id.other_contacts);
		Intent others = shadowOf(tab).getNextStartedActivity();
		ChildActivity screen = Robolectric.buildActivity(ChildActivity.class, others).setup().get();
		ViewGroup listed = (ViewGroup) screen.findViewById(R.id.others_list);
		// Polling waits for at least one row, Carla's.
		for (int i = 0; i < 500 && listed.getChildCount() < 1; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[[Carla Verdi, +393334440004]]", rows(listed));

		// Adding everyone writes to the fake device database, which is then searched for Carla's
		// number under the phone mimetype.
		shadowOf(screen).clickMenuItem(R.id.action_add_all);
		// she is now in the address book, with her number
		Cursor added = session.device.getDatabase().rawQuery("SELECT display_name FROM view_data WHERE mimetype = ? AND data1 = ?",
				new String[] { Phone.CONTENT_ITEM_TYPE, "+393334440004" });
		assertTrue(added.moveToFirst());
		assertEquals("Carla Verdi", added.getString(0));
		added.close();
		// After adding, the screen reports RESULT_OK and finishes.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aContactSelectedInTheSearchedOtherContactsIsTheOneAdded() throws Exception {
		// Carla and Dario both lack device entries, so both appear as other contacts.
		session.start(ContactsSession.appContact("u2", "Anna", "Rossi", "+393331110001"),
				ContactsSession.appContact("u4", "Carla", "Verdi", "+393334440004"),
				ContactsSession.appContact("u5", "Dario", "Neri", "+393335550005"));
		ChildActivity tab = open(AddressBookFragment.class, null);
		shadowOf(tab).clickMenuItem(R.id.other_contacts);
		ChildActivity screen = Robolectric.buildActivity(ChildActivity.class, shadowOf(tab).getNextStartedActivity()).setup().get();
		// Kept to reach the screen's search view.
		OtherContactsFragment others = (OtherContactsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.frame_content);
		ListView listed = (ListView) screen.findViewById(R.id.others_list);
		for (int i = 0; i < 500 && listed.getChildCount() < 2; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[[Carla Verdi, +393334440004], [Dario Neri, +393335550005]]", rows(listed));

		// searching "neri" leaves Dario alone; his row is selected and added
		others.searchView.setQuery("neri", false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[[Dario Neri, +393335550005]]", rows(listed));
		// Row 0 of the filtered list is Dario, so his is the checked item.
		listed.setItemChecked(0, true);
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> add = new ArrayList<View>();
		// The add button is found by its visible text; the first match is clicked.
		screen.getWindow().getDecorView().findViewsWithText(add, screen.getString(R.string.contacts_add_contact), View.FIND_VIEWS_WITH_TEXT);
		add.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Dario is now in the address book, not Carla, who is still listed
		Cursor added = session.device.getDatabase().rawQuery("SELECT display_name FROM view_data WHERE mimetype = ? AND data1 IN (?, ?)",
				new String[] { Phone.CONTENT_ITEM_TYPE, "+393334440004", "+393335550005" });
		assertTrue(added.moveToFirst());
		assertEquals("Dario Neri", added.getString(0));
		// Only one of the two queried numbers was written, which shows Carla was not added.
		assertEquals(1, added.getCount());
		added.close();
		// Dario has left the list, and Carla's row is what remains.
		assertEquals("[[Carla Verdi, +393334440004]]", rows(listed));
	}

	/**
	 * The title is fixed and extras may be null; the looper is drained after setup so the work the
	 * screen posts has run before the caller asserts.
	 */
	private static ChildActivity open(Class<?> fragment, android.os.Bundle extras) {
		Application app = RuntimeEnvironment.getApplication();
		ChildActivity.start(app, "Contacts", fragment.getCanonicalName(), null, extras);
		ChildActivity activity = Robolectric.buildActivity(ChildActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The visible texts of each row shown. */
	private static String rows(ViewGroup list) {
		// One list of texts per attached child, in child order; a RecyclerView or ListView only
		// has children for rows that are laid out.
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> texts = new ArrayList<String>();
			collectTexts(list.getChildAt(i), texts);
			rows.add(texts);
		}
		return rows.toString();
	}

	/**
	 * A view that isn't VISIBLE ends the walk, so none of its descendants' texts count; empty
	 * TextViews are skipped, so blank fields add nothing.
	 */
	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
