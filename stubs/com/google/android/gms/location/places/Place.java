// Stand-in for Google Play services' Place (com.google.android.gms.location.places.Place), which Maven
// Central does not serve: a place chosen in the place picker.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

	LatLng getLatLng();

	CharSequence getAddress();
}
