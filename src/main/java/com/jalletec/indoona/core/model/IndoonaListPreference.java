/*
 * List preference whose dialog cannot be dismissed by back or an outside touch, and whose cancel
 * button restores a pair of linked toggle preferences. bindPreferences stores the pair together
 * with a sound flag and a key. On cancel the legacy toggle is checked again, and both the other
 * toggle and the stored value under "pref_enable_sound" plus the key are reset to the sound flag.
 * updateChatActive then queues a request for that key; if it succeeds, a local broadcast announces
 * that the silent-chat list changed.
 */
package com.jalletec.indoona.core.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.core.operation.MessagingService;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.util.Logger;

import org.json.JSONObject;

public class IndoonaListPreference extends ListPreference {
	
	/**
	 * Only one pair is filled, checkboxes or switches, depending on the type passed to
	 * bindPreferences.
	 */
	private CheckBoxPreference checkBox, legacyCheckBox;
	private SwitchPreference switchPref, legacySwitch;
	private boolean soundEnabled;
	private String soundKey;
	
	public IndoonaListPreference(Context context) {
		super(context);
	}
	
	public IndoonaListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onPrepareDialogBuilder (AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// Not cancelable, so the dialog closes only through a list choice or a button, and back or
		// an outside touch cannot skip the restore logic below.
		builder.setCancelable(false);
		String negativeText = Indoona.getAppContext().getResources().getString(R.string.word_cancel);
		builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logger.log("click negative button", "item clicked" + which);

				// Assumes bindPreferences ran first. A null checkbox pair selects the switch
				// branch, which then needs the switch pair to be set.
				if(legacyCheckBox!=null) {
					legacyCheckBox.setChecked(true);
					checkBox.setChecked(soundEnabled);
				}
				else {
					legacySwitch.setChecked(true);
					switchPref.setChecked(soundEnabled);
				}

                Context context = Indoona.getAppContext();
                SharedPreferences sharedPreferences = null;
                if (context != null) {
                    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                }
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("pref_enable_sound" + soundKey, soundEnabled);
                // commit writes synchronously, so the value is stored before the server request
                // below is queued.
                editor.commit();
                updateChatActive(soundKey);
			}
		});
	}

	public void openDialog() {
		showDialog(null);
    }

    /**
     * The second preference must be the same kind as legacyPreference because it is cast to that
     * type. soundEnabled must not be null, since it is unboxed into the primitive field.
     */
    public void bindPreferences(Preference legacyPreference, Preference preference, Boolean soundEnabled, String soundKey) {
		if(legacyPreference instanceof CheckBoxPreference) {
			this.legacyCheckBox = (CheckBoxPreference) legacyPreference;
			this.checkBox = (CheckBoxPreference) preference;
		}
		else
		{
			this.legacySwitch = (SwitchPreference) legacyPreference;
			this.switchPref = (SwitchPreference) preference;
		}
		
		this.soundEnabled = soundEnabled;
		this.soundKey = soundKey;
	}

    public void updateChatActive(String chatIdentifier)  {

        final MessagingService.PushNotificationResumeRequest request;

        request = new MessagingService.PushNotificationResumeRequest(
                chatIdentifier);

        Runnable postSuccess = new Runnable() {

            @Override
            public void run() {
                JSONObject object;
                // The result is cast to JSONObject and the error to Integer, so the request must
                // report those types.
                object = (JSONObject) request.getResult();
                Logger.d("INDOONA3", "Result on XMessagingSetChatActive: " + object);
                Intent intent = new Intent("ACTION_CHAT_SILENT_LIST_UPDATED");
                LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(intent);
            }
        };

        Runnable postError = new Runnable() {

            @Override
            public void run() {
                Integer error;
                error = (Integer) request.getError();
                Logger.d("INDOONA3", "Error on XMessagingSetChatActive: " + error);
            }
        };

        // The callbacks are handed to the queue together with a handler bound to the main looper,
        // so the queue can deliver them on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        OperationQueue opQueue = MessagingService.trimCompleted();
        OperationQueue.enqueueOn(opQueue, request, handler, postSuccess,
                postError, 0L);
    }
}
