// Stand-in for Facebook's AppEventsLogger (com.facebook.AppEventsLogger, SDK 3.x). Maven Central serves that
// SDK, but activateApp reports installs and sessions to Facebook's servers. Plain: nothing is sent.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	public static void activateApp(Context context, String applicationId) {
	}

	public static void deactivateApp(Context context, String applicationId) {
	}
}
