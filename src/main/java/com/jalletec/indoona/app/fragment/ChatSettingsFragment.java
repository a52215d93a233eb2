/*
 * Per-chat settings screen that keeps each chat's notification, mute and background choices in the
 * default SharedPreferences, under keys made by appending the chat's XID to a base key. onCreate
 * loads the preference XML and sets the widgets from those suffixed keys. When the chat has no
 * background choice of its own, it falls back to app-wide background keys. Widget changes arrive
 * in onSharedPreferenceChanged, which copies each bare-key value into its suffixed key; for mute
 * changes it also enqueues suspend or resume push requests on MessagingService, and a successful
 * request broadcasts ACTION_CHAT_SILENT_LIST_UPDATED. Image pickers return through handleResult
 * with request code 1 for a gallery image and 2 for a stored wallpaper, and resetToDefaults
 * restores every per-chat value.
 */
package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.BackgroundGalleryActivity;
import com.jalletec.indoona.app.activity.MultiImagePickerGalleryActivity;
import com.jalletec.indoona.app.helpers.DateUtils;
import com.jalletec.indoona.app.helpers.NotificationSoundUtils;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.core.model.IndoonaButtonPreference;
import com.jalletec.indoona.core.model.IndoonaListPreference;
import com.jalletec.indoona.core.operation.MessagingService;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.MessagingService.PushNotificationResumeRequest;
import com.jalletec.indoona.core.operation.MessagingService.PushNotificationSuspendRequest;
import com.jalletec.indoona.core.util.LinkUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.MediaUtils;
import com.jalletec.indoona.core.util.XmppUtils;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;

/**
 * Listens to the whole screen's SharedPreferences from onResume until onDestroy. The widgets carry
 * bare keys that every chat shares, so onCreate has to set each one from the chat's suffixed keys.
 */
@SuppressLint("NewApi")
public class ChatSettingsFragment extends QueueAwareFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener{
	
	/**
	 * Chat XID appended to every per-chat key and passed to the suspend and resume requests; it
	 * stays null when the fragment has no arguments.
	 */
	private String peerXid;
	private String peerJid;
	/**
	 * Created in onCreate on the thread running it; getHandler passes it to OperationQueue so
	 * request callbacks are delivered through it.
	 */
	private Handler handler;
	/**
	 * Background checkboxes, kept mutually exclusive with each other and with any picked gallery
	 * image or store wallpaper.
	 */
	private CheckBoxPreference defaultBackgroundPref;
	private CheckBoxPreference avatarBackgroundPref;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_chat_settings);
		
		handler = new Handler();
		
		// The chat's menu passes CHAT_XID, and every per-chat key ends in it.
		Bundle args = getArguments();
		// With no arguments peerXid stays null, and string concatenation then makes every suffixed
		// key end in the text null.
		if(args != null) {
			peerXid = args.getString("CHAT_XID");
			peerJid = args.getString("CHAT_JID");
		}
		
		// Both checkboxes must exist in pref_chat_settings, since the listeners and later steps
		// use them directly.
		defaultBackgroundPref = (CheckBoxPreference)findPreference("pref_enable_use_back_default_chat");
		avatarBackgroundPref = (CheckBoxPreference)findPreference("pref_enable_use_back_avatar_chat");
		
		// Choosing the default background forces this box on and the avatar box off, then drops
		// the chat's gallery image and store wallpaper. putString with a null value removes the
		// key, so later contains and null checks treat those choices as absent.
		defaultBackgroundPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	defaultBackgroundPref.setChecked(true);
            	avatarBackgroundPref.setChecked(false);
            	 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
            	if(prefs != null) {
		               	SharedPreferences.Editor editor = prefs.edit();            		
		            	editor.putString("select_image_chat" + peerXid , null);
		            	editor.putString("select_image_from_store_chat_resource_name" + peerXid , null);
		            	editor.putString("select_image_from_store_chat_name" + peerXid , null);
		            	
		            	Preference selectPref = findPreference("select_image_chat");
		            	
		            	selectPref.setSummary("");
		            	
		            	editor.commit();
		            	
		            	findPreference("select_image_from_store_chat_resource_name").setSummary("");
            	}
            	// Returning false leaves the click unconsumed, so the normal preference click
            	// handling still runs.
            	return false;
            }
        });       
		
		// Mirror of the default-background handler with the roles swapped: avatar on, default off,
		// and both image choices removed from the chat's keys.
		avatarBackgroundPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	defaultBackgroundPref.setChecked(false);
            	avatarBackgroundPref.setChecked(true);
            	 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
            	if(prefs != null) {
		               	SharedPreferences.Editor editor = prefs.edit();            		
		            	editor.putString("select_image_chat" + peerXid , null);
		            	editor.putString("select_image_from_store_chat_resource_name" + peerXid , null);
		            	editor.putString("select_image_from_store_chat_name" + peerXid , null);

		            	Preference selectPref = findPreference("select_image_chat");
		            	
		            	selectPref.setSummary("");
		            	
		            	editor.commit();
		            	
		            	findPreference("select_image_from_store_chat_resource_name").setSummary("");
            	} 
            	return false;
            }
        });   	

		// Opens the image picker limited to one selection; its result comes back to handleResult
		// as request code 1.
		Preference selectImagePref = (Preference)findPreference("select_image_chat");
		selectImagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			 @Override
	            public boolean onPreferenceClick(Preference preference) {
				 	
				 	Intent intent = new Intent(getActivity(), MultiImagePickerGalleryActivity.class);
	                intent.putExtra("EXTRA_MAX_SELECTION_COUNT", 1);
	                intent.putExtra("EXTRA_ACTIVITY_TITLE_RESID", R.string.registration_avatar_use_camera_roll);
	                intent.putExtra("EXTRA_ACTIVITY_ICON_RESID", R.drawable.ic_launcher);
	                startActivityForResult(intent, 1);
	                return true;				 	
							 	
			 }
		}
				);
		
		// initPreference walks nested categories, binding the reset button and showing the chat's
		// gallery image name.
		for (int i=0; i<getPreferenceScreen().getPreferenceCount(); i++)
	        initPreference(getPreferenceScreen().getPreference(i));
		
		// This instance serves the store summary, the one-time migration and all widget setup
		// below, and the store click listener captures it as well.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
		
		Preference storePref = (Preference)findPreference("select_image_from_store_chat_resource_name");
		
		if(prefs != null) {
			String storeImageName = prefs.getString("select_image_from_store_chat_name" + peerXid , null);
			// The default 0 means no old int-based entry exists for this chat.
			int setActive = prefs.getInt("select_image_from_store_chat" + peerXid , 0);
			if(storeImageName != null){
				storePref.setSummary(storeImageName);
				// convert the old int-based store selection to a resource name
				if(setActive != 0){
					// getWallpaperFileName maps the stored display name to the resource name the
					// new key holds. Removing the int key makes the conversion run only once per
					// chat.
					String wallpaperValue = NotificationSoundUtils.getWallpaperFileName(storeImageName);
					SharedPreferences.Editor editor = prefs.edit();
	            	editor.putString("select_image_from_store_chat_resource_name" + peerXid , wallpaperValue);
	            	editor.remove("select_image_from_store_chat" + peerXid);
	            	editor.commit();
				}
			}
		}
				
		// Opens the wallpaper gallery with the chat's current wallpaper preselected, or the
		// app-wide one when the chat has none; the result returns to handleResult as request code
		// 2.
		if(storePref != null){
			storePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				 @Override
		            public boolean onPreferenceClick(Preference preference) {
					 	
					 	Bundle args = new Bundle();
					 	
					 	// A summary cleared with an empty string is still not null, so clearing it
					 	// does not skip this branch.
					 	if(storePref.getSummary() != null){
							String path = prefs.getString("select_image_from_store_chat_resource_name" + peerXid , null);
							if(path != null)
								args.putString(ChatWallpaperFragment.EXTRA_BACKGROUND_RES, path);
							else{
								path = prefs.getString("select_image_from_store_resource_name" , null);
								args.putString(ChatWallpaperFragment.EXTRA_BACKGROUND_RES, path);
							}
					 	}
					 	 
		                Intent intent = new Intent( getActivity(), BackgroundGalleryActivity.class);
		                if(args != null)
		                	intent.putExtras(args);
		                startActivityForResult(intent, 2);
		                return true;
				 	
				 }
			}
					);
		}
		
		
		// Background boxes start from the chat's stored flags; a missing key means unchecked.
		if(prefs.contains("pref_enable_use_back_avatar_chat"+peerXid)){
			boolean backAvatarPreference = prefs.getBoolean("pref_enable_use_back_avatar_chat"+peerXid, false);	
			avatarBackgroundPref.setChecked(backAvatarPreference);	
				
		}else{
			avatarBackgroundPref.setChecked(false);				
		}
		
		if(prefs.contains("pref_enable_use_back_default_chat"+peerXid)){
			boolean backDefaultPreference= prefs.getBoolean("pref_enable_use_back_default_chat"+peerXid, false);
			defaultBackgroundPref.setChecked(backDefaultPreference);
		}else{
			defaultBackgroundPref.setChecked(false);				
		}
		
		// Only the file name is shown. For example, a stored /sdcard/Pictures/a.jpg shows as
		// a.jpg, and with no stored path the summary is emptied.
		Preference pres = (Preference)findPreference("select_image_chat");
		
		if(prefs.contains("select_image_chat"+peerXid)){
			String path = prefs.getString("select_image_chat"+peerXid, null);
			
			if(path != null){
				File imgFile = new File(path);
				if(imgFile != null)
			    	 pres.setSummary(imgFile.getName());
			}
			
		}else{
			pres.setSummary("");				
		}
		
		// Before Ice Cream Sandwich the two notification toggles are CheckBoxPreferences, and on
		// later versions SwitchPreferences; both branches apply the same rules. A missing per-chat
		// key counts as on, and the sound toggle is disabled whenever the stored pref_enable_sil
		// value is false.
		if(android.os.Build.VERSION.SDK_INT< android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			CheckBoxPreference silentSwitchCheckBox=(CheckBoxPreference)findPreference("pref_enable_sil");
			CheckBoxPreference soundSwitchCheckBox=(CheckBoxPreference)findPreference("pref_enable_sound");
			if(prefs.contains("pref_enable_sil"+peerXid)){
				boolean silentSwitch = prefs.getBoolean("pref_enable_sil"+peerXid, true);
				Logger.d("INDOONA3", " pref_enable_sil mPeerXid: " + peerXid );
				Logger.log("INDOONA3", " silentSwitch: " + silentSwitch);
				silentSwitchCheckBox.setChecked(silentSwitch);
				if( !silentSwitch ){
					soundSwitchCheckBox.setEnabled(false);					
				}else{
					soundSwitchCheckBox.setEnabled(true);										
				}
			}else{
				silentSwitchCheckBox.setChecked(true);				
			}
			// When no sound value is stored, the toggle shows on and its enabled state follows the
			// stored pref_enable_sil value. A chat muted before any sound choice therefore still
			// shows sound greyed out.
			if(prefs.contains("pref_enable_sound"+peerXid)){
				boolean soundSwitch = prefs.getBoolean("pref_enable_sound"+peerXid, true);
				Logger.d("INDOONA3", " pref_enable_sound mPeerXid: " + peerXid );
				Logger.log("INDOONA3", " pref_enable_sound: " + soundSwitch);				
				soundSwitchCheckBox.setChecked(soundSwitch);
			}else{
				soundSwitchCheckBox.setChecked(true);
				if( prefs.contains("pref_enable_sil"+peerXid) ){
					if( !prefs.getBoolean("pref_enable_sil"+peerXid, true) ){
						soundSwitchCheckBox.setEnabled(false);					
					}else{
						soundSwitchCheckBox.setEnabled(true);										
					}					
				}else{
					soundSwitchCheckBox.setEnabled(true);					
				}
			}			
		}else{						
			// Same rules as the branch above, applied to SwitchPreference widgets.
			SwitchPreference silentSwitchCheckBox=(SwitchPreference)findPreference("pref_enable_sil");
			SwitchPreference soundSwitchCheckBox=(SwitchPreference)findPreference("pref_enable_sound");
			if(prefs.contains("pref_enable_sil"+peerXid)){
				boolean silentSwitch = prefs.getBoolean("pref_enable_sil"+peerXid, true);
				Logger.d("INDOONA3", " pref_enable_sil mPeerXid: " + peerXid );
				Logger.log("INDOONA3", " silentSwitch: " + silentSwitch);
				silentSwitchCheckBox.setChecked(silentSwitch);
				if( !silentSwitch ){
					soundSwitchCheckBox.setEnabled(false);					
				}else{
					soundSwitchCheckBox.setEnabled(true);										
				}
			}else{
				silentSwitchCheckBox.setChecked(true);				
			}
			if(prefs.contains("pref_enable_sound"+peerXid)){
				boolean soundSwitch = prefs.getBoolean("pref_enable_sound"+peerXid, true);
				Logger.d("INDOONA3", " pref_enable_sound mPeerXid: " + peerXid );
				Logger.log("INDOONA3", " pref_enable_sound: " + soundSwitch);				
				soundSwitchCheckBox.setChecked(soundSwitch);
			}else{
				soundSwitchCheckBox.setChecked(true);
				if( prefs.contains("pref_enable_sil"+peerXid) ){
					if( !prefs.getBoolean("pref_enable_sil"+peerXid, true) ){
						soundSwitchCheckBox.setEnabled(false);					
					}else{
						soundSwitchCheckBox.setEnabled(true);										
					}					
				}else{
					soundSwitchCheckBox.setEnabled(true);					
				}
			}						
		}
		// Maps the stored list value to the list index and summary, with "1" to "5" becoming
		// indexes 0 to 4. A nonzero timeSilent shows the mute's end time through
		// DateUtils.formatDefault; otherwise the summary uses the always text.
		IndoonaListPreference listPref=(IndoonaListPreference)findPreference("listPrefSilent");
		if(listPref != null){
			if(prefs.contains("listPrefSilent"+peerXid)){
				
				// Runs before the value is read. An expired timed mute is reset to "1" with
				// timeSilent 0 and committed, so the code below shows the always summary. For
				// example, value "2" with a timeSilent one hour in the past becomes "1".
				checkMuteExpiry();				
								
				String valueListPrefSilent = prefs.getString("listPrefSilent"+peerXid, null);
				
				// A null stored value falls back to the first entry with the always summary.
				if(valueListPrefSilent == null){				
					
					listPref.setValueIndex(0);		
					listPref.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_chat_mute_option_always));

				}else{
					if(valueListPrefSilent.compareTo("1") == 0){				
						
						listPref.setValueIndex(0);
						Long timeSilent = prefs.getLong("timeSilent"+peerXid, 0);
						if(timeSilent != 0){						
							String dateString = DateUtils.formatDefault(new Date(timeSilent));
							listPref.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_chat_mute_enabled_until, dateString));
						}
						else{
							listPref.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_chat_mute_option_always));
						}	
						
					} else if(valueListPrefSilent.compareTo("2") == 0){
						
						listPref.setValueIndex(1);
						Long timeSilent = prefs.getLong("timeSilent"+peerXid, 0);
						if(timeSilent != 0){
							String dateString = DateUtils.formatDefault(new Date(timeSilent));
							listPref.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_chat_mute_enabled_until, dateString));
						}
						else{
							listPref.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_chat_mute_option_always));
						}								
						
					} else if(valueListPrefSilent.compareTo("3") == 0){
						
						listPref.setValueIndex(2);
						Long timeSilent = prefs.getLong("timeSilent"+peerXid, 0);
						if(timeSilent != 0){
							String dateString = DateUtils.formatDefault(new Date(timeSilent));
							listPref.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_chat_mute_enabled_until, dateString));
						}
						else{
							listPref.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_chat_mute_option_always));
						}						
						
					} else if(valueListPrefSilent.compareTo("4") == 0){
						
						listPref.setValueIndex(3);
						Long timeSilent = prefs.getLong("timeSilent"+peerXid, 0);
						if(timeSilent != 0){
							String dateString = DateUtils.formatDefault(new Date(timeSilent));
							listPref.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_chat_mute_enabled_until, dateString));
						}
						else{
							listPref.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_chat_mute_option_always));
						}						
						
					} else if(valueListPrefSilent.compareTo("5") == 0){
						
						listPref.setValueIndex(4);
						Long timeSilent = prefs.getLong("timeSilent"+peerXid, 0);
						if(timeSilent != 0){
							String dateString = DateUtils.formatDefault(new Date(timeSilent));
							listPref.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_chat_mute_enabled_until, dateString));
						}
						else{
							listPref.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_chat_mute_option_always));
						}						
						
					}				
				}				
			} else {
				// No list value is stored for this chat, so the first entry is selected while the
				// summary still follows any stored timeSilent.
				listPref.setValueIndex(0);
				Long timeSilent = prefs.getLong("timeSilent"+peerXid, 0);
				if(timeSilent != 0){
					String dateString = DateUtils.formatDefault(new Date(timeSilent));
					listPref.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_chat_mute_enabled_until, dateString));
				}
				else{
					listPref.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_chat_mute_option_always));
			
				}
				
				
			}
		}
		
		// The app-wide background settings apply only when the chat has no choice of its own; any
		// per-chat flag or image ends setup here.
		if(prefs.getBoolean("pref_enable_use_back_default_chat" + peerXid, false))
			return;
		
		if(prefs.getString("select_image_from_store_chat_resource_name" + peerXid , null) != null)
			return;
		
		if(prefs.getString("select_image_chat" + peerXid , null) != null)
			return;
		
		if(prefs.getBoolean("pref_enable_use_back_avatar_chat" + peerXid, false))
			return;
			
		// App-wide fallback. These setChecked calls are not copied under the chat's keys, because
		// this fragment registers its change listener only in onResume.
		if(prefs.getBoolean("pref_enable_use_back_default", false)){
			defaultBackgroundPref.setChecked(true);
		}		
		
		if(prefs.getBoolean("pref_enable_use_back_avatar", false)){
			avatarBackgroundPref.setChecked(true);
		}
		
		if(prefs.getString("select_image_from_store_name" , null) != null)
			storePref.setSummary(prefs.getString("select_image_from_store_name" , null));
		
		if(prefs.getString("select_image", null  ) != null){
			File imgFile = new File( prefs.getString("select_image" , null ) );
			if(imgFile != null)
		    	 selectImagePref.setSummary(imgFile.getName());
		}
	}
	    
	@Override
	public void onResume() {
		super.onResume();
		// Stays registered while the fragment is paused and is removed in onDestroy.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	    
	/**
	 * Called for every key written to the file, including the suffixed keys this method writes
	 * itself. When peerXid is non-empty those keys match none of the bare keys tested below and
	 * fall through, and findPreference returns null for them, which bindResetButton only logs.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference selectedPref = findPreference(key);
		SharedPreferences prefs = null;
		bindResetButton(selectedPref);
		
		// getActivity is null once the fragment is detached, and then no key is handled.
		if (getActivity() != null)
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());		
		
		if(prefs != null){
			// Each background checkbox change is copied from the bare widget key into the chat's
			// suffixed key.
			if(key.compareTo("pref_enable_use_back_avatar_chat")==0){
				CheckBoxPreference checkBoxPreference=(CheckBoxPreference)findPreference(key);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("pref_enable_use_back_avatar_chat" + peerXid,checkBoxPreference.isChecked());
				Logger.d("INDOONA3", "Change " + "pref_enable_use_back_avatar_chat" + peerXid + "= " + checkBoxPreference.isChecked() );
				editor.commit();				
				
			}
			
			if(key.compareTo("pref_enable_use_back_default_chat")==0){
				CheckBoxPreference checkBoxPreference=(CheckBoxPreference)findPreference(key);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("pref_enable_use_back_default_chat" + peerXid,checkBoxPreference.isChecked());
				Logger.log("INDOONA3", "Change " + "pref_enable_use_back_default" + peerXid + "= " + checkBoxPreference.isChecked() );
				editor.commit();				
				
			}
			
			// Turning the toggle off mutes the chat. It sends an analytics event (category
			// ThirdParty when the XID passes XmppUtils.isXPrefixed, Chat otherwise) and a suspend
			// request with duration 0. It then disables sound and opens the mute-duration list,
			// whose bindPreferences receives both toggles, the sound state and the XID.
			if(key.compareTo("pref_enable_sil")==0){
				if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					CheckBoxPreference checkBoxPreference=(CheckBoxPreference)findPreference(key);
					CheckBoxPreference soundCheckBoxPreference=(CheckBoxPreference)findPreference("pref_enable_sound");
					
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("pref_enable_sil"+peerXid,checkBoxPreference.isChecked());
					Logger.log("INDOONA3", "Change " + "pref_enable_sil" + peerXid + "= " + checkBoxPreference.isChecked() );
					// Sound state at the time of this change; it is handed to the list or written
					// back under the chat's key.
					Boolean soundCheck = soundCheckBoxPreference.isChecked();
					if( !checkBoxPreference.isChecked() ){
						if( !LinkUtils.isEmpty( peerXid ) && XmppUtils.isXPrefixed( peerXid ) ){
							AnalyticsFacade.getInstance().sendEvent("ThirdParty", "Mute", "User");
						}else{
							AnalyticsFacade.getInstance().sendEvent("Chat", "Mute", "Settings");
						}
						
						this.setChatSuspended(peerXid, 0);
							
						final IndoonaListPreference listPref=(IndoonaListPreference)findPreference("listPrefSilent");
						soundCheckBoxPreference.setEnabled(false);
						listPref.openDialog();
						listPref.bindPreferences(checkBoxPreference, soundCheckBoxPreference, soundCheck, peerXid);
					} else {	
						final IndoonaListPreference listPref=(IndoonaListPreference)findPreference("listPrefSilent");
						if(listPref != null){
							listPref.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_chat_mute_option_always));
							listPref.setValueIndex(0);
							editor.putString("listPrefSilent"+peerXid,"1");
							editor.putLong("timeSilent"+peerXid, 0);
						}
						soundCheckBoxPreference.setEnabled(true);
						soundCheckBoxPreference.setChecked(soundCheck);
						editor.putBoolean("pref_enable_sound"+peerXid, soundCheck);
						setChatActive(peerXid);
						
					}
					
					// A single commit covers the pref_enable_sil value and, when turning on, the
					// list, time and sound keys.
					editor.commit();
				} else {
					// Same handling with SwitchPreference widgets.
					SwitchPreference checkBoxPreference=(SwitchPreference)findPreference(key);
					SwitchPreference soundCheckBoxPreference=(SwitchPreference)findPreference("pref_enable_sound");
					
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("pref_enable_sil"+peerXid,checkBoxPreference.isChecked());
					Logger.log("INDOONA3", "Change " + "pref_enable_sil" + peerXid + "= " + checkBoxPreference.isChecked() );
					Boolean soundCheck = soundCheckBoxPreference.isChecked();
					if( !checkBoxPreference.isChecked() ){
						if( !LinkUtils.isEmpty( peerXid ) && XmppUtils.isXPrefixed( peerXid ) ){
							AnalyticsFacade.getInstance().sendEvent("ThirdParty", "Mute", "User");
						}else{
							AnalyticsFacade.getInstance().sendEvent("Chat", "Mute", "Settings");
						}
						
						this.setChatSuspended(peerXid, 0);
							
						final IndoonaListPreference listPref=(IndoonaListPreference)findPreference("listPrefSilent");
						soundCheckBoxPreference.setEnabled(false);
						listPref.openDialog();
						listPref.bindPreferences(checkBoxPreference, soundCheckBoxPreference, soundCheck, peerXid);
					} else {	
						final IndoonaListPreference listPref=(IndoonaListPreference)findPreference("listPrefSilent");
						if(listPref != null){
							listPref.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_chat_mute_option_always));
							listPref.setValueIndex(0);
							editor.putString("listPrefSilent"+peerXid,"1");
							editor.putLong("timeSilent"+peerXid, 0);
						}
						soundCheckBoxPreference.setEnabled(true);
						soundCheckBoxPreference.setChecked(soundCheck);
						editor.putBoolean("pref_enable_sound"+peerXid, soundCheck);
						setChatActive(peerXid);
						
					}
					
					editor.commit();
				}
							
			}
			
			// The DisableSound event is sent only when sound is turned off while the other toggle
			// is on; the value is copied to the chat's key in every case.
			if(key.compareTo("pref_enable_sound")==0){
				if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					CheckBoxPreference checkBoxPreference=(CheckBoxPreference)findPreference(key);
					CheckBoxPreference silentCheckBoxPreference=(CheckBoxPreference)findPreference("pref_enable_sil");
					
					if( !checkBoxPreference.isChecked() && silentCheckBoxPreference.isChecked() ){
						AnalyticsFacade.getInstance().sendEvent("Chat", "DisableSound", "Settings");
					}
					
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("pref_enable_sound"+peerXid,checkBoxPreference.isChecked());
					Logger.log("INDOONA3", "Change " + "pref_enable_sil" + peerXid + "= " + checkBoxPreference.isChecked() );
					editor.commit();					
				} else {
					SwitchPreference checkBoxPreference=(SwitchPreference)findPreference(key);
					SwitchPreference silentCheckBoxPreference=(SwitchPreference)findPreference("pref_enable_sil");
					
					if( !checkBoxPreference.isChecked() && silentCheckBoxPreference.isChecked() ){
						AnalyticsFacade.getInstance().sendEvent("Chat", "DisableSound", "Settings");
					}
					
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("pref_enable_sound"+peerXid,checkBoxPreference.isChecked());
					Logger.log("INDOONA3", "Change " + "pref_enable_sil" + peerXid + "= " + checkBoxPreference.isChecked() );
					editor.commit();					
				}
				
			}
			
			// Each timed option stores its end time in timeSilent as now plus the offset in
			// milliseconds, and sends a suspend request with the same offset in seconds. For "2":
			// timeSilent = now + 3,600,000 and duration 3600. "3" is 8 hours (28,800 s), "4" is 24
			// hours (86,400 s) and "5" is 7 days (604,800 s).
			if(key.compareTo("listPrefSilent")==0){
				ListPreference listPreference=(ListPreference)findPreference(key);
				Logger.log( "isListItemClickConsumed", "true"  );
				
				SharedPreferences.Editor editor = prefs.edit();
				
				// "1" clears the end time and sends no request, so the duration-0 suspend sent
				// when the toggle was turned off remains the last one sent.
				if(listPreference.getValue().equals("1")){
					editor.putString("listPrefSilent"+peerXid,listPreference.getValue());
					listPreference.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_chat_mute_option_always));
					editor.putLong("timeSilent"+peerXid, 0);
				} else if(listPreference.getValue().equals("2")){
					editor.putString("listPrefSilent"+peerXid,listPreference.getValue());
					editor.putLong("timeSilent"+peerXid, System.currentTimeMillis() + (1 * 60 * 60 * 1000));
					String dateString = DateUtils.formatDefault(new Date(System.currentTimeMillis() + (1 * 60 * 60 * 1000)));
					listPreference.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_chat_mute_enabled_until, dateString));
					this.setChatSuspended(peerXid, 60 * 60);
				} else if(listPreference.getValue().equals("3")){
					editor.putString("listPrefSilent"+peerXid,listPreference.getValue());
					editor.putLong("timeSilent"+peerXid, System.currentTimeMillis() + (8 * 60 * 60 * 1000));
					String dateString = DateUtils.formatDefault(new Date(System.currentTimeMillis() + (8 * 60 * 60 * 1000)));
					listPreference.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_chat_mute_enabled_until, dateString));
					this.setChatSuspended(peerXid, 8 * 60 * 60);
				} else if(listPreference.getValue().equals("4")){
					editor.putString("listPrefSilent"+peerXid,listPreference.getValue());
					editor.putLong("timeSilent"+peerXid, System.currentTimeMillis() + (24 * 60 * 60 * 1000));
					String dateString = DateUtils.formatDefault(new Date(System.currentTimeMillis() + (24 * 60 * 60 * 1000)));
					listPreference.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_chat_mute_enabled_until, dateString));
					this.setChatSuspended(peerXid, 24 * 60 * 60);
				} else if(listPreference.getValue().equals("5")){
					this.setChatSuspended(peerXid, 7 * 24 * 60 * 60);
					editor.putString("listPrefSilent"+peerXid,listPreference.getValue());
					// 7 * 24 * 60 * 60 * 1000 is 604,800,000, which still fits in an int before it
					// is added to the long clock value.
					editor.putLong("timeSilent"+peerXid, System.currentTimeMillis() + (7 * 24 * 60 * 60 * 1000));
					String dateString = DateUtils.formatDefault(new Date(System.currentTimeMillis() + (7 * 24 * 60 * 60 * 1000)));
					listPreference.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_chat_mute_enabled_until, dateString));
				}
				
				Logger.log("INDOONA3", "Change " + "listPrefSilent" + listPreference.getValue() );
				
				editor.commit();
			}				
		}
	}
	
    /**
     * Recurses into categories so that every leaf preference reaches bindResetButton.
     */
    private void initPreference(Preference preference) {
        if (preference instanceof PreferenceCategory) {
            PreferenceCategory category = (PreferenceCategory) preference;
            for (int i=0; i<category.getPreferenceCount(); i++)
                initPreference(category.getPreference(i));
        } else {
        	bindResetButton(preference);
        }        
        
        // Runs for every preference visited, and each run sets the gallery image summary from the
        // chat's key.
        Preference storePref = (Preference)findPreference("select_image_from_store_chat_resource_name");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(prefs != null && storePref != null){
            try{
                Preference pres = (Preference)findPreference("select_image_chat");
                // With no stored image, getString returns null and new File(null) throws
                // NullPointerException; the catch logs it and leaves the summary unchanged.
                File picPath = new File(prefs.getString("select_image_chat"+peerXid, null));
                if(picPath != null){
                    pres.setSummary(picPath.getName());
                }
            }catch(Exception e){
                Logger.log("INDOONA3", "Exception " + e.getMessage() );
            }
        }
    }
    
    
    /**
     * The argument is only logged. Every call attaches a new click listener to the reset button,
     * whose click runs resetToDefaults.
     */
    private void bindResetButton(Preference preference) {
    	Logger.log("INDOONA3", "Preference Result: " + preference );
    	IndoonaButtonPreference ibp = (IndoonaButtonPreference) findPreference("reset");
    	ibp.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetToDefaults();
			}
		});        	
    }

	/**
	 * Accepts every change and only logs it.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Logger.log("INDOONA3", "onPreferenceChange " );
		return true;
	}
	
	/**
	 * Receives both picker results; any result other than RESULT_OK leaves the settings unchanged.
	 */
	@Override
	protected void handleResult(int request, int result, Intent data) {		
		super.handleResult(request, result, data);
		Logger.log("INDOONA3", "requestCode "+ request + " resultCode "+result );
		if (result == Activity.RESULT_OK) {
            // Gallery pick. Only the first returned URI is used: it is resolved to a media URI and
            // then to a file path, which is stored as the chat's image. The background flags and
            // the store wallpaper are then cleared, so only the picked image stays set.
            if(request == 1 && data != null){
            	AnalyticsFacade.getInstance().sendEvent("Chat", "Background", "Settings");
            	Uri [] selectedUris = MultiImagePickerGalleryActivity.getImageUris(data);
                String path = null;
            	Uri selectedImageUri = null;
            	if(selectedUris != null && selectedUris.length != 0){
            		Uri selectedUri = selectedUris[0];
            		// getUriForImagePath takes the picker URI's path. If it returns null, nothing
            		// is stored.
            		selectedImageUri = MediaUtils.getUriForImagePath(getActivity(), selectedUri.getPath());
                    path = MediaUtils.getFilePathFromUri(Indoona.getAppContext(), selectedImageUri);
                }
            	
            	if(selectedImageUri != null){
            		defaultBackgroundPref.setChecked(false);
            		avatarBackgroundPref.setChecked(false);
            		
            		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            		SharedPreferences.Editor editor = prefs.edit();
            		editor.putBoolean("pref_enable_use_back_avatar_chat"+peerXid,false);
            		editor.putBoolean("pref_enable_use_back_default_chat"+peerXid,false);
            		editor.putString("select_image_chat"+peerXid,path);
            		editor.commit();
            		
            		
            		File imgFile = new  File(path);
            		
            		Preference pref = (Preference)findPreference("select_image_chat");
            		
            		if(imgFile != null)
            		     pref.setSummary(imgFile.getName());
            		
            		// A second edit removes the store wallpaper keys, since putString with null
            		// deletes them.
            		editor = prefs.edit();
            		editor.putString("select_image_from_store_chat_resource_name"+peerXid,null);
            		editor.putString("select_image_from_store_chat_name"+peerXid,null);
            		editor.commit();
            		
            		findPreference("select_image_from_store_chat_resource_name").setSummary("");
            		
            		Logger.log("INDOONA3", "Data Recieved Uri! " + path);
            	}
            	
            } else if(request == 2){
            	// Wallpaper pick. It stores the resource and display name returned in
            	// EXTRA_BACKGROUND_ID and EXTRA_BACKGROUND_NAME, clears the default and avatar
            	// flags and removes the gallery image key.
            	AnalyticsFacade.getInstance().sendEvent("Chat", "Background", "Settings");
            	defaultBackgroundPref.setChecked(false);
        		avatarBackgroundPref.setChecked(false);
            	String backgroundRes = data.getStringExtra("EXTRA_BACKGROUND_ID");
            	String storeImageName = data.getStringExtra("EXTRA_BACKGROUND_NAME");
            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        		SharedPreferences.Editor editor = prefs.edit();
        		editor.putBoolean("pref_enable_use_back_avatar_chat"+peerXid,false);
        		editor.putBoolean("pref_enable_use_back_default_chat"+peerXid,false);
        		editor.putString("select_image_from_store_chat_resource_name"+peerXid,backgroundRes);
        		editor.putString("select_image_from_store_chat_name"+peerXid,storeImageName);
        		editor.commit();
            	findPreference("select_image_from_store_chat_resource_name").setSummary(storeImageName);
            	editor = prefs.edit();
        		editor.putString("select_image_chat"+peerXid ,null);
        		editor.commit();
            	findPreference("select_image_chat").setSummary("");
            }
        }
		
		
	}	
	
	/**
	 * Writes the default to every per-chat key and updates the widgets to match: both toggles on,
	 * list value "1" with no end time, no background flags and no images.
	 */
	protected void resetToDefaults() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();
		 
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			editor.putBoolean("pref_enable_sil"+peerXid, true);
			((CheckBoxPreference) findPreference("pref_enable_sil")).setChecked(true);
			editor.putBoolean("pref_enable_sound"+peerXid, true);
			((CheckBoxPreference) findPreference("pref_enable_sound")).setChecked(true);
		} else {
			editor.putBoolean("pref_enable_sil"+peerXid, true);
			((SwitchPreference) findPreference("pref_enable_sil")).setChecked(true);
			editor.putBoolean("pref_enable_sound"+peerXid, true);
			((SwitchPreference) findPreference("pref_enable_sound")).setChecked(true);
		}

		editor.putString("listPrefSilent"+peerXid,"1");
		editor.putLong("timeSilent"+peerXid, 0);
		IndoonaListPreference listPref=(IndoonaListPreference)findPreference("listPrefSilent");
		listPref.setValueIndex(0);
		listPref.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_chat_mute_option_always));
		
		editor.putBoolean("pref_enable_use_back_default_chat"+peerXid, false);
		CheckBoxPreference checkBoxDefaultPref = (CheckBoxPreference) findPreference("pref_enable_use_back_default_chat");
		checkBoxDefaultPref.setChecked(false); 
		
		editor.putBoolean("pref_enable_use_back_avatar_chat"+peerXid, false);
		CheckBoxPreference checkBoxAvatarPref = (CheckBoxPreference) findPreference("pref_enable_use_back_avatar_chat");
		checkBoxAvatarPref.setChecked(false);
		
		editor.putString("select_image_from_store_chat_resource_name"+peerXid,null);
		editor.putString("select_image_from_store_chat_name"+peerXid,null);
		Preference storePref = (Preference)findPreference("select_image_from_store_chat_resource_name");
		storePref.setSummary(null);
		
		editor.putString("select_image_chat"+peerXid,null);
		Preference selectImagePref = (Preference)findPreference("select_image_chat");
		selectImagePref.setSummary(null);

		// After this commit every per-chat background key is false or removed, so the checks below
		// pass and the app-wide fallback is shown.
		editor.commit();
		
		if(prefs.getBoolean("pref_enable_use_back_default_chat"+peerXid, false))
			return;
		
		if(prefs.getString("select_image_from_store_chat_resource_name" + peerXid , null) != null)
			return;
		
		if(prefs.getString("select_image_chat" + peerXid , null) != null)
			return;
		
		if(prefs.getBoolean("pref_enable_use_back_avatar_chat" + peerXid, false))
			return;
		
		// The listener is removed while the app-wide flags tick the boxes, so
		// onSharedPreferenceChanged does not copy those ticks into the chat's own keys and the
		// chat stays on the fallback.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		if(prefs.getBoolean("pref_enable_use_back_default", false)){
			checkBoxDefaultPref.setChecked(true);
		}
		
		if(prefs.getBoolean("pref_enable_use_back_avatar", false)){
			checkBoxAvatarPref.setChecked(true);
		}
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		if(prefs.getString("select_image_from_store_name" , null) != null)
			storePref.setSummary(prefs.getString("select_image_from_store_name" , null));
		
		if(prefs.getString("select_image", null  ) != null){
			File imgFile = new File( prefs.getString("select_image" , null ) );
			if(imgFile != null)
				selectImagePref.setSummary(imgFile.getName());
		}
		
		
	}
	
	/**
	 * Resets a timed mute whose end time has passed. Value "1" or a timeSilent of 0 means no end
	 * time, and the method returns at once; values "2" to "5" all use the same test. Example: a
	 * timeSilent 1000 ms before now triggers resetSilentSettings.
	 */
	public void checkMuteExpiry(){

		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
		String valueListPrefSilent = prefs.getString("listPrefSilent"+peerXid, null);
		if(valueListPrefSilent == null)
			return;
			
		long timeSilent = prefs.getLong("timeSilent"+peerXid, 0);				
			
		if(valueListPrefSilent.equals("1") || timeSilent == 0)
			return;
			
		if(valueListPrefSilent.equals("2")){

			if(timeSilent < System.currentTimeMillis()){
					
					resetSilentSettings();
					
			}
			
		} else if(valueListPrefSilent.equals("3")){

			if(timeSilent < System.currentTimeMillis()){
					resetSilentSettings();
					
			}
			
		} else if(valueListPrefSilent.equals("4")){

			if(timeSilent < System.currentTimeMillis()){

					resetSilentSettings();
					
			}
			
		} else if(valueListPrefSilent.equals("5")){

			if(timeSilent < System.currentTimeMillis()){
					resetSilentSettings();				
					
			}	
				
		}		
		
	}
	
	/**
	 * Enqueues a push suspend for the chat on MessagingService, with callbacks delivered through
	 * this fragment's handler. Callers pass seconds: 0 when the toggle is turned off, and 3600 to
	 * 604,800 for the timed options. On success it logs the JSON result and sends the local
	 * ACTION_CHAT_SILENT_LIST_UPDATED broadcast; on failure it only reads the error code.
	 */
	public void setChatSuspended(String chatXid, int timeDuration){

		PushNotificationSuspendRequest notificationSuspendRequest = 
				new PushNotificationSuspendRequest(chatXid, timeDuration);
	
		OperationQueue.enqueueOn(MessagingService.getInstance(), notificationSuspendRequest, this.getHandler(), new Runnable() {
				
			@Override
			public void run() {
	
				Logger.d("INDOONA3", "Result on XMessagingSetChatSuspended: " + (JSONObject) notificationSuspendRequest.getResult());
				LocalBroadcastManager
				.getInstance( Indoona.getAppContext() )
				.sendBroadcast( new Intent("ACTION_CHAT_SILENT_LIST_UPDATED") ) ;
				
			}
		}, new Runnable() {
				
			@Override
			public void run() {
				 Integer error = (Integer) notificationSuspendRequest.getError();
	        }	
		}
		, 0L);
		
	}
	
	/**
	 * Same pattern with a resume request, sent when the chat's notification toggle is turned back
	 * on.
	 */
	public void setChatActive(String chatXid){

		PushNotificationResumeRequest notificationResumeRequest = 
				new PushNotificationResumeRequest(chatXid);
	
		OperationQueue.enqueueOn(MessagingService.getInstance(), notificationResumeRequest, this.getHandler(), new Runnable() {
				
			@Override
			public void run() {
	
				Logger.d("INDOONA3", "Result on XMessagingSetChatActive: " + (JSONObject) notificationResumeRequest.getResult());
				LocalBroadcastManager
				.getInstance( Indoona.getAppContext() )
				.sendBroadcast( new Intent("ACTION_CHAT_SILENT_LIST_UPDATED") ) ;

			}
		}, new Runnable() {
				
			@Override
			public void run() {
				 Integer error = (Integer) notificationResumeRequest.getError();
	        }	
		}
		, 0L);
		
	}
	
	/**
	 * Null until onCreate has run.
	 */
	protected Handler getHandler() {
		return  this.handler;
	}
	
	/**
	 * Unmutes the chat's stored settings and widgets and commits at once: toggle on, sound
	 * enabled, list value "1" with no end time. The stored sound value is left as it is, and no
	 * push request is sent.
	 */
	protected void resetSilentSettings(){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext()).edit();
		editor.putBoolean("pref_enable_sil"+peerXid, true);
		if(android.os.Build.VERSION.SDK_INT< android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			((CheckBoxPreference) findPreference("pref_enable_sil")).setChecked(true);
		} else {
			((SwitchPreference) findPreference("pref_enable_sil")).setChecked(true);
		}
		findPreference("pref_enable_sound").setEnabled(true);
		editor.putString("listPrefSilent"+peerXid,"1");
		editor.putLong("timeSilent"+peerXid, 0);
		IndoonaListPreference listPref=(IndoonaListPreference)findPreference("listPrefSilent");
		listPref.setValueIndex(0); 
		editor.commit();
	}
}
