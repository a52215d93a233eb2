// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack;

import android.content.Context;

/** Binds the library to the application context once per process. */
public class SmackAndroid {

    private static SmackAndroid instance;

    private final Context context;

    private SmackAndroid(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SmackAndroid init(Context context) {
        if (instance == null) {
            instance = new SmackAndroid(context);
        }
        return instance;
    }
}
