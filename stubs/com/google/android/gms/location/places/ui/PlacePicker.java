// Stand-in for Google Play services' PlacePicker (com.google.android.gms.location.places.ui.PlacePicker),
// which Maven Central does not serve and which needs Google's app and servers. Plain: the picker asks the
// device's map app to pick a point, and the place is the one its answer holds as a geo: URI
// ("geo:lat,lng?q=address"); an answer without one gives no place.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {

	public static class IntentBuilder {
		public Intent build(Activity activity) {
			return new Intent(Intent.ACTION_PICK, Uri.parse("geo:0,0"));
		}
	}

	public static Place getPlace(Intent intent, Context context) {
		Uri uri = intent == null ? null : intent.getData();
		if (uri == null || !"geo".equals(uri.getScheme()))
			return null;
		String[] parts = uri.getSchemeSpecificPart().split("\\?q=", 2);
		String[] point = parts[0].split(",");
		if (point.length < 2)
			return null;
		final LatLng latLng;
		try {
			latLng = new LatLng(Double.parseDouble(point[0]), Double.parseDouble(point[1]));
		} catch (NumberFormatException e) {
			return null;
		}
		final String address = parts.length > 1 ? parts[1] : "";
		return new Place() {
			@Override
			public LatLng getLatLng() {
				return latLng;
			}

			@Override
			public CharSequence getAddress() {
				return address;
			}
		};
	}
}
