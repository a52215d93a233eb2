/*
 * An IntentFilter subclass whose only constructor calls the base constructor and adds no behavior.
 */
package com.jalletec.indoona.app.media_recorder;

import android.content.IntentFilter;

public class BroadcasterIntentFilter extends IntentFilter {
	
	public BroadcasterIntentFilter() {super();}
	
}
