// Stand-in for Fabric (io.fabric.sdk.android.Fabric), the crash-reporting kit loader, which is not served
// by Maven Central and reports to its own servers. Plain: it only remembers that it was started.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	private static boolean initialized;

	public static void with(Context context, Kit... kits) {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
