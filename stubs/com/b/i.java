// Stand-in for a third-party install-referrer receiver (attribution tracking) under its shrunken name
// com.b.i; the library is not identified and reports to its own servers. Plain: the broadcast is dropped.
package com.b;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class i extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
