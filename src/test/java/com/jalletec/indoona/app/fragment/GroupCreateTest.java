/*
 * Creates a group from the Chats tab of the main screen, with fake HTTP and XMPP servers and an
 * Italian SIM country. The XMPP server answers the custom room query with a fixed room JID. The
 * test lays out and pumps the main window, finds ChatListFragment and triggers its FAB. It then
 * feeds the picker a result with members, subject, policy and avatar URL. The create, avatar and
 * invite stanzas are checked; avatar and invite must both name the room JID the server returned.
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;

import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.FakeHttpServer;
import com.jalletec.indoona.testing.FakeXmppServer;
import com.jalletec.indoona.testing.Sent;
import com.jalletec.indoona.testing.TestAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Job 24: a group made from the Chats tab. The picker's result (members, subject, policy, avatar)
 * comes back to ChatListFragment, which creates the room on the XMPP server, then sets its avatar
 * and invites the members.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupCreateTest {

	private final AppRunner runner = new AppRunner();
	private FakeHttpServer http;
	private FakeXmppServer xmpp;

	@Before
	public void setUp() throws Exception {
		http = new FakeHttpServer();
		xmpp = new FakeXmppServer();
		// Stores a complete session for both servers, so the main screen starts signed in.
		TestAccount.storeSession(http, xmpp);
		// Main shows its tabs once both the account's and the SIM's country are known
		shadowOf((TelephonyManager) runner.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("it");
	}

	@After
	public void tearDown() throws Exception {
		runner.stop();
		http.stop();
		xmpp.stop();
	}

	@Test
	public void aGroupIsCreatedWithItsSubjectPolicyAvatarAndMembers() throws Exception {
		// Every custom MUC query is answered with this room JID, which the avatar and invite
		// stanzas must then carry.
		xmpp.answer("urn:xmpp:custom_muc", "<room_jid xmlns='urn:xmpp:custom_muc'>g1@group.chat.test</room_jid>");
		FragmentActivity main = (FragmentActivity) runner.launch();
		View screen = main.getWindow().getDecorView();
		// Measures and lays out the window at 480 by 800, then pumps, before the fragments are
		// searched.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		runner.pump();
		ChatListFragment chats = null;
		// If several ChatListFragment instances are present, the last one listed is used.
		for (Fragment fragment : main.getSupportFragmentManager().getFragments())
			if (fragment instanceof ChatListFragment)
				chats = (ChatListFragment) fragment;
		assertNotNull(chats);

		// The FAB handler is called directly with a null view and must start the member picker for
		// a result.
		chats.onFabClick(null);
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		Intent result = new Intent()
				.putStringArrayListExtra("RESULT_JIDS", new ArrayList<String>(Arrays.asList("u2", "u3")))
				.putExtra("CHAT_MULTI_SUBJECT", "Trip")
				.putExtra("CHAT_MULTI_POLICY", "close")
				.putExtra("CHAT_MULTI_URL_AVATAR", http.url() + "/avatar/g.jpg");
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, result);
		runner.pump();

		String create = Sent.stanza(runner, xmpp, "action=\"create\"");
		assertNotNull(create);
		assertTrue(create, create.contains("<subject>Trip</subject>") && create.contains("<policy>close</policy>"));
		String avatar = Sent.stanza(runner, xmpp, "action=\"avatar\"");
		assertNotNull(avatar);
		// The avatar URL from the picker's result is sent as given, tied to the new room.
		assertTrue(avatar, avatar.contains("room=\"g1@group.chat.test\"") && avatar.contains("<avatar>" + http.url() + "/avatar/g.jpg</avatar>"));
		String invite = Sent.stanza(runner, xmpp, "action=\"invite\"");
		assertNotNull(invite);
		assertTrue(invite, invite.contains("room=\"g1@group.chat.test\"") && invite.contains("<item jid=\"u2@chat.test\"/>")
				&& invite.contains("<item jid=\"u3@chat.test\"/>"));
	}
}
