// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), the crash reporter, which is not served by
// Maven Central and reports to its own servers. Plain: nothing is kept or sent.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

	public static void setString(String key, String value) {
	}
}
