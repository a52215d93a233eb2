package com.jalletec.indoona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.RegistrationActivity;
import com.jalletec.indoona.app.fragment.SplashFragment;
import com.jalletec.indoona.testing.LocalSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the launcher does: the Application from the manifest, then the activity of the
 * launch intent, with the services and activities it starts created in turn, the way Android
 * would. With no account stored it ends on the registration screen. Prints the texts on screen and
 * saves a screenshot to target/screenshot.png. The app runs against the server replacement in
 * stubs/localserver, started here on 127.0.0.1, on a device that plays a phone with an Italian SIM.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

	@Test
	public void theLauncherLeadsANewUserToRegistration() throws Exception {
		LocalSession session = new LocalSession();
		Application app = session.runner.app;
		assertTrue(app instanceof Indoona);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull(launch);
		Activity activity = start(app, launch);
		for (int i = 0; i < 10 && !(activity instanceof RegistrationActivity); i++) {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null)
				activity = start(app, next);
			else
				shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(RegistrationActivity.class, activity.getClass());
		Fragment shown = ((RegistrationActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(shown instanceof SplashFragment);

		View screen = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collectTexts(screen, texts);
		System.out.println("On screen (" + activity.getClass().getSimpleName() + "): " + texts);
		saveScreenshot(screen, new File("target/screenshot.png"));
		session.stop();
	}

	/** Creates the activity of the intent, after the services it starts or binds. */
	private static Activity start(Application app, Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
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

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}

	private static void saveScreenshot(View view, File file) throws Exception {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
