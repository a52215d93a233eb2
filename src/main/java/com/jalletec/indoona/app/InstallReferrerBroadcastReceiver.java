/*
 * Receives broadcasts and passes each context and intent, unchanged, to a new instance of class i.
 */
package com.jalletec.indoona.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.b.i;

public class InstallReferrerBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		i receiver = new i();
		if (receiver != null)
		{
			receiver.onReceive( context, intent );
		}
	}
}
