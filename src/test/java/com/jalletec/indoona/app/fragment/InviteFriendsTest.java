/*
 * Checks the invite row at the top of the address book. The test registers two fake text/plain
 * share targets with the package manager and starts the queue and contacts services by hand. It
 * opens AddressBookFragment in ChildActivity and taps the first list row. The share dialog that
 * opens must list only the messaging target. Tapping that target must start ACTION_SEND at its
 * package with the invitation subject and a text holding the app's link. tearDown destroys both
 * services in reverse order of creation.
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ChildActivity;
import com.jalletec.indoona.app.dialog.ShareDialog;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.service.QueueManagementService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Job 11: the invite row on top of the contacts list offers the apps that take a text share
 * (but not the app itself or the documents app), and sends the chosen one the invitation text
 * with the app's link.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {

	/**
	 * Both controllers are created inside the test rather than in a setup method, so tearDown
	 * relies on the test having reached that point.
	 */
	private ServiceController<QueueManagementService> queues;
	private ServiceController<ContactsService> contacts;

	@After
	public void tearDown() {
		contacts.destroy();
		queues.destroy();
	}

	@Test
	public void theInviteRowSendsTheInvitationToTheChosenApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Two candidates are registered: the second is the documents app that the dialog has to
		// leave out, so the count of 1 checked below proves the filter.
		shareTarget(app, "com.example.sms", "Messages");
		shareTarget(app, "com.google.android.apps.docs", "Docs");
		queues = Robolectric.buildService(QueueManagementService.class).create();
		contacts = Robolectric.buildService(ContactsService.class).create();

		// ChildActivity.start only fires the intent; the test takes it from the shadow application
		// and builds the activity itself, so it controls the lifecycle and the looper.
		ChildActivity.start(app, "Contacts", AddressBookFragment.class.getCanonicalName(), null, null);
		ChildActivity activity = Robolectric.buildActivity(ChildActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
		// Row 0 is filled asynchronously. The loop polls up to 500 times at 10 ms each, about 5
		// seconds, and idles the main looper every time so posted adapter work can run.
		for (int i = 0; i < 500 && list.findViewHolderForAdapterPosition(0) == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Row 0 is the invite row; if the poll ran out, the holder is still null here.
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		DialogFragment share = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ShareDialog.class.getCanonicalName());
		// The dialog's list view is located by searching its window's view tree.
		ListView targets = (ListView) findListView(((AlertDialog) share.getDialog()).getWindow().getDecorView());
		assertEquals(1, targets.getAdapter().getCount());
		// Position 0 is the messaging target, the only row left after filtering.
		targets.performItemClick(targets.getAdapter().getView(0, null, targets), 0, 0);

		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.example.sms", sent.getComponent().getPackageName());
		assertEquals("text/plain", sent.getType());
		assertEquals(activity.getString(R.string.contacts_hei_buddy_i_m_using_indoona), sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.messenger.example"));
	}

	/**
	 * Builds a ResolveInfo whose activity is named packageName plus .Share under the given label,
	 * and ties it to an ACTION_SEND text/plain intent so that a share query of that kind returns
	 * it.
	 */
	private static void shareTarget(Application app, String packageName, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Share";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		info.activityInfo.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
	}

	/**
	 * Depth-first search that returns the view itself when it is a ListView, else the first
	 * ListView among its descendants, or null when the tree holds none.
	 */
	private static android.view.View findListView(android.view.View view) {
		if (view instanceof ListView)
			return view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				android.view.View found = findListView(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
