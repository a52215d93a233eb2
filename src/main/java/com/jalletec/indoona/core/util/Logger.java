package com.jalletec.indoona.core.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The app's log calls, written to the platform log under the caller's tag. The short names follow
 * the platform's levels: v, d, w, e, and a for the assert level.
 */
public class Logger {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void trace(String tag, String message) {
        Log.v(tag, message);
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logResult(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void a(String tag, String message) {
        Log.println(Log.ASSERT, tag, message);
    }

    /**
     * Returns the device log as the logcat tool prints it, one line per entry, or null when the
     * tool can't be run.
     */
    public static String dumpLog() {
        try {
            Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder log = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append('\n');
            }
            reader.close();
            return log.toString();
        } catch (IOException e) {
            return null;
        }
    }
}
