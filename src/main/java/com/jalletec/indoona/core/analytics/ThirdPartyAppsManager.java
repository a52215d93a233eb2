/*
 * Holds third-party app profiles, their settings profiles, sections and a map of localized texts
 * keyed by string, in a process-wide singleton. load() queues storage reads of the saved app and
 * settings lists, and their success callbacks go through the same public setters callers use.
 * Those setters replace or extend the list contents under the list's own monitor and then queue a
 * write of a copy taken under that monitor. Sections and the text map are kept in memory only.
 */
package com.jalletec.indoona.core.analytics;

import android.os.Handler;

import com.jalletec.indoona.core.model.LocalizedText;
import com.jalletec.indoona.core.model.Profile;
import com.jalletec.indoona.core.model.Section;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.StorageManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ThirdPartyAppsManager {

	private static ThirdPartyAppsManager instance;
    private final HashMap<String, LocalizedText> settingsByPackage = new HashMap<>();
    private final ArrayList<Profile> thirdPartyAppsSettings = new ArrayList<>();
    private final ArrayList<Profile> thirdPartyApps = new ArrayList<>();
    private ArrayList<Section> items = new ArrayList<>();
    /**
     * A Handler built with no looper binds to the looper of the thread that first calls
     * getInstance, so the load callbacks run on that thread.
     */
    private Handler handler = new Handler();

	private ThirdPartyAppsManager() {

	}

    public static ThirdPartyAppsManager getInstance() {
		if (instance == null) {
			instance = new ThirdPartyAppsManager();
		}
		return instance;
	}

    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

	public void load() {
        loadThirdPartyApps();
        loadThirdPartyAppsSettings();
	}

    /**
     * The monitor covers only reading the field; callers receive the list object itself.
     */
    public ArrayList<Profile> getThirdPartyAppsSettings() {
        synchronized (thirdPartyAppsSettings) {
            return thirdPartyAppsSettings;
        }
    }

    /**
     * Replaces the contents in place, so references handed out earlier see the new data. The write
     * is queued after the lock is released and stores a copy taken under the lock.
     */
    public void setThirdPartyAppsSettings(ArrayList<Profile> thirdPartyAppsSettings) {
        final ArrayList<Profile> snapshot;
        synchronized (this.thirdPartyAppsSettings) {
            this.thirdPartyAppsSettings.clear();
            this.thirdPartyAppsSettings.addAll(thirdPartyAppsSettings);
            snapshot = new ArrayList<>(this.thirdPartyAppsSettings);
        }
        // save
        StorageManager.SerializableWriteOperation op = new StorageManager.SerializableWriteOperation(515,
                "third_party_apps_settings",
                snapshot);
        OperationQueue.enqueueOn(StorageManager.getOrCreate(), op, null, null, null, 0L);
    }

    /**
     * Only an ArrayList result is applied, and because it goes through the setter the loaded list
     * is also written back to storage.
     */
    private void loadThirdPartyAppsSettings() {
        final StorageManager.SerializableReadOperation op = new StorageManager.SerializableReadOperation(516, "third_party_apps_settings");
        Runnable onSuccess = new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                Serializable oResult = (Serializable) op.getResult();
                if ((oResult != null) && (oResult instanceof ArrayList<?>)) {
                    ArrayList<Profile> thirdPartyAppsSettings = (ArrayList<Profile>) oResult;
                    setThirdPartyAppsSettings(thirdPartyAppsSettings);
                }
            }
        };

        OperationQueue.enqueueOn(StorageManager.getOrCreate(), op, handler, onSuccess, null, 0L);
    }

    /**
     * Clears and refills the existing list, so earlier references see the new contents, then
     * queues a save of a copy.
     */
    public void setThirdPartyApps(ArrayList<Profile> thirdPartyApps) {
        final ArrayList<Profile> snapshot;
        synchronized (this.thirdPartyApps) {
            this.thirdPartyApps.clear();
            this.thirdPartyApps.addAll(thirdPartyApps);
            snapshot = new ArrayList<>(this.thirdPartyApps);
        }
        // save
        StorageManager.SerializableWriteOperation op = new StorageManager.SerializableWriteOperation(514,
                "third_party_apps",
                snapshot);
        OperationQueue.enqueueOn(StorageManager.getOrCreate(), op, null, null, null, 0L);
    }

    /**
     * Appends without checking for duplicates, e.g. 3 stored profiles plus 2 added are saved as 5.
     */
    public void addThirdPartyApps(ArrayList<Profile> thirdPartyApps) {
        final ArrayList<Profile> snapshot;
        synchronized (this.thirdPartyApps) {
            this.thirdPartyApps.addAll(thirdPartyApps);
            snapshot = new ArrayList<>(this.thirdPartyApps);
        }
        // save
        StorageManager.SerializableWriteOperation op = new StorageManager.SerializableWriteOperation(514,
                "third_party_apps",
                snapshot);
        OperationQueue.enqueueOn(StorageManager.getOrCreate(), op, null, null, null, 0L);
    }

    /**
     * Only an ArrayList result is applied; going through setThirdPartyApps also queues a save of
     * it.
     */
    private void loadThirdPartyApps() {
        final StorageManager.SerializableReadOperation op = new StorageManager.SerializableReadOperation(513, "third_party_apps");
        Runnable onSuccess = new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                Serializable oResult = (Serializable) op.getResult();
                if ((oResult != null) && (oResult instanceof ArrayList<?>)) {
                    ArrayList<Profile> thirdPartyApps = (ArrayList<Profile>) oResult;
                    setThirdPartyApps(thirdPartyApps);
                }
            }
        };

        OperationQueue.enqueueOn(StorageManager.getOrCreate(), op, handler, onSuccess, null, 0L);
    }

	/**
	 * Locks on the current list object and refills it in place, so references from getItems see
	 * the change.
	 */
	public void setItems(ArrayList<Section> items) {
		synchronized (this.items) {
            this.items.clear();
            this.items.addAll(items);
		}
	}

	public ArrayList<Section> getItems() {
		return items;
	}

    /**
     * Copies all entries into the existing map under its monitor; getSettingsByPackage hands out
     * that same map.
     */
    public void setSettingsByPackage(Map<String, LocalizedText> settingsByPackage) {
        synchronized (this.settingsByPackage) {
            this.settingsByPackage.clear();
            this.settingsByPackage.putAll(settingsByPackage);
        }
    }

    public HashMap<String, LocalizedText> getSettingsByPackage() {
        return settingsByPackage;
    }
}
