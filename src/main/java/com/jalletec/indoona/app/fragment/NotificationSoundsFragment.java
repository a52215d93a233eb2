/*
 * Shows the notification and sound settings screen, fills its notification switch from the
 * server-side push-privacy setting, and sends that setting back whenever the switch changes.
 * onCreate inflates the preference XML, starts the server fetch on first creation, caches the
 * preference objects and starts listening to the shared preferences. onSharedPreferenceChanged
 * routes a change of "pref_enable_notifiche" to sendAvatarPrivacy and marks the screen as changed
 * when a vibration key changes. resetToDefaults restores the on-screen preferences and the stored
 * values together. onDestroy sends one analytics event if any ringtone or vibration setting
 * changed, then stops listening.
 */
package com.jalletec.indoona.app.fragment;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.core.model.IndoonaButtonPreference;
import com.jalletec.indoona.core.model.IndoonaRingtonePreference;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.parser.ProfileParser;
import com.jalletec.indoona.core.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSoundsFragment extends QueueAwareFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private IndoonaRingtonePreference chatRingtone;
    private CheckBoxPreference chatVibrate;
    private CheckBoxPreference chatLed;

    private IndoonaRingtonePreference groupRingtone;
    private CheckBoxPreference groupVibrate;
    private CheckBoxPreference groupLed;

    private IndoonaRingtonePreference outRingtone;

    private IndoonaRingtonePreference ringtone;
    private CheckBoxPreference vibrate;
    private CheckBoxPreference led;

    private IndoonaRingtonePreference confCallRingtone;
    private CheckBoxPreference confCallVibrate;
    private CheckBoxPreference confCallLed;

    private IndoonaButtonPreference resetButton;

    /**
     * Static, so every instance shares it; onCreate clears it, onSharedPreferenceChanged sets it
     * for vibration keys, and onDestroy reads it to decide whether to send the analytics event.
     */
    private static boolean settingsChanged = false;

    /**
     * Created in onCreate and passed to OperationQueue.enqueueOn for both server operations, so it
     * must exist before loadPushPrivacy or sendAvatarPrivacy runs.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference hierarchy must be inflated first, because bindPreferences and
        // applyPushPrivacy look preferences up by key and would get null otherwise.
        addPreferencesFromResource(R.xml.main_settings_sounds_notifications);
        handler = new Handler();
        // A recreated fragment skips the server fetch and keeps whatever the switch already shows.
        if (savedInstanceState == null) {
            loadPushPrivacy();
        }
        bindPreferences();
        // Cleared here, together with the ringtone flags below, so that onDestroy counts only
        // changes made while this screen was open.
        settingsChanged = false;
        initRingtonePreferences();
        // Registered last, after every field is bound, because the callback reads
        // "pref_enable_notifiche" through findPreference.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // For example, changing only a ringtone sets hasSoundChanged, and toggling only
        // "pref_enable_vibr" sets settingsChanged; either one sends a single event.
        if (hasSoundChanged() || settingsChanged) {
            AnalyticsFacade.getInstance().sendEvent("Settings", "Change", "Sounds");
        }
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    //push privacy
    // Load pushPrivacy from SERVER MYSELF
    protected void loadPushPrivacy() {
        // Runs a refreshing myself request on the account queue; the success callback reads the
        // private settings from the result and hands "push_text_privacy" to applyPushPrivacy.
        Logger.log("INDOONA3", "performMyselfOperation ");
        final PushPrivacyRequest request = new PushPrivacyRequest(true);
        OperationQueue.enqueueOn(AccountApi.getInstance(), request, handler,
                new Runnable() {
                    @Override
                    public void run() {

                        // A null result, missing private settings or a missing key (the
                        // JSONException is swallowed) all leave the switch unchanged.
                        JSONObject res = (JSONObject) request.getResult();
                        if (res != null) {
                            JSONObject privateSettings = ProfileParser.getPrivateSettings(res);
                            try {
                                if (privateSettings != null) {
                                    applyPushPrivacy(privateSettings.getString("push_text_privacy"));
                                }

                            } catch (JSONException e) {

                            }

                        }
                    }
                },
                new Runnable() {
                    // On failure nothing happens, so the switch keeps its current stored value.
                    @Override
                    public void run() {

                    }
                }, 0L);
    }

    /**
     * Maps the server flag inversely onto the switch: "true" unchecks it and "false" checks it,
     * and null or any other text checks it. For example, "true" gives an unchecked switch, and
     * "yes" gives a checked one.
     */
    private void applyPushPrivacy(String pushPrivacy) {

        // Before Ice Cream Sandwich the key holds a CheckBoxPreference and afterwards a
        // SwitchPreference, so the cast has to follow the API level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            CheckBoxPreference notification = (CheckBoxPreference) findPreference("pref_enable_notifiche");

            boolean checked = true; // Default.

            if (pushPrivacy != null) {
                if (pushPrivacy.equals("true")) {
                    checked = false;
                } else if (pushPrivacy.equals("false")) {
                    checked = true;
                }
            }
            notification.setChecked(checked);
        } else {

            SwitchPreference notification = (SwitchPreference) findPreference("pref_enable_notifiche");
            boolean checked = true; // Default.

            if (pushPrivacy != null) {
                if (pushPrivacy.equals("true")) {
                    checked = false;
                } else if (pushPrivacy.equals("false")) {
                    checked = true;
                }
            }
            notification.setChecked(checked);
        }

    }

    /**
     * Caches the preference objects by their storage keys; these same keys are written directly in
     * resetToDefaults and matched in isVibrationKey, so renaming one means changing all of them.
     */
    private void bindPreferences() {

        chatRingtone = (IndoonaRingtonePreference) findPreference("notification_sound_msg_chat");
        chatVibrate = (CheckBoxPreference) findPreference("pref_enable_message_chat_vibr");
        chatLed = (CheckBoxPreference) findPreference("pref_enable_message_chat_led");

        groupRingtone = (IndoonaRingtonePreference) findPreference("notification_sound_msg_group");
        groupVibrate = (CheckBoxPreference) findPreference("pref_enable_message_chat_group_vibr");
        groupLed = (CheckBoxPreference) findPreference("pref_enable_message_chat_group_led");

        outRingtone = (IndoonaRingtonePreference) findPreference("notification_sound_msg_out");


        ringtone = (IndoonaRingtonePreference) findPreference("notification_sound");
        vibrate = (CheckBoxPreference) findPreference("pref_enable_vibr");
        led = (CheckBoxPreference) findPreference("pref_enable_led");

        confCallRingtone = (IndoonaRingtonePreference) findPreference("notification_conf_call");
        confCallVibrate = (CheckBoxPreference) findPreference("pref_enable_conf_call_vibr");
        confCallLed = (CheckBoxPreference) findPreference("pref_enable_conf_call_led");

        resetButton = (IndoonaButtonPreference) findPreference("reset");
        // Reset runs only from this button click.
        resetButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetToDefaults();
            }
        });
    }

    private void initRingtonePreferences() {
        // Clears the flag that hasSoundChanged later reads through isChanged.
        chatRingtone.setChanged(false);
        groupRingtone.setChanged(false);
        outRingtone.setChanged(false);
        ringtone.setChanged(false);
        confCallRingtone.setChanged(false);

    }

    /**
     * True if any of the five ringtone preferences reports a change since initRingtonePreferences.
     */
    private boolean hasSoundChanged() {
        return chatRingtone.isChanged() || groupRingtone.isChanged() || outRingtone.isChanged() || ringtone.isChanged() || confCallRingtone.isChanged();
    }

    /**
     * Resets both the on-screen preferences and the stored values: notifications and in-app
     * notifications on, every ringtone back to the default, and every vibration and LED option
     * off.
     */
    private void resetToDefaults() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            CheckBoxPreference notification = (CheckBoxPreference) findPreference("pref_enable_notifiche");
            CheckBoxPreference inapp = (CheckBoxPreference) findPreference("pref_enable_inapp_notification");
            notification.setChecked(true);
            inapp.setChecked(true);
        } else {

            SwitchPreference notification = (SwitchPreference) findPreference("pref_enable_notifiche");
            SwitchPreference inapp = (SwitchPreference) findPreference("pref_enable_inapp_notification");
            notification.setChecked(true);
            inapp.setChecked(true);
        }

        // Each ringtone's selection is cleared and its summary is rebuilt from the summary format
        // with the localized "default" word.
        chatRingtone.clearSelection();
        if (chatRingtone != null) {
            chatRingtone.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_conference_ringtones_summary, Indoona.getAppContext().getResources().getString(R.string.word_default)));
        }
        if (chatVibrate != null)
            chatVibrate.setChecked(false);
        if (chatLed != null)
            chatLed.setChecked(false);

        groupRingtone.clearSelection();
        if (groupRingtone != null) {
            groupRingtone.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_conference_ringtones_summary, Indoona.getAppContext().getResources().getString(R.string.word_default)));
        }
        if (groupVibrate != null)
            groupVibrate.setChecked(false);
        if (groupLed != null)
            groupLed.setChecked(false);

        outRingtone.clearSelection();
        if (outRingtone != null) {
            outRingtone.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_conference_ringtones_summary, Indoona.getAppContext().getResources().getString(R.string.word_default)));
        }

        ringtone.clearSelection();
        if (ringtone != null) {
            ringtone.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_conference_ringtones_summary, Indoona.getAppContext().getResources().getString(R.string.word_default)));
        }
        if (vibrate != null)
            vibrate.setChecked(false);
        if (led != null)
            led.setChecked(false);

        confCallRingtone.clearSelection();
        if (confCallRingtone != null) {
            confCallRingtone.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_conference_ringtones_summary, Indoona.getAppContext().getResources().getString(R.string.word_default)));
        }
        if (confCallVibrate != null)
            confCallVibrate.setChecked(false);
        if (confCallLed != null)
            confCallLed.setChecked(false);

        // The same defaults are also written straight to the default shared preferences. A null
        // putString removes the key, and commit writes synchronously. Keys whose stored value
        // actually changes reach onSharedPreferenceChanged, so this can trigger sendAvatarPrivacy
        // and set settingsChanged.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            spEditor.putBoolean("pref_enable_notifiche", true);
            spEditor.putBoolean("pref_enable_inapp_notification", true);

            spEditor.putString("notification_sound_msg_chat", null);
            spEditor.putBoolean("pref_enable_message_chat_vibr", false);
            spEditor.putBoolean("pref_enable_message_chat_led", false);

            spEditor.putString("notification_sound_msg_group", null);
            spEditor.putBoolean("pref_enable_message_chat_group_vibr", false);
            spEditor.putBoolean("pref_enable_message_chat_group_led", false);

            spEditor.putString("notification_sound_msg_out", null);
            spEditor.putString("notification_sound", null);
            spEditor.putBoolean("pref_enable_vibr", false);
            spEditor.putBoolean("pref_enable_led", false);

            spEditor.putString("notification_conf_call", null);
            spEditor.putBoolean("pref_enable_conf_call_vibr", false);
            spEditor.putBoolean("pref_enable_conf_call_led", false);

            spEditor.commit();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Any change to the notification switch, whether from the user, applyPushPrivacy or a
        // reset, is reported and pushed to the server. Vibration changes are only remembered for
        // onDestroy.
        if ("pref_enable_notifiche".equals(s)) {
            AnalyticsFacade.getInstance().sendEvent("Settings", "Change", "MsgPreview");
            sendAvatarPrivacy();
        } else if (isVibrationKey(s)) {
            settingsChanged = true;
        }
    }

    /**
     * Reads the switch state and sends it with the stored avatar privacy as an account settings
     * update. A failure is shown as an error dialog.
     */
    public void sendAvatarPrivacy() {
        int pushPrivacy;
        // Inverse of applyPushPrivacy: a checked switch sends 0 and an unchecked one sends 1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            pushPrivacy = ((CheckBoxPreference) findPreference("pref_enable_notifiche")).isChecked() ? 0 : 1;
        } else {
            pushPrivacy = ((SwitchPreference) findPreference("pref_enable_notifiche")).isChecked() ? 0 : 1;
        }
        JSONObject avatarSettings = null;
        String avatarPrivacy = null;
        try {
            // Reads avatar privacy from the stored auth result so the update resends the current
            // value. If the settings or key are missing, avatarPrivacy stays null and null is
            // sent.
            JSONObject myselfObject = AccountApi.loadAuthResult(true);
            avatarSettings = ProfileParser.getPrivateSettings(myselfObject);
            if (avatarSettings != null) {
                avatarPrivacy = avatarSettings.getString("avatar_privacy");
            }
        } catch (JSONException e) {
        }

        // The same avatarPrivacy value is passed as both of the first two arguments.
        final AccountApi.UpdateSettingsOperation updateSettingsOperation = new AccountApi.UpdateSettingsOperation(avatarPrivacy, avatarPrivacy, pushPrivacy);

        OperationQueue.enqueueOn(AccountApi.getInstance(), updateSettingsOperation, handler,
                new Runnable() {
                    @Override
                    public void run() {
                        // On success the result is only logged.
                        JSONObject result = (JSONObject) updateSettingsOperation.getResult();
                        Logger.debug("INDOONA3", "update Result: " + result);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        Logger.log("INDOONA3", "error update Result: " + updateSettingsOperation.getError());
                        Integer error = (Integer) updateSettingsOperation.getError();

                        Logger.log("INDOONA3", "Update user err: " + error);
                        // The dialog needs an attached activity and an error value; with either
                        // one missing, the failure is only logged.
                        if (getActivity() != null && error != null) {
                            String errorMsg = getString(R.string.alert_operation_failed);
                            ((BaseActivity) getActivity()).showErrorDialog(errorMsg);
                        }
                    }
                }, 0L);
    }


    //end push privacy

    private boolean isVibrationKey(String s) {
        // Only these four vibration keys set settingsChanged; changes to the LED keys are not
        // counted.
        return ("pref_enable_message_chat_vibr".equals(s) ||
                "pref_enable_message_chat_group_vibr".equals(s) ||
                "pref_enable_conf_call_vibr".equals(s) ||
                "pref_enable_vibr".equals(s));
    }

    /**
     * Uses the myself operation unchanged, passing the refresh flag through; loadPushPrivacy
     * constructs it with true.
     */
    private class PushPrivacyRequest extends AccountApi.MyselfOperation {
        public PushPrivacyRequest(boolean performRefresh) {
            super(performRefresh);
        }
    }
}
