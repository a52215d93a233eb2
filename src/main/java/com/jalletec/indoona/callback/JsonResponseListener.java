/*
 * Callback for a received JSON object and for refresh requests.
 */
package com.jalletec.indoona.callback;

import org.json.JSONObject;

public interface JsonResponseListener
{
	void onJsonReceived( JSONObject jsonObject );

	void onRefresh();
}
