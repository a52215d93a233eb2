/*
 * Opens the map application at the position attached to a message, using the fragment's activity
 * as the context. Messages without a position do nothing, and a failed open is ignored.
 */
package com.jalletec.indoona.app.helpers;

import android.support.v4.app.Fragment;

import com.jalletec.indoona.core.e.extensions.Geolocation;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.util.IntentUtils;

public class FragmentUtils {

    public static void checkStatus(Fragment f, Message2 msg) {
        Geolocation loc = msg.getPosition();
        if (loc != null) {
            if (!IntentUtils.openMapLocation(f.getActivity(), loc.getLatitude(), loc.getLongitude())) {
                // No fallback when the location can't be opened
            }
        }
    }

}
