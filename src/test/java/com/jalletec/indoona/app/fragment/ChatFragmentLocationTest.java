/*
 * Tests both rows of the chat's location chooser. Row 0 sends the device's last known GPS fix as a
 * position message, and clicking that message starts a VIEW intent for a map link built from its
 * coordinates. Row 1 starts an external picker for a result and sends the geo URI it returns,
 * using the decoded query as the description. chooseLocation does the shared setup, opens the chat
 * and clicks the chosen selector row.
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.dialog.SelectorDialog;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.operation.ApiAuthManager;
import com.jalletec.indoona.core.operation.PrefsCache;
import com.jalletec.indoona.testing.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentLocationTest {

	@Test
	public void theCurrentLocationIsSentAsAPositionThatOpensInTheMap() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled and given a fix at 45.25, 9.5, stamped now. The sent message
		// must carry exactly these digits back as strings.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.25);
		here.setLongitude(9.5);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		ChatActivity chat = chooseLocation(0);

		StickyListHeadersListView messages = (StickyListHeadersListView) chat.findViewById(R.id.conversation_lv);
		// last indexes the newest message; it is reused below to click that same row.
		int last = messages.getAdapter().getCount() - 1;
		Message2 sent = (Message2) messages.getAdapter().getItem(last);
		assertEquals(Message2.MessageType.POSITION, sent.getType());
		assertEquals("45.25", sent.getPosition().getLatitude());
		assertEquals("9.5", sent.getPosition().getLongitude());

		// A maps app that opens the point.
		ResolveInfo maps = new ResolveInfo();
		maps.activityInfo = new ActivityInfo();
		maps.activityInfo.packageName = "maps.app";
		maps.activityInfo.name = "maps.app.Main";
		// The shadow package manager resolves only this exact intent, so the URI here is the same
		// string the started intent is checked against below.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://maps.google.com/maps?q=45.25,9.5&iwloc=A&hl=en")), maps);
		// Positions in the wrapped ListView count its header views, so the header count is added
		// to the adapter index; the id argument is the bare adapter index.
		messages.getWrappedList().performItemClick(null, last + messages.getWrappedList().getHeaderViewsCount(), last);
		Intent map = shadowOf(app).getNextStartedActivity();
		// Intents started before the map one are skipped. If no VIEW intent was started, map ends
		// null and the next assertion throws.
		while (map != null && !Intent.ACTION_VIEW.equals(map.getAction()))
			map = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("http://maps.google.com/maps?q=45.25,9.5&iwloc=A&hl=en", map.getDataString());
	}

	@Test
	public void aPlacePickedInTheMapAppIsSentWithItsAddress() throws Exception {
		ChatActivity chat = chooseLocation(1);
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		// The geo URI gives 41.9,12.5, and its percent-encoded query decodes, with %20 to a space
		// and %2C to a comma, into the expected description.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("geo:41.9,12.5?q=Piazza%20Navona%2C%20Roma")));
		shadowOf(Looper.getMainLooper()).idle();

		StickyListHeadersListView messages = (StickyListHeadersListView) chat.findViewById(R.id.conversation_lv);
		Message2 sent = (Message2) messages.getAdapter().getItem(messages.getAdapter().getCount() - 1);
		assertEquals(Message2.MessageType.POSITION, sent.getType());
		assertEquals("41.9", sent.getPosition().getLatitude());
		assertEquals("12.5", sent.getPosition().getLongitude());
		assertEquals("Piazza Navona, Roma", sent.getPosition().getDescription());
	}

	/**
	 * Stores the offline config and a cached auth without picture limits, opens a chat with the
	 * peer, and clicks the location action. It then finds the SelectorDialog by its canonical
	 * class-name tag and clicks the given row, passing a real row view built by the adapter. The
	 * main looper is idled after each click so the dialog shows and the row's action runs before
	 * the chat is returned.
	 */
	private static ChatActivity chooseLocation(int row) throws Exception {
		Screens.storeOfflineConfig();
		ApiAuthManager.setAuthResult(null);
		PrefsCache.putWithExpiry("KEY_AUTHENTICATE_OR_MYSELF_OR_ACTIVATE_RESULT", "{\"private\":{\"credentials\":{\"xmessaging\":"
				+ "{\"xid\":\"ann\",\"password\":\"p\"}}},\"configuration\":{\"xmessaging\":{\"domain\":\"chat.test\",\"group_domain\":\"group.chat.test\"}}}", 86400);
		ChatActivity chat = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra(ChatActivity.EXTRA_PEER_JID, "bob@chat.test"));
		chat.findViewById(R.id.action_location).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment selector = (DialogFragment) chat.getSupportFragmentManager()
				.findFragmentByTag(SelectorDialog.class.getCanonicalName());
		ListView rows = ((AlertDialog) selector.getDialog()).getListView();
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return chat;
	}
}
