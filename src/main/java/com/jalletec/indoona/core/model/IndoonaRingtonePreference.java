/*
 * Dialog preference for picking a ringtone or notification sound from a merged list: an optional
 * silent item, the configured entries, and the system sounds of the configured type. The current
 * choice lives in selectedRingtone. Clicking an item updates it and plays a preview; a positive
 * close persists it, refreshes the summary and raises the changed flag. getSummary turns the
 * stored string into a title by checking, in order, the empty silent value, the configured entries
 * and the system ringtone title.
 */
package com.jalletec.indoona.core.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.helpers.NotificationSoundUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.ResourceUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class IndoonaRingtonePreference extends DialogPreference {
	
	private int ringtoneType;
	/**
	 * changed is set true here only after an accepted OK; callers reset it through setChanged.
	 */
	private boolean showDefault, showSilent, changed=false;
	
	/**
	 * entries hold the strings that get stored, and entryValues hold the matching display titles,
	 * paired by index.
	 */
	private CharSequence[] entries;
	private CharSequence[] entryValues;
	private String selectedRingtone;
	private Context context;
	private Ringtone previewRingtone;
	
	public IndoonaRingtonePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ExtraRingtonePreference, 0, 0);
		// The sound type defaults to ringtones, and both extra items are shown unless the
		// attributes say otherwise.
		ringtoneType =	array.getInt(0, RingtoneManager.TYPE_RINGTONE);
		showDefault = array.getBoolean(2, true);
		showSilent = array.getBoolean(1, true);
		entries = array.getTextArray(3);
		entryValues = array.getTextArray(4);
		array.recycle();
	}
	
	public IndoonaRingtonePreference(Context context) {
		this(context, null);
	}
	
	public void clearSelection() {
		selectedRingtone = null;
	}
	
	private Map<String, String> loadRingtones(int type) {
		RingtoneManager ringtoneManager = new RingtoneManager(context);
		ringtoneManager.setType(type);
		
		Cursor mCursor = ringtoneManager.getCursor();
		// A TreeMap keys sounds by title, so they come out sorted by title. When two sounds share
		// a title, only the later URI is kept.
		Map<String, String> ringtonesMap = new TreeMap<String, String>();
		while(mCursor.moveToNext()) {
			// Column 1 of the RingtoneManager cursor is its title column.
			String notificationTitle = mCursor.getString(1);
			Uri ringtoneUri = ringtoneManager.getRingtoneUri(mCursor.getPosition());
			ringtonesMap.put(notificationTitle, ringtoneUri.toString());
		}
		mCursor.close();
		
		return ringtonesMap;
	}
	
	/**
	 * Maps a stored entry to its display title by index. For example, entries {a, b} with
	 * entryValues {A, B} gives findValue(b) = B. Returns null when either array is missing or the
	 * name is absent.
	 */
	private String findValue(CharSequence name) {
		if(null != entries && null != entryValues) {
			List<CharSequence> entryList = Arrays.asList(entries);
			int ix = entryList.indexOf(name);
			if(-1 != ix) {
				return entryValues[ix].toString();
			}
		}
		return null;
	}
	
	@Override
	public CharSequence getSummary() {
		
		String value = null;
		if(null != selectedRingtone) {
			// An empty string is the silent choice written by the dialog.
			if(selectedRingtone.length() == 0)
				value = context.getString(R.string.ringtone_none);
			if(null == value) {
				value = findValue(selectedRingtone);
			}
			if(null == value) {
				// Falls back to the system title for values that are sound URIs, such as those
				// from the system list.
				Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(selectedRingtone));
				if(null != ringtone && null != context) {
					value = ringtone.getTitle(context);
					if(null == value || value.length()<=0)
						value = null;
				}
			}
		}
		Logger.d("preference", "getSummary() called for value: " + selectedRingtone);
		
		CharSequence summary;
		
		if(null != value) {
			Logger.d("preference", "- computed title: " + value);
			summary = Indoona.getAppContext().getResources().getString(R.string.settings_conference_ringtones_summary, value);
		}
		else {
			// When no title is found, including when nothing is selected, the summary set in XML
			// or through setSummary is used.
			summary = super.getSummary();
			Logger.d("preference", "- computed title is null, using super.getSummary(): " + summary);
		}
		
		return summary;
	}
		
	@Override
	protected void onPrepareDialogBuilder (AlertDialog.Builder builder) {
		// Insertion order fixes the list order: silent first, then the default entry, then the
		// remaining entries, then system sounds sorted by title. Keys are display titles and
		// values are the strings stored on selection.
		Map<String, String> map = new LinkedHashMap<String, String>();
		
		if(showSilent)
			map.put(context.getString(R.string.ringtone_none), "");
		if(showDefault) {
			// showDefault requires entries to hold at least one item, because the first entry is
			// the default and is placed right after the silent item. The loop below puts it again
			// under the same key, which keeps its position.
			String title = (String) entries[0];
			map.put(findValue(title), title);
		}
		
		if(null != entries) {
			for(int i=0; i<entries.length; i++) {
				CharSequence name = entries[i];
				map.put(findValue(name), (String)name);
			}
		}
		
		// Any type other than ringtone loads notification sounds.
		if(RingtoneManager.TYPE_RINGTONE == ringtoneType)
			map.putAll(loadRingtones(RingtoneManager.TYPE_RINGTONE));
		else
			map.putAll(loadRingtones(RingtoneManager.TYPE_NOTIFICATION));
		
		final String[] items = map.keySet().toArray(new String[0]);
		final String[] values = map.values().toArray(new String[0]);
		
		Logger.d("preference", "Selected ringtone URI: " + selectedRingtone);
		for(String val : values) {
			Logger.d("preference", "- ringtone option resource: " + val);
		}
		
		// With no selection the default entry is pre-checked: index 1 when the silent item sits at
		// 0, otherwise index 0. A selection that is not in the list gives -1, so no item is
		// checked.
		int defaultChecked = showSilent?1:0;
		int check = (null != selectedRingtone) ? Arrays.asList(values).indexOf(selectedRingtone) : defaultChecked;
		builder.setSingleChoiceItems(items, check, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(null != previewRingtone)
					previewRingtone.stop();
				
				String uriString = values[which];
				// The choice is recorded at once but is persisted only if the dialog closes with
				// OK.
				selectedRingtone = uriString;
				
				// The empty silent value has no sound to preview.
				if(!TextUtils.isEmpty(uriString)) {
					Uri soundUri = NotificationSoundUtils.parseSoundUri(uriString);
					previewRingtone = RingtoneManager.getRingtone(context, soundUri);
					if(null != previewRingtone) {
						previewRingtone.play();
					}
				}
			}
		});
		
		// DialogPreference itself handles both buttons and reports which one was pressed to
		// onDialogClosed.
		builder.setPositiveButton(R.string.word_ok, this);
		builder.setNegativeButton(R.string.word_cancel, this);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		// Stops any preview still playing, whichever button closed the dialog.
		if(null != previewRingtone)
			previewRingtone.stop();
		
		// callChangeListener lets a registered listener veto the new value. Only when it is
		// accepted is the value stored and the summary rebuilt from it.
		if(positiveResult && callChangeListener(selectedRingtone)) {
			persistString(selectedRingtone);
			String summary = (String) getSummary();
			setSummary(summary);
			notifyChanged();
            setChanged(true);
		}
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray array, int index) {
		return array.getString(index);
	}
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		if(restore) {
			// A stored value that points to an Android resource is converted to a sound name
			// through NotificationSoundUtils and written back. The resource id is taken from the
			// last path segment of the URI.
			selectedRingtone = getPersistedString("");
			if(ResourceUtils.isAndroidResource(selectedRingtone)) {
				int resId = Integer.parseInt(Uri.parse(selectedRingtone).getLastPathSegment());
				String updatedRingtone = NotificationSoundUtils.getAlertSoundName(resId);
				if(null != updatedRingtone) {
					selectedRingtone = updatedRingtone;
					persistString(selectedRingtone);
				}
			}
		} else {
			// The XML default is used only if it matches one of the entries; otherwise the first
			// entry is chosen. Either way the result is persisted.
			if(null != findValue((CharSequence) defaultValue))
				selectedRingtone = (String) defaultValue;
			else {
				if(null != entries)
					selectedRingtone = (String) entries[0];
			}
			persistString(selectedRingtone);
		}
		String valueStr = String.format("restore=%s, default=%s, value=%s", restore, defaultValue, selectedRingtone);
		Logger.d("preference", "Ringtone preference initial value set: " + valueStr);
		
	}

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
