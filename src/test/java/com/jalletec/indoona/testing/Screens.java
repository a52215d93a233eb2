package com.jalletec.indoona.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.BackgroundGalleryActivity;
import com.jalletec.indoona.app.activity.ChildActivity;
import com.jalletec.indoona.app.fragment.MainSettingsFragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts a screen as Android would: the activity of the intent, then the services it starts,
 * created and bound, then the work they post on the main looper.
 */
public class Screens {

	public static <T extends Activity> T start(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> serviceType = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> controller = Robolectric.buildService(serviceType, service).create();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service,
					new ComponentName(app, serviceType), controller.get().onBind(service));
			controller.startCommand(0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Taps the row at this position of the Settings tab; the intent of the screen it opens. */
	public static Intent settingsRow(int position) throws Exception {
		ChildActivity settings = start(new Intent(RuntimeEnvironment.getApplication(), ChildActivity.class)
				.putExtra(ChildActivity.EXTRA_CONTENT_FRAGMENT, MainSettingsFragment.class.getCanonicalName()));
		RecyclerView list = (RecyclerView) settings.findViewById(R.id.list);
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		return shadowOf(settings).getNextStartedActivityForResult().intent;
	}

	/** Picks the wallpaper at this place of the gallery the screen has opened, and hands it back. */
	public static void pickWallpaper(Activity screen, int place) throws Exception {
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		BackgroundGalleryActivity gallery = start(pick.intent);
		ViewGroup thumbnails = (ViewGroup) gallery.findViewById(R.id.gallery_background);
		((ViewGroup) ((ViewGroup) thumbnails.getChildAt(place)).getChildAt(0)).getChildAt(0).performClick();
		shadowOf(gallery).clickMenuItem(R.id.done);
		shadowOf(screen).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row of the preference with this key in a settings screen. */
	public static void clickPreference(PreferenceFragment screen, String key) {
		ListView list = screen.getListView();
		int position = position(screen, key);
		list.performItemClick(row(screen, key), position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view the settings screen shows for the preference with this key. */
	public static View row(PreferenceFragment screen, String key) {
		ListView list = screen.getListView();
		return list.getAdapter().getView(position(screen, key), null, list);
	}

	private static int position(PreferenceFragment screen, String key) {
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				return i;
		throw new AssertionError("no preference " + key);
	}

	/**
	 * A main configuration whose REST core is a closed port on 127.0.0.1, so that whatever the
	 * screens ask the server fails at once instead of reaching the host the code names.
	 */
	public static void storeOfflineConfig() throws JSONException {
		TestAccount.storeMainConfig(new JSONObject().put("CoreAPI", "http://127.0.0.1:1"));
	}
}
