// Plain stand-in for the Doubango SIP/media stack (android-ngn-stack, which no registry serves): no network, sound or video.
package org.doubango.ngn;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;

public class NgnApplication extends Application {

    private static NgnApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    public static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static PowerManager getPowerManager() {
        return (PowerManager) instance.getSystemService(Context.POWER_SERVICE);
    }

    public static SensorManager getSensorManager() {
        return (SensorManager) instance.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * False: no device is known to need the proximity sensor off.
     */
    public static boolean isProximityDisabled() {
        return false;
    }

    /**
     * False: the stand-in has no OpenSL ES audio plugin.
     */
    public static boolean isSLEs2KnownToWork() {
        return false;
    }
}
