/*
 * Lets the user pick one chat background source (the default, the avatar, a bundled store image or
 * a local photo) and keeps the choice in the app's default SharedPreferences. onCreate loads the
 * preference XML before bindPreferences looks the entries up. bindPreferences then fills summaries
 * from saved keys and wires the click handlers. The store and local entries open gallery
 * activities with request codes 2 and 1, whose results come back through handleResult and are
 * written by saveImageSelection, while updatePreferenceViews keeps the screen in step with each
 * write.
 */
package com.jalletec.indoona.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.BackgroundGalleryActivity;
import com.jalletec.indoona.app.activity.MultiImagePickerGalleryActivity;
import com.jalletec.indoona.app.helpers.NotificationSoundUtils;
import com.jalletec.indoona.core.model.IndoonaButtonPreference;
import com.jalletec.indoona.core.util.MediaUtils;

import java.io.File;

public class ProfileSettingsFragment2 extends QueueAwareFragment {

	private CheckBoxPreference useBackDefaultPref;
	private CheckBoxPreference useBackAvatarPref;
	private Preference storeImagePref;
	private Preference selectImagePref;
	private IndoonaButtonPreference resetChatPref;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// findPreference in bindPreferences returns null for any key not declared in this
		// resource, so the XML must be loaded first.
		addPreferencesFromResource(R.xml.main_settings_chat);

		bindPreferences();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_settings_profile, container, false);

		return view;
	}


	private void bindPreferences() {

		useBackDefaultPref = (CheckBoxPreference) findPreference("pref_enable_use_back_default");
		useBackAvatarPref =  (CheckBoxPreference) findPreference("pref_enable_use_back_avatar");
		storeImagePref =  findPreference("select_image_from_store_resource_name");
		selectImagePref =  findPreference("select_image");

		// Add a listener for using the default picture.
		useBackDefaultPref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {						
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Forcing both checkboxes, rather than relying on the toggle, keeps
						// default and avatar mutually exclusive, and the empty summaries show that
						// no image is selected.
						updatePreferenceViews(true, false, "", "");
						// Passing null to putString removes the key, so all three image keys are
						// cleared.
						saveImageSelection(null, null, null);

						return false;
					}
				});

		// Add a listener for using the avatar.
		useBackAvatarPref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {						
					@Override
					public boolean onPreferenceClick(Preference preference) {
						updatePreferenceViews(false, true, "", "");
						saveImageSelection(null, null, null);

						return false;
					}
				});

		// Add a listener for choosing an image from the store.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
		if (prefs != null) {
			String storeImageName = prefs.getString("select_image_from_store_name", null);
			if (storeImagePref != null) {
				// A nonzero integer here means only the display name was stored. It is mapped to a
				// file name and saved under the resource-name key, and the integer is removed so
				// the conversion happens at most once. commit writes synchronously, so the read a
				// few lines below sees the new value.
				int fromStore = prefs.getInt("select_image_from_store", 0);
				if (0 != fromStore) {
					String fileName = NotificationSoundUtils.getWallpaperFileName(storeImageName);
					SharedPreferences.Editor editor = prefs.edit();						
					editor.putString("select_image_from_store_resource_name", fileName);
					editor.remove("select_image_from_store");
					editor.commit();
				}

				// The display name wins for the summary; the resource name is shown only when no
				// display name is saved.
				if (storeImageName != null)
				{
					storeImagePref.setSummary(storeImageName);
				}
				else
				{
					String fileName = prefs.getString("select_image_from_store_resource_name", null);
					storeImagePref.setSummary(fileName);
				}
			}
		}

		storeImagePref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {						
					@Override
					public boolean onPreferenceClick(Preference preference) {

						Bundle bundle = new Bundle();
						// The current resource name is sent to the gallery only while the entry
						// shows a summary; otherwise an empty Bundle is attached.
						if (storeImagePref.getSummary() != null && prefs != null) {
							String imageResourceName = prefs.getString("select_image_from_store_resource_name", null);
							bundle.putString(ChatWallpaperFragment.EXTRA_BACKGROUND_RES, imageResourceName);								
						}

						Intent intent = new Intent(getActivity(), BackgroundGalleryActivity.class);
						if (null != bundle)
							intent.putExtras(bundle);
						startActivityForResult(intent, 2);

						return true;
					}
				});

		if (prefs != null) {
			// Only the name part of the stored path is shown, e.g. "/sdcard/DCIM/a.jpg" shows as
			// "a.jpg".
			String imagePath = prefs.getString("select_image", null);
			if (imagePath != null)
			{
				File file = new File(imagePath);
				if (file != null)
				{
					selectImagePref.setSummary(file.getName());
				}
			}
		}

		// Add a listener for picking a local image.
		selectImagePref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {						
					@Override
					public boolean onPreferenceClick(Preference preference) {

						Intent intent = new Intent(getActivity(), MultiImagePickerGalleryActivity.class);
						// Request code 1 selects the local-image branch of handleResult, which
						// reads only the first returned URI, matching this limit of one.
						intent.putExtra("EXTRA_MAX_SELECTION_COUNT", 1);
						intent.putExtra("EXTRA_ACTIVITY_TITLE_RESID", R.string.registration_avatar_use_camera_roll);
						intent.putExtra("EXTRA_ACTIVITY_ICON_RESID", R.drawable.ic_launcher);
						startActivityForResult(intent, 1);

						return true;
					}
				});

		resetChatPref = (IndoonaButtonPreference) findPreference("reset_chat");
		resetChatPref.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetChatSettings();
			}});
	}

	/**
	 * Unlike the checkbox click handlers, reset also writes both checkbox booleans (default on,
	 * avatar off) along with clearing the image keys.
	 */
	protected void resetChatSettings() {
		updatePreferenceViews(true, false, "", "");
		savePreferences(true, false, null, null, null);
	}


	/**
	 * An empty string clears a summary; each field is null-checked so a missing entry is simply
	 * skipped.
	 */
	private void updatePreferenceViews(boolean isUseBackChecked, boolean isUseAvatarChecked, String storeImageName, String localImageName) {
		if (useBackDefaultPref != null) {						
			useBackDefaultPref.setChecked(isUseBackChecked);
		}

		if (useBackAvatarPref != null) {						
			useBackAvatarPref.setChecked(isUseAvatarChecked);
		}

		if (storeImagePref != null) {						
			storeImagePref.setSummary(storeImageName);
		}

		if (selectImagePref != null) {						
			selectImagePref.setSummary(localImageName);
		}
	}

	private void savePreferences(boolean isUseBackChecked, boolean isUseAvatarChecked, String storeImageName, String storeImageResourceName, String imagePath ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("pref_enable_use_back_default", isUseBackChecked);
			editor.putBoolean("pref_enable_use_back_avatar", isUseAvatarChecked);
			editor.putString("select_image_from_store_name", storeImageName);
			editor.putString("select_image_from_store_resource_name", storeImageResourceName);
			editor.putString("select_image", imagePath);
			editor.commit();
		}
	}

	/**
	 * Always writes all three image keys, so choosing one source erases the others: a store pick
	 * saves name and resource name and removes the local path, and a local pick does the reverse.
	 */
	private void saveImageSelection(String storeImageName, String storeImageResourceName, String imagePath)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
		if (prefs != null) {											
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("select_image_from_store_name", storeImageName);
			editor.putString("select_image_from_store_resource_name", storeImageResourceName);
			editor.putString("select_image", imagePath);
			editor.commit();
		}
	}

	@Override
	protected void handleResult(int requestCode, int resultCode, Intent data) {

		super.handleResult(requestCode, resultCode, data);

		// A cancelled or failed pick changes nothing, leaving the previous selection in place.
		if (Activity.RESULT_OK == resultCode) {
			if (requestCode == 1 && data != null) {
				String imagePath = null;
				Uri[] originalImages = MultiImagePickerGalleryActivity.getImageUris(data);
				Uri uri = null;
				// The picker's URI path is resolved first to a media URI and then to a file path;
				// if either step yields null, nothing is shown or saved.
				if (originalImages != null && originalImages.length != 0) {
					uri = MediaUtils.getUriForImagePath(getActivity(), originalImages[0].getPath());
					imagePath = MediaUtils.getFilePathFromUri(Indoona.getAppContext(), uri);
				}

				if (uri != null && imagePath != null) {
					File file = new File(imagePath);
					if (file != null)
					{
						// Both checkboxes are unchecked and the store summary is cleared because
						// the local image now takes over.
						updatePreferenceViews(false, false, "", file.getName());
					}
					saveImageSelection(null, null, imagePath);
				}
			}
			else if ( requestCode == 2) {
				// The gallery returns the resource name under the id extra and the display name
				// under the name extra, stored under the keys bindPreferences reads back.
				String resourceName = data.getStringExtra("EXTRA_BACKGROUND_ID");
				String imageName = data.getStringExtra("EXTRA_BACKGROUND_NAME");
				updatePreferenceViews(false, false, imageName, "");
				saveImageSelection(imageName, resourceName, null);
			}
		}
	}
}
