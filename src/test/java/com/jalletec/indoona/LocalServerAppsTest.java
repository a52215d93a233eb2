package com.jalletec.indoona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalletec.indoona.app.activity.ThirdPartyAppDetailActivity;
import com.jalletec.indoona.app.activity.ThirdPartyAppManageActivity;
import com.jalletec.indoona.app.activity.ThirdPartyAppScopesActivity;
import com.jalletec.indoona.app.fragment.ThirdPartyAppChannelsFragment;
import com.jalletec.indoona.core.model.Setting2;
import com.jalletec.indoona.core.operation.ThirdPartyOperation;
import com.jalletec.indoona.core.parser.AppDirectoryParser;
import com.jalletec.indoona.testing.AppRunner;
import com.jalletec.indoona.testing.LocalSession;
import com.jalletec.indoona.testing.Operations;
import com.jalletec.indoona.testing.TestAccount;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Against the server replacement in stubs/localserver, which also plays the app with
 * channels' own server, connecting that app from its detail through consent lists its channels
 * there, and a channel set on the channels screen is kept: managing the app again lists it so.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalServerAppsTest {

	private LocalSession session;
	private AppRunner runner;

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void connectingTheAppWithChannelsListsThemAndKeepsAChoice() throws Exception {
		session = new LocalSession();
		runner = session.runner;
		session.registerApp(TestAccount.MSISDN, "Ann");
		// the app's detail
		ThirdPartyOperation.ApplicationDetailRequest detail = new ThirdPartyOperation.ApplicationDetailRequest("en", "quiz", null);
		assertTrue(Operations.run(ThirdPartyOperation.getOrCreateInstance(), detail));
		Intent detailIntent = new Intent(runner.app, ThirdPartyAppDetailActivity.class)
				.putExtra("EXTRA_THIRD_PARTY_APP", AppDirectoryParser.parseApp((JSONObject) detail.getResult()));

		// connect, consent to the scopes offered: the app's server lists its channels
		final Activity detailScreen = runner.start(detailIntent);
		final TextView connect = (TextView) detailScreen.findViewById(R.id.connect);
		connect.performClick();
		runner.start(next(ThirdPartyAppScopesActivity.class)).findViewById(R.id.accept).performClick();
		Intent manage = next(ThirdPartyAppManageActivity.class);
		List<Setting2> channels = (List<Setting2>) manage.getSerializableExtra(ThirdPartyAppChannelsFragment.EXTRA_CHANNELS);
		assertEquals("Weekly scores", channels.get(1).getValue());
		assertFalse(channels.get(1).isEnabled());

		// on the channels screen, the weekly scores switched on, then done; the screen goes
		ActivityController<ThirdPartyAppManageActivity> channelsScreen = Robolectric.buildActivity(ThirdPartyAppManageActivity.class, manage).setup();
		ListView list = (ListView) channelsScreen.get().findViewById(R.id.channelslist);
		View row = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
		assertEquals("Weekly scores", ((TextView) row.findViewById(R.id.name_tv)).getText().toString());
		row.findViewById(R.id.channel_layout).performClick();
		shadowOf(channelsScreen.get()).clickMenuItem(R.id.done);
		assertTrue(runner.waitFor(20000, () -> channelsScreen.get().isFinishing()));
		channelsScreen.pause().stop().destroy();

		// the app is now connected: managing it lists the channels as chosen
		assertTrue(runner.waitFor(20000, () -> detailScreen.getString(R.string.third_party_app_manage_services).equals(connect.getText().toString())));
		connect.performClick();
		channels = (List<Setting2>) next(ThirdPartyAppManageActivity.class).getSerializableExtra(ThirdPartyAppChannelsFragment.EXTRA_CHANNELS);
		assertTrue(channels.get(0).isEnabled());
		assertTrue(channels.get(1).isEnabled());
	}

	/** Waits for the app to start an activity of the type, and returns its intent. */
	private Intent next(Class<? extends Activity> type) throws Exception {
		runner.startedActivities.clear();
		assertTrue(runner.waitFor(20000, () -> runner.startedActivity(type) != null));
		return runner.startedActivity(type);
	}
}
