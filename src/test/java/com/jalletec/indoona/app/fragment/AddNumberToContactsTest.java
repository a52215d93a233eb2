package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ChildActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 12: the dial pad offers, once a number is typed, to add it to the device address book,
 * which it asks the Contacts app to do with an insert intent carrying that number.
 */
@RunWith(RobolectricTestRunner.class)
public class AddNumberToContactsTest {

	@Test
	public void theDialPadHandsATypedNumberToTheContactsApp() {
		Application app = RuntimeEnvironment.getApplication();
		// as the Contacts tab's button opens the dial pad
		ChildActivity.start(app, "Keypad", PhoneKeyboardFragment.class.getCanonicalName(), null, null);
		ChildActivity activity = Robolectric.buildActivity(ChildActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View addContact = activity.findViewById(R.id.add_contact_iv);
		assertEquals(View.INVISIBLE, addContact.getVisibility());
		EditText number = (EditText) activity.findViewById(R.id.etDialPhone);
		number.setText("+393331112222");
		assertEquals(View.VISIBLE, addContact.getVisibility());

		addContact.performClick();
		Intent insert = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_TYPE, insert.getType());
		assertEquals("+393331112222", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertFalse(insert.hasExtra(ContactsContract.Intents.Insert.NAME));
		assertFalse(insert.hasExtra(ContactsContract.Intents.Insert.PHONE_TYPE));

		number.setText("");
		assertEquals(View.INVISIBLE, addContact.getVisibility());
	}
}
