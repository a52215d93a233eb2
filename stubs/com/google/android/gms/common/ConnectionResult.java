// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common.ConnectionResult),
// which Maven Central does not serve. Plain: services count as available, so a result is a success.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;

	public int getErrorCode() {
		return SUCCESS;
	}
}
