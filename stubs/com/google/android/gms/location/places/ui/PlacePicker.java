// Stand-in for Google Play services' PlacePicker (com.google.android.gms.location.places.ui.PlacePicker),
// which Maven Central does not serve and which needs Google's app and servers. Plain: the picker opens the
// device's map viewer, if there is one, and comes back with no place.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.location.places.Place;

public class PlacePicker {

	public static class IntentBuilder {
		public Intent build(Activity activity) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0"));
		}
	}

	public static Place getPlace(Intent intent, Context context) {
		return null;
	}
}
