/*
 * Stores in private shared preferences, as a three-state int, whether badging was found to be
 * supported, behind a lazily created singleton.
 */
package com.jalletec.indoona.app.samsungbadger;

import android.content.Context;
import android.content.SharedPreferences;

public class BadgePreferences {

    private static BadgePreferences instance = null;

    final SharedPreferences prefs;

    private BadgePreferences(Context ctx){
        prefs = ctx.getSharedPreferences("Badge.Main", 0);
    }

    /**
     * Only the context passed on the first call is used; later contexts are ignored.
     */
    public synchronized static BadgePreferences getInstance(Context ctx){
        if(instance == null) {
            instance = new BadgePreferences(ctx);
        }
        return instance;
    }

    /*
    -1 = not tested, 0 = not supported, 1 = supported
     */
    public int getBadgingSupported() {
        return prefs.getInt("isBadgingSupported", -1);
    }

    public void setBadgingSupported(boolean b) {
        int val = b ? 1 : 0;
        // apply writes in the background, storing 1 for true and 0 for false.
        prefs.edit().putInt("isBadgingSupported", val).apply();
    }
}
