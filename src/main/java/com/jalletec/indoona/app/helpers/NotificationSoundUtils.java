/*
 * Reads notification preferences from the default SharedPreferences and turns stored sound values
 * into playable Uris. Playback runs from playMessageOutSound or playIncomingSound through
 * playSound, which checks the ringer mode, then parseSoundUri, then RingtonePlayer.
 * saveSilenceSettings writes the per-setting silence keys "pref_enable_sil"+name and
 * "timeSilent"+name. isNotSilenced and isSilentNow read those keys back, and isSoundEnabled and
 * getSoundUri depend on that check. The same class also opens the credit recharge web page and
 * maps wallpaper and alert names.
 */
package com.jalletec.indoona.app.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.ChildActivity;
import com.jalletec.indoona.app.fragment.WebViewFragment;
import com.jalletec.indoona.app.ui.RingtonePlayer;
import com.jalletec.indoona.core.model.Setting;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.ResourceUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSoundUtils {
    /**
     * The action depends on the ringer mode. Silent does nothing, vibrate only vibrates, and
     * normal plays the resolved sound. Any other mode value matches no case and does nothing.
     */
    private static void playSound(String mediaPath, boolean isOutSound) {
        AudioManager am = (AudioManager) Indoona.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:

                // Outgoing sounds never vibrate, so in vibrate mode sending a message makes no
                // feedback at all.
                if (!isOutSound)
                    Indoona.vibrate(Indoona.vibrationPattern, Indoona.vibrationRepeat);

                break;
            case AudioManager.RINGER_MODE_NORMAL:

                // resUri is null when the stored value cannot be resolved, and it is still handed
                // to RingtonePlayer.
                Uri resUri = parseSoundUri(mediaPath);
                RingtonePlayer.playSound(Indoona.getAppContext(), resUri);

                break;
        }
    }

    /**
     * Accepts three stored forms. An android resource Uri has a numeric id as its last segment;
     * the id is mapped to a sound name, and the name is rebuilt as a resource Uri. A one-segment
     * value is treated as a resource name. A multi-segment Uri is returned unchanged. A null
     * input, an unmapped id or a Uri with no path segments gives null.
     */
    public static Uri parseSoundUri(String mediaPath) {
        Uri resUri = null;
        if (mediaPath != null) {
            if (ResourceUtils.isAndroidResource(mediaPath)) {
                // Integer.parseInt throws NumberFormatException when the last segment is not
                // numeric. getAlertSoundName returns null for an id outside its table, which
                // leaves resUri null.
                String resName = getAlertSoundName(Integer.parseInt(Uri.parse(mediaPath).getLastPathSegment()));
                if (resName != null) resUri = ResourceUtils.getResourceUri(resName);
            } else {
                Uri mediaUri = Uri.parse(mediaPath);
                if (mediaUri != null && mediaUri.getPathSegments() != null) {
                    if (mediaUri.getPathSegments().size() == 1) {
                        resUri = ResourceUtils.getResourceUri(mediaPath);
                    } else if (mediaUri.getPathSegments().size() > 1) {
                        resUri = mediaUri;
                    }
                }
            }
        }

        return resUri;
    }

    public static void playMessageOutSound() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
        String defaultSound = "sms_notify_soft";

        // Outgoing messages read a single preference key, whose default names a raw sound resolved
        // by parseSoundUri.
        String mediaUri = prefs.getString("notification_sound_msg_out", defaultSound);
        playSound(mediaUri, true);
    }

    /**
     * Group and one-to-one chats read separate keys but share the same default sound. Incoming
     * sounds may vibrate in vibrate mode.
     */
    public static void playIncomingSound(boolean isGroup) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
        String defaultSound = "sms_notify_in";

        if (isGroup) {
            String mediaUri = prefs.getString("notification_sound_msg_group", defaultSound);
            playSound(mediaUri, false);
        } else {
            String mediaUri = prefs.getString("notification_sound_msg_chat", defaultSound);
            playSound(mediaUri, false);
        }
    }

    /**
     * Only resolves the conference call sound without playing it. The "rg007" default goes down
     * the one-segment resource-name branch of parseSoundUri.
     */
    public static Uri getConfCallSoundUri() {
        String defaultSound = "rg007";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
        String uriString = prefs.getString("notification_conf_call", defaultSound);

        return parseSoundUri(uriString);
    }

    public static boolean isInAppNotificationEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
        return prefs.getBoolean("pref_enable_inapp_notification", true);
    }

    /**
     * Passes the "pref_enable_sil"+name flag, default true, to isSilentNow. A missing or true flag
     * therefore returns true at once. A false flag makes the result depend on the timed silence
     * keys.
     */
    public static boolean isNotSilenced(String settingName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
        return isSilentNow(prefs.getBoolean("pref_enable_sil" + settingName, true), settingName);
    }

    /**
     * Both the silence check and the per-setting sound flag must pass. The sound flag defaults to
     * true when it was never stored.
     */
    public static boolean isSoundEnabled(String settingName) {
        if (!isNotSilenced(settingName))
            return false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
        return prefs.getBoolean("pref_enable_sound" + settingName, true);
    }

    /**
     * The two flags select one of four preference keys. A missing key counts as off.
     */
    public static boolean isLedEnabled(boolean isGroup, boolean isConfCall) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());

        if (isConfCall)
            if (isGroup)
                return pref.getBoolean("pref_enable_conf_call_led", false);
            else
                return pref.getBoolean("pref_enable_message_chat_group_led", false);
        else
            if (isGroup)
                return pref.getBoolean("pref_enable_led", false);
            else
                return pref.getBoolean("pref_enable_message_chat_led", false);
    }

    /**
     * Uses the same four-way key choice as isLedEnabled, but with the vibration keys, which also
     * default to off.
     */
    public static boolean isVibrationEnabled(boolean isGroup, boolean isConfCall) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());

        if (isConfCall)
            if (isGroup)
                return pref.getBoolean("pref_enable_conf_call_vibr", false);
            else
                return pref.getBoolean("pref_enable_message_chat_group_vibr", false);
        else
            if (isGroup)
                return pref.getBoolean("pref_enable_vibr", false);
            else
                return pref.getBoolean("pref_enable_message_chat_vibr", false);
    }

    /**
     * Returns null when the setting is silenced or its sound is off. Otherwise it returns the
     * group or chat sound Uri, both defaulting to "sms_notify_in".
     */
    public static Uri getMessageSoundUri(String settingName, boolean isGroup) {
        if (isGroup)
            return getSoundUri(settingName, "notification_sound_msg_group", "sms_notify_in");
        else
            return getSoundUri(settingName, "notification_sound_msg_chat", "sms_notify_in");
    }

    private static Uri getSoundUri(String settingName, String pref, String defaultSound) {
        // isSoundEnabled repeats the isNotSilenced check, so soundEnabled alone already implies
        // notSilenced.
        boolean notSilenced = isNotSilenced(settingName);
        boolean soundEnabled = isSoundEnabled(settingName);

        if (notSilenced && soundEnabled) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
            String mediaUri = prefs.getString(pref, defaultSound);
            return parseSoundUri(mediaUri);
        } else {
            return null;
        }
    }

    /**
     * Returns true when the passed flag is true. Otherwise it reads the stored option and expiry
     * time; with no stored option the result is false.
     */
    private static boolean isSilentNow(boolean pref, String settingName) {
        if (pref)
            return true;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
        String option = sharedPref.getString("listPrefSilent" + settingName, null);
        if (option != null) {
            long time = sharedPref.getLong("timeSilent" + settingName, 0);
            // The option must not be exactly "1", and the stored time must be positive and already
            // past. For example, a priority of 600 saved at time T gives T+600000. This returns
            // false until then and true afterwards; a stored 0 always gives false.
            return !option.matches("1") && time > 0 && time < System.currentTimeMillis();
        }

        return false;
    }

    /**
     * Stores one pair of silence keys for each setting, overwriting earlier values for the same
     * name. An empty list writes nothing.
     */
    public static void saveSilenceSettings(Context context, List<Setting> settings) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        for (int i = 0; i < settings.size(); i++) {
            Setting s = settings.get(i);

            // The stored silence flag is the inverse of the setting's enabled state.
            editor.putBoolean("pref_enable_sil" + s.getName(), !s.isEnabled());

            // getPriority is read as seconds: it becomes an absolute expiry of now plus
            // priority×1000 ms, which isSilentNow compares against the clock. A priority of 0
            // stores 0, which isSilentNow never treats as expired.
            if (s.getPriority() != 0) {
                long time = System.currentTimeMillis() + (s.getPriority() * 1000);
                editor.putLong("timeSilent" + s.getName(), time);
            } else {
                editor.putLong("timeSilent" + s.getName(), 0);
            }

            // commit writes synchronously once per setting, so each setting is persisted before
            // the next one is processed.
            editor.commit();
        }
    }

    /**
     * Enqueues a webshop operation on the AccountApi instance. The first Runnable runs on success
     * and opens the returned recharge URL in a ChildActivity hosting WebViewFragment. The second
     * Runnable only logs the operation's error.
     */
    public static void openRechargePage(final Context context, Handler handler) {
        final AccountApi.WebshopOperation o = new AccountApi.WebshopOperation();
        AccountApi api = AccountApi.getInstance();
        OperationQueue.enqueueOn(api, o, handler, new Runnable() {
            @Override
            public void run() {
                // The result is expected to be a JSONObject carrying a "recharge_url" string.
                JSONObject result = (JSONObject) o.getResult();
                Logger.d("INDOONA3", "GetCreditWebSite: " + result);
                try {
                    // A missing "recharge_url" throws JSONException. The catch below only prints
                    // it, so no page opens.
                    final String url = result.getString("recharge_url");
                    Logger.d("INDOONA3", "GetCreditWebSite: " + url);

                    Bundle arguments = new Bundle();
                    arguments.putString("EXTRA_URL", url);
                    ChildActivity.start(context,
                            Indoona.getAppContext().getResources()
                                    .getString(R.string.account_credit_buy_more_credit_button_text),
                            WebViewFragment.class.getCanonicalName(), null, arguments);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                Logger.v("INDOONA3", "GetCreditInfoOperationError: " + (Integer) o.getError());
            }
        }, 0L);
    }

    /**
     * Matches exact, case-sensitive display names and returns null for any other name. A null name
     * throws NullPointerException, because Java switch on a String dereferences it.
     */
    public static String getWallpaperFileName(String name) {
        switch (name) {
            case "Blue":
                return "chat_wallpaper_02";
            case "Orange":
                return "chat_wallpaper_09";
            case "Green":
                return "chat_wallpaper_27";
            case "Exercise book":
                return "chat_wallpaper_30";
            case "Love":
                return "chat_wallpaper_15";
            default:
                return null;
        }
    }

    /**
     * Maps a numeric id taken from an android resource Uri back to a raw sound name, so
     * parseSoundUri can rebuild the Uri by name. Any id not listed returns null.
     */
    public static String getAlertSoundName(int resourceId) {
        switch (resourceId) {
            case 2131099650:
                return "alert_096";
            case 2131099651:
                return "alert_097";
            case 2131099652:
                return "alert_098";
            case 2131099653:
                return "alert_099";
            case 2131099654:
                return "alert_100";
            case 2131099655:
                return "alert_101";
            case 2131099656:
                return "alert_102";
            case 2131099657:
                return "alert_103";
            case 2131099658:
                return "alert_104";
            case 2131099659:
                return "alert_105";
            case 2131099660:
                return "alert_106";
            case 2131099661:
                return "alert_107";
            case 2131099662:
                return "alert_108";
            case 2131099663:
                return "alert_109";
            case 2131099664:
                return "alert_110";
            case 2131099686:
                return "indoona_ring_long";
            case 2131099688:
                return "rg001";
            case 2131099689:
                return "rg002";
            case 2131099690:
                return "rg003";
            case 2131099691:
                return "rg004";
            case 2131099692:
                return "rg005";
            case 2131099693:
                return "rg006";
            case 2131099694:
                return "rg007";
            case 2131099695:
                return "rg008";
            case 2131099697:
                return "sms_notify_in";
            case 2131099699:
                return "sms_notify_soft";
        }

        return null;
    }
}
