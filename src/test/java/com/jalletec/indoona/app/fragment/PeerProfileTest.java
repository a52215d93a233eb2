/*
 * Opens a chat and then its profile screen from the menu, and checks that edits made there reach
 * the fake XMPP server and show in the chat once the profile's result is handed back. setUp
 * answers members queries with three members before anything starts. openProfile waits for the
 * chat's archive query, pushes a roster holding the group and the peer, and waits until the roster
 * manager has the entry. Only then does it click the profile item, keeping the chat and the
 * profile intent in fields that returnToChat reuses. The tests cover the group subject, policy,
 * kick, invite and avatar, blocking and unblocking a peer, and deleting a chat.
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.AvatarImageActivity;
import com.jalletec.indoona.app.activity.BlockedUsersActivity;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.PeerProfileActivity;
import com.jalletec.indoona.app.dialog.SelectorDialog;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.FakeXmppServer;
import com.jalletec.indoona.testing.Sent;
import com.jalletec.indoona.testing.TestAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Job 28: the profile a chat opens from its menu changes the group or the peer on the server, and
 * the chat shows the changes on return.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerProfileTest {

	private static final String GROUP = "g1@group." + TestAccount.DOMAIN;
	private static final String PEER = "u2@" + TestAccount.DOMAIN;
	private final AppRunner runner = new AppRunner();
	private FakeHttpServer http;
	private FakeXmppServer xmpp;
	/**
	 * Set by openProfile; returnToChat and addToGroupShown read it, so they need openProfile to
	 * have run first.
	 */
	private ChatActivity chat;
	/**
	 * The intent the chat started for a result, reused as the request when the profile's result is
	 * handed back.
	 */
	private Intent profileIntent;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		xmpp = new FakeXmppServer();
		TestAccount.storeSession(http, xmpp);
		// the group's members, which a roster entry of a group has the app ask for
		answerMembers("u1", "u2", "u3");
	}

	@After
	public void tearDown() throws Exception {
		runner.stop();
		http.stop();
		xmpp.stop();
	}

	/** Opens the chat with jid, once the server's roster holds the group and the peer, then its profile from the menu. */
	private FragmentActivity openProfile(final String jid) throws Exception {
		chat = (ChatActivity) runner.start(new Intent(runner.app, ChatActivity.class).putExtra(ChatActivity.EXTRA_PEER_JID, jid));
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return xmpp.stanzas().toString().contains("urn:xmpp:archive_retrieve");
			}
		}));
		// Roster push holding the group with policy close and the peer. The wait that follows
		// polls XmppGeneralManager until the opened JID has an entry, so the menu click happens
		// only once the roster knows it.
		xmpp.push("<iq type='set' id='push1'><query xmlns='jabber:iq:roster' ver='2'><item jid='" + GROUP
				+ "' name='Team' policy='close' subscription='both'/><item jid='" + PEER + "' name='Bob' subscription='both'/></query></iq>");
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return XmppGeneralManager.trimCompleted().findEntry(jid) != null;
			}
		}));
		shadowOf(chat).clickMenuItem(R.id.action_show_peer);
		profileIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(PeerProfileActivity.class.getName(), profileIntent.getComponent().getClassName());
		return (FragmentActivity) runner.start(profileIntent);
	}

	/** Hands the profile's result to the chat, as going back from it does. */
	private void returnToChat(FragmentActivity profile) throws Exception {
		// Passes the result code and data the profile's shadow recorded, so the chat reacts as it
		// would when the user goes back.
		shadowOf(chat).receiveResult(profileIntent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
		runner.pump();
	}

	/** Clicks the view, then OK on the confirmation the screen shows. */
	private void clickAndConfirm(FragmentActivity screen, View view) throws Exception {
		view.performClick();
		runner.pump();
		AlertDialog dialog = null;
		// Only a dialog that is currently showing counts, because the screen can still hold
		// earlier dialog fragments; the last showing one is used.
		for (Fragment fragment : screen.getSupportFragmentManager().getFragments())
			if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog().isShowing())
				dialog = (AlertDialog) ((DialogFragment) fragment).getDialog();
		assertNotNull("no dialog shown", dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runner.pump();
	}

	private String sent(String text) throws Exception {
		String stanza = Sent.stanza(runner, xmpp, text);
		assertNotNull(text + " not sent", stanza);
		return stanza;
	}

	/**
	 * The menu is rebuilt first, so the visibility reflects the chat's current state.
	 */
	private boolean addToGroupShown() {
		chat.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(chat).getOptionsMenu().findItem(R.id.action_add_to_group).isVisible();
	}

	/**
	 * Each xid becomes an item with the JID xid at the test domain, the upper-cased xid as name,
	 * and an e164 contact. For example, u2 gives name U2 and contact e164:u2. The tests call this
	 * again before a kick or an invite, so the members query that follows returns the changed
	 * list.
	 */
	private void answerMembers(String... xids) {
		StringBuilder items = new StringBuilder();
		for (String xid : xids)
			items.append("<item jid='" + xid + "@" + TestAccount.DOMAIN + "' name='" + xid.toUpperCase() + "' contact='e164:" + xid + "'/>");
		xmpp.answer("urn:xmpp:custom_muc", "<query xmlns='urn:xmpp:custom_muc'>" + items + "</query>");
	}

	/**
	 * Polls for up to 20000 ms until the members layout holds exactly count child rows.
	 */
	private void waitForMembers(final ViewGroup members, final int count) throws Exception {
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return members.getChildCount() == count;
			}
		}));
	}

	@Test
	public void aGroupIsRenamedItsPolicyChangedAMemberRemovedAndOneAddedAndTheChatShowsNameAndPolicy() throws Exception {
		FragmentActivity profile = openProfile(GROUP);
		// The group was pushed with policy close, and the chat hides the add item; after the
		// profile switches the policy to open, the end of the test expects the item shown.
		assertFalse(addToGroupShown());
		ViewGroup members = (ViewGroup) profile.findViewById(R.id.members_ll);
		waitForMembers(members, 3);

		EditText subject = (EditText) profile.findViewById(R.id.subject_et);
		subject.setText("Crew");
		// The subject is committed by the keyboard's Done action, which must send it for this
		// room.
		subject.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(sent("action=\"subject\"").contains("room=\"" + GROUP + "\"><subject>Crew</subject>"));

		// Toggling the checkbox from close must send the open policy.
		profile.findViewById(R.id.policy_cb).performClick();
		assertTrue(sent("action=\"policy\"").contains("<policy>open</policy>"));

		answerMembers("u1", "u3");
		// Row 1 is the second member listed, u2, so the kick must name u2's full JID.
		clickAndConfirm(profile, members.getChildAt(1));
		assertTrue(sent("action=\"kick\"").contains("<item jid=\"u2@" + TestAccount.DOMAIN + "\"/>"));
		waitForMembers(members, 2);

		answerMembers("u1", "u3", "u4");
		profile.findViewById(R.id.action_add_member).performClick();
		Intent picker = shadowOf(profile).getNextStartedActivityForResult().intent;
		shadowOf(profile).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("RESULT_JIDS", new ArrayList<String>(Arrays.asList("u4"))));
		assertTrue(sent("action=\"invite\"").contains("<item jid=\"u4@" + TestAccount.DOMAIN + "\"/>"));
		waitForMembers(members, 3);

		returnToChat(profile);
		TextView title = (TextView) chat.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
		assertEquals("Crew", title.getText().toString());
		assertTrue(addToGroupShown());
	}

	/** A photo taken for the group is cropped and uploaded as a file of no chat, and becomes the group's avatar, not the user's. */
	@Test
	public void aPictureChosenForTheGroupBecomesItsAvatarAndNotTheUsers() throws Exception {
		// Answer for the messaging file upload, whose file URL must end up in the group's avatar
		// stanza.
		http.on("POST", "/upload/2/xmessaging/file_upload", 200, "{\"id\":\"p1\",\"type\":\"picture\",\"name\":\"image.png\","
				+ "\"file\":{\"url\":\"" + http.url() + "/files/p1\",\"mime_type\":\"image/png\"}}");
		FragmentActivity profile = openProfile(GROUP);
		profile.findViewById(R.id.avatar_iv).performClick();
		runner.pump();
		SelectorDialog options = (SelectorDialog) profile.getSupportFragmentManager().findFragmentByTag(SelectorDialog.class.getCanonicalName());
		((AlertDialog) options.getDialog()).getListView().performItemClick(null, 1, 1);
		runner.pump();
		Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
		File photo = new File(profile.getCacheDir(), "photo.jpg");
		// A real 400 x 300 JPEG, so the crop screen has an image to decode.
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		runner.pump();
		Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
		AvatarImageActivity cropper = Robolectric.buildActivity(AvatarImageActivity.class, crop).setup().get();
		cropper.findViewById(R.id.done_button).performClick();
		// The cropper is built separately; its result is handed to the profile only after it has
		// finished.
		assertTrue(runner.waitFor(20000, cropper::isFinishing));
		shadowOf(profile).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		assertTrue(sent("action=\"avatar\"").contains(http.url() + "/files/p1"));
		// Exactly one upload to the messaging file endpoint and none to the user's avatar
		// endpoint: the group picture must not go through the user's avatar path.
		assertEquals(1, http.count("/upload/2/xmessaging/file_upload"));
		assertEquals(0, http.count("/upload/2/avatar/upload"));
	}

	@Test
	public void aPeerIsBlockedTheChatAndTheBlockedUsersScreenShowItAndItIsUnblocked() throws Exception {
		FragmentActivity profile = openProfile(PEER);
		// The chat's info bar, hidden while the peer is not blocked.
		View blockedBar = chat.findViewById(R.id.info_message_interface_rl);
		assertEquals(View.GONE, blockedBar.getVisibility());

		clickAndConfirm(profile, profile.findViewById(R.id.action_block));
		// The confirmed block must send a block item for the peer, and after the result returns,
		// the chat shows the bar.
		sent("<item action=\"block\" jid=\"" + PEER + "\"/>");
		returnToChat(profile);
		assertEquals(View.VISIBLE, blockedBar.getVisibility());

		// A privacy list answer with Bob on blackList, which the blocked users screen must show as
		// its single row.
		xmpp.answer("urn:xmpp:custom_privacy", "<query xmlns='urn:xmpp:custom_privacy'><list name='blackList'><item action='deny' type='jid' value='"
				+ PEER + "' name='Bob' contact='e164:u2'/></list></query>");
		final FragmentActivity blockedScreen = (FragmentActivity) runner.start(new Intent(runner.app, BlockedUsersActivity.class));
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) blockedScreen.findViewById(R.id.blockedUsers);
				return list.getAdapter() != null && list.getAdapter().getCount() == 1;
			}
		}));

		// The same button now unblocks, since the peer is blocked, and after the return the bar is
		// hidden again.
		clickAndConfirm(profile, profile.findViewById(R.id.action_block));
		sent("<item action=\"unblock\" jid=\"" + PEER + "\"/>");
		returnToChat(profile);
		assertEquals(View.GONE, blockedBar.getVisibility());
	}

	@Test
	public void deletingTheChatFromTheProfileClosesTheChat() throws Exception {
		FragmentActivity profile = openProfile(PEER);
		clickAndConfirm(profile, profile.findViewById(R.id.action_delete));
		// Deleting a peer chat must send a roster item for the peer with subscription remove, and
		// the profile must finish.
		assertTrue(sent("subscription=\"remove\"").contains("jid=\"" + PEER + "\""));
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return profile.isFinishing();
			}
		}));
		// The chat must finish once it gets the profile's result.
		returnToChat(profile);
		assertTrue(chat.isFinishing());
	}
}
