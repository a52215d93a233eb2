/*
 * Exercises ChatActivity against fake HTTP and XMPP servers. The first test serves a history
 * holding one message with a phone number and waits for the conversation list to fill. It finds
 * the tel: link in the rendered row and checks that tapping it asks for confirmation instead of
 * starting an activity with data. Confirming must start CallService with ACTION_MAKE_CALL and set
 * SipController's current call to the number without spaces. The second test delivers a
 * notification intent for another peer to an open chat and checks that the title and the shown
 * ChatFragment switch to that peer.
 */
package com.jalletec.indoona.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.fragment.ChatFragment;
import com.jalletec.indoona.app.notification.ChatNotificationData;
import com.jalletec.indoona.app.service.CallService;
import com.jalletec.indoona.core.call.SipController;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.FakeXmppServer;
import com.jalletec.indoona.testing.TestAccount;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	/**
	 * The peer's bare JID on the test account's domain; the served message comes from its /phone
	 * resource.
	 */
	private static final String PEER = "u2@" + TestAccount.DOMAIN;
	private final AppRunner runner = new AppRunner();
	private FakeHttpServer http;
	private FakeXmppServer xmpp;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		xmpp = new FakeXmppServer();
		// Stores a full logged-in session pointing at both fake servers before any activity
		// starts.
		TestAccount.storeSession(http, xmpp);
	}

	@After
	public void tearDown() throws Exception {
		// SipController.getInstance() is process-wide, so the call set by a test is cleared here
		// to keep it out of the next one.
		SipController.getInstance().setCurrentCall(null);
		runner.stop();
		http.stop();
		xmpp.stop();
	}

	@Test
	public void aNumberTappedInAMessageIsCalledThroughTheAppAfterConfirmation() throws Exception {
		String message = "<message id='h1' from='" + PEER + "/phone' to='u1@" + TestAccount.DOMAIN + "' type='chat'>"
				+ "<body>call me on +39 02 1234 5678</body><time xmlns='urn:xmpp:custom_time'>2000</time></message>";
		// The archived message is nested as text inside the history's body element, so its < and >
		// are replaced by entities; the message contains no ampersand to escape.
		xmpp.answer("urn:xmpp:archive_retrieve", "<query xmlns='urn:xmpp:archive_retrieve'><history with='" + PEER + "'>"
				+ "<from ack='0'><body>" + message.replace("<", "&lt;").replace(">", "&gt;") + "</body></from></history></query>");
		final ChatActivity chat = (ChatActivity) runner.start(new Intent(runner.app, ChatActivity.class).putExtra(ChatActivity.EXTRA_PEER_JID, PEER));
		// The sticky-headers view wraps a plain ListView, and both the adapter and the row views
		// are read from the wrapped one.
		final ListView list = ((StickyListHeadersListView) chat.findViewById(R.id.conversation_lv)).getWrappedList();
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		}));

		// the number in the message is a link; tapping it opens it from the chat
		TextView text = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.message_text_tv);
		URLSpan link = null;
		// Scans every URLSpan in the text and keeps the last one whose URL starts with tel:. If
		// none is found, the message text becomes the failure message.
		for (URLSpan span : ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class))
			if (span.getURL().startsWith("tel:"))
				link = span;
		assertNotNull(text.getText().toString(), link);
		link.onClick(text);
		runner.pump();
		// not handed to the dialer: the chat asks first
		for (Intent started : runner.startedActivities)
			assertTrue(started.toString(), started.getData() == null);
		AlertDialog confirm = null;
		// The confirmation is the dialog of a DialogFragment in the chat's fragment manager; if
		// there are several, the last one found is used.
		for (Fragment fragment : chat.getSupportFragmentManager().getFragments())
			if (fragment instanceof DialogFragment)
				confirm = (AlertDialog) ((DialogFragment) fragment).getDialog();
		assertNotNull(confirm);
		// The number written as +39 02 1234 5678 in the message is asked about with its spaces
		// removed.
		assertEquals("Do you want to call +390212345678?", AppRunner.message(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Reads the first service start the application recorded, which must be the call service.
		Intent call = shadowOf(runner.app).getNextStartedService();
		assertNotNull(call);
		assertEquals(CallService.class.getName(), call.getComponent().getClassName());
		assertEquals("ACTION_MAKE_CALL", call.getAction());
		// The confirmed number becomes the current call's account URI.
		assertEquals("+390212345678", SipController.getInstance().getCurrentCall().getAccountUri());
	}

	@Test
	public void aNotificationForAnotherPeerOpensThatPeersChatOverTheOpenOne() throws Exception {
		// Built directly with a controller so that controller.newIntent can later hand a second
		// intent to this same activity instance.
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, new Intent(runner.app, ChatActivity.class)
				.putExtra(ChatActivity.EXTRA_PEER_JID, PEER).putExtra(ChatActivity.EXTRA_PEER_DISPLAY_NAME, "Bob")).setup();
		final ChatActivity chat = controller.get();
		assertTrue(runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return "Bob".equals(chatTitle(chat));
			}
		}));

		// a message from another peer: its notification reopens the chat screen while Bob's chat is shown
		String other = "u3@" + TestAccount.DOMAIN;
		// ChatNotificationData builds the intent of a notification for Carol, which is then
		// delivered to the open chat.
		controller.newIntent(new ChatNotificationData(runner.app, "Carol", "", other, false, false).getIntent());
		runner.pump();

		assertEquals("Carol", chatTitle(chat));
		// The chat fragment is looked up by its canonical class name as tag, and its arguments
		// must now name the other peer.
		Fragment shown = chat.getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getCanonicalName());
		assertEquals(other, shown.getArguments().getString(ChatActivity.EXTRA_PEER_JID));
	}

	/**
	 * Returns the custom action bar view's title, or null while no custom view is set, so the wait
	 * above can poll without a NullPointerException.
	 */
	private static String chatTitle(ChatActivity chat) {
		View bar = chat.getSupportActionBar().getCustomView();
		return bar == null ? null : ((TextView) bar.findViewById(R.id.action_bar_title)).getText().toString();
	}
}
