// Stand-in for Google Play services' LatLng (com.google.android.gms.maps.model.LatLng), which Maven Central
// does not serve: a latitude and longitude in degrees.
package com.google.android.gms.maps.model;

public class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
