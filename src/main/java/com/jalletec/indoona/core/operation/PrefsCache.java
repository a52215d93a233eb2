/*
 * Wraps the app's default SharedPreferences and adds optional per-key expiry. A value written with
 * a positive expiry gets a companion long under the key plus _EXP, holding the absolute expiry
 * time in milliseconds. The typed getters check it and, once it has passed, delete both keys and
 * return the default. Writes are batched through one editor per call and committed with apply, and
 * removal drops the companion key too.
 */
package com.jalletec.indoona.core.operation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalletec.indoona.app.Indoona;

import java.util.ArrayList;
import java.util.List;

public class PrefsCache {

    public static SharedPreferences getPreferences() {
        final Context context = Indoona.getAppContext();
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    /**
     * Companion key for the expiry timestamp; for example KEY_A becomes KEY_A_EXP.
     */
    private static String expiryKey(String prefKey) {
        return prefKey + "_EXP";
    }

    /**
     * Returns false when no expiry is stored, which the -1 default marks. Once the current time is
     * past the stored time, both the value and its expiry key are removed as a side effect.
     */
    private static boolean isExpired(String prefKey) {
        boolean result = false;

        final String expiryKey = expiryKey(prefKey);
        final long storedExpiry = PrefsCache.getPreferences().getLong(expiryKey, -1);

        if(storedExpiry != -1) {
            result = (System.currentTimeMillis() > storedExpiry);
            if(result) {
                PrefsCache.remove(prefKey);
            }
        }

        return result;
    }

    public static Integer getInt(String key, Integer defaultValue) {
        return getInt(key, defaultValue, false);
    }

    public static Integer getInt(String key, Integer defaultValue, boolean bypassExpiry) {
        int result = PrefsCache.getPreferences().getInt(key, defaultValue);
        // Expiry is checked only when the stored value differs from the default, so a missing key
        // costs no second lookup. bypassExpiry returns a stored value even if it is past due.
        if(!bypassExpiry && (result != defaultValue)) {
            if(isExpired(key))
                result = defaultValue;
        }

        return result;
    }

    public static Long getLong(String key, Long defaultValue) {
        return getLong(key, defaultValue, false);
    }

    public static Long getLong(String key, Long defaultValue, boolean bypassExpiry) {
        long result = PrefsCache.getPreferences().getLong(key, defaultValue);
        if(!bypassExpiry && (result != defaultValue)) {
            if(isExpired(key))
                result = defaultValue;
        }

        return result;
    }

    public static Boolean getBoolean(String key, Boolean defaultValue) {
        return getBoolean(key, defaultValue, false);
    }

    public static Boolean getBoolean(String key, Boolean defaultValue, boolean bypassExpiry) {
        boolean result = PrefsCache.getPreferences().getBoolean(key, defaultValue);
        if(!bypassExpiry && (result != defaultValue)) {
            if(isExpired(key))
                result = defaultValue;
        }

        return result;
    }

    public static String getString(String key, String defaultValue) {
        return getString(key, defaultValue, false);
    }

    public static String getString(String key, String defaultValue, boolean bypassExpiry) {
        String result = PrefsCache.getPreferences().getString(key, defaultValue);
        // A null stored string skips the expiry check and is returned as is.
        if(!bypassExpiry && (result != null) && (!result.equals(defaultValue))) {
            if(isExpired(key))
                result = defaultValue;
        }

        return result;
    }

    /**
     * Example: expirySeconds 60 stores the current time plus 60,000 ms as the expiry, while 0 or a
     * negative value stores none.
     */
    public static void putWithExpiry(String key, Object value, int expirySeconds) {
        final PrefsCache.PrefEntry prefEntry = new PrefsCache.PrefEntry(key, value, expirySeconds);
        put(prefEntry);
    }

    public static void put(PrefEntry prefEntry) {
        final List<PrefEntry> prefEntries = new ArrayList<>();
        prefEntries.add(prefEntry);
        putAll(prefEntries);
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background.
     */
    public static void putAll(List<PrefsCache.PrefEntry> prefsList) {
        final SharedPreferences.Editor editor = PrefsCache.getPreferences().edit();

        for(PrefEntry prefEntry : prefsList) {
            prefEntry.writeTo(editor);
        }

        editor.apply();
    }

    public static void remove(String key) {
        final List<String> keys = new ArrayList<>();
        keys.add(key);
        removeAll(keys);
    }

    public static void removeAll(List<String> keys) {
        final SharedPreferences.Editor editor = PrefsCache.getPreferences().edit();

        for(String key : keys) {
            editor.remove(key);
            editor.remove(expiryKey(key));
        }

        editor.apply();
    }

    /**
     * Wipes every key in the default preferences file, not only keys written through this class.
     */
    public static void clear() {
        final SharedPreferences.Editor editor = PrefsCache.getPreferences().edit();
        editor.clear().apply();
    }

    public static class PrefEntry {

        private final String key;
        private final Object value;
        private final Long expiry;

        public PrefEntry(String key, Object value, int expirySeconds) {
            this.key = key;
            this.value = value;
            // Expiry is an absolute wall-clock time; null means the entry never expires.
            this.expiry = (expirySeconds > 0) ? System.currentTimeMillis() + (expirySeconds * 1000L) : null;
        }

        /**
         * Only Integer, Long, Float, Boolean and String values are written. Any other value,
         * including null, writes nothing for the key, though an expiry is still written if one is
         * set.
         */
        public void writeTo(SharedPreferences.Editor editor) {
            if(value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            }
            else if(value instanceof Long) {
                editor.putLong(key, (Long) value);
            }
            else if(value instanceof Float) {
                editor.putFloat(key, (Float) value);
            }
            else if(value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            }
            else if(value instanceof String) {
                editor.putString(key, (String) value);
            }

            if(expiry != null) {
                editor.putLong(expiryKey(key), expiry);
            }

        }

        @Override
        public String toString() {
            final StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(PrefEntry.class.getCanonicalName()); stringBuilder.append(": ");
            stringBuilder.append("key="); stringBuilder.append(key); stringBuilder.append(", ");
            stringBuilder.append("value="); stringBuilder.append(value); stringBuilder.append(", ");
            stringBuilder.append("expire="); stringBuilder.append(expiry); stringBuilder.append(", ");
            return stringBuilder.toString();
        }

    }

}
