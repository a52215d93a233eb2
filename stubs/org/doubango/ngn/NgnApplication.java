// Plain stand-in for the Doubango SIP/media stack (android-ngn-stack, which no registry serves): no network, sound or video.
package org.doubango.ngn;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class NgnApplication extends Application {

    private static final String TAG = NgnApplication.class.getCanonicalName();

    /** The stack's native library in its two builds, in lib/ of the package (pom.xml builds them). */
    private static final String[] NATIVE_LIBRARIES = { "libtinyWRAP.so", "libtinyWRAP_neon.so" };

    private static NgnApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        installNativeLibraries();
    }

    /**
     * Does what Android's package installer does for an app that carries native code: it puts the
     * libraries of the package's lib/ into the app's lib folder, /data/data/[package]/lib, where
     * the app loads them from. Robolectric installs no native code and its files are the host's,
     * so they are put there when the Application starts. Each is written beside and then moved
     * in, so that a test run in parallel never loads half a file.
     */
    private void installNativeLibraries() {
        File dir = new File("/data/data/" + getPackageName() + "/lib");
        for (String name : NATIVE_LIBRARIES) {
            try (InputStream in = NgnApplication.class.getResourceAsStream("/lib/" + name)) {
                dir.mkdirs();
                Path part = Files.createTempFile(dir.toPath(), name, ".part");
                Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
                Files.move(part, new File(dir, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                Log.w(TAG, "Could not install " + name + " in " + dir, e);
            }
        }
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
