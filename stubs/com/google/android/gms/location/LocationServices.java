// Stand-in for Google Play services' LocationServices (com.google.android.gms.location.LocationServices),
// which Maven Central does not serve: the location service's Api and its fused location provider.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

	public static final Api API = new Api();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
