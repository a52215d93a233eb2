/*
 * Keeps the sticker-family catalog in memory as a process-wide singleton. load() queues storage
 * reads of the saved catalog, recent stickers and the user's family ordering, and their callbacks
 * run on the main looper. setCatalog accepts only a catalog newer than the current one; it then
 * rebuilds the delete and download lists against the previous family list, sets hidden from the
 * on-disk folders, mutes updated families and counts unseen ones before swapping in the new list.
 * updateFromServer compares the server's modified time with the local one and either starts
 * pending downloads or requests a fresh catalog. Catalog fields are guarded by lock in the methods
 * that take it, and changes are announced with local broadcasts.
 */
package com.jalletec.indoona.core.analytics;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.core.model.Conversation;
import com.jalletec.indoona.core.model.RecentsConversation;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.operation.MessagingService;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.PrefsCache;
import com.jalletec.indoona.core.operation.StorageManager;
import com.jalletec.indoona.core.parser.MediaParser;
import com.jalletec.indoona.core.service.QueueManagementService;
import com.jalletec.indoona.core.util.CollectionUtils;
import com.jalletec.indoona.core.util.Logger;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class StickerManager {
	private static StickerManager instance;

	private static final String TAG = StickerManager.class.getCanonicalName();
	/**
	 * Sent through LocalBroadcastManager; the per-family actions below carry the family key under
	 * EXTRA_ID via sendBroadcast, while catalog, recents and ordering updates carry no extra.
	 */
	public static final String ACTION_CATALOG_UPDATED = StickerManager.class.getCanonicalName() + ".ACTION_CATALOG_UPDATED";
	public static final String ACTION_RECENTS_UPDATED = StickerManager.class.getCanonicalName() + ".ACTION_RECENTS_UPDATED";
	public static final String ACTION_FAMILY_DOWNLOADED = StickerManager.class.getCanonicalName() + ".ACTION_FAMILY_DOWNLOADED";
	public static final String ACTION_FAMILY_DOWNLOADING = StickerManager.class.getCanonicalName() + ".ACTION_FAMILY_DOWNLOADING";
	public static final String ACTION_FAMILY_UNINSTALLED = StickerManager.class.getCanonicalName() + ".ACTION_FAMILY_UNINSTALLED";
	public static final String ACTION_FAMILY_DOWNLOAD_FAILED = StickerManager.class.getCanonicalName() + ".ACTION_FAMILY_DOWNLOAD_FAILED";
	public static final String ACTION_FAMILY_PURCHASE_FAILED = StickerManager.class.getCanonicalName() + ".ACTION_FAMILY_PURCHASE_FAILED";
	public static final String ACTION_FAMILY_UNINSTALL_FAILED = StickerManager.class.getCanonicalName() + ".ACTION_FAMILY_UNINSTALL_FAILED";
	public static final String ACTION_MINE_LIST_ORDERING_CHANGED = StickerManager.class.getCanonicalName() + ".ACTION_MINE_LIST_ORDERING_CHANGED";

	public static final String EXTRA_ID = StickerManager.class.getCanonicalName() + ".EXTRA_ID";
	/**
	 * Computed when the class loads, so the app context must already exist; updateLocalStatus
	 * appends a family's first participant to it to find that family's folder.
	 */
	public static final String STICKERS_DIRECTORY = Indoona.getAppContext().getFilesDir().getPath() + "/stickers/";
	public static int DEFAULT_TIMEOUT = 10000;
	/**
	 * Added to the request timeout to get the watchdog delay in downloadFamily, e.g. a timeout of
	 * 0 gives a 50000 ms watchdog.
	 */
	public static int DOWNLOAD_TIMEOUT = 50000;

	/**
	 * Monitor for the catalog state in updateFromServer, setCatalog, updateFamily and the three
	 * list getters.
	 */
	private Object lock = new Object();
	/**
	 * Set only once the first stored-catalog read finishes, successfully or not; until then
	 * updateFromServer just records the URL and the server time.
	 */
	private boolean initialized = false;
	/**
	 * Zero means no catalog has been accepted yet, which keeps isUpToDate false.
	 */
	private long catalogModifiedAt = 0;
	private long latestServerModifiedAt = 0;
	private String stickersBaseUrl;
	private String catalogVersion;
	private JSONObject catalogJson;
	private int newFamiliesCount = 0;
	/**
	 * Null until first needed, then filled from preferences by getNewFamiliesIds and cached.
	 */
	private List<String> newFamiliesIds = null;
	private RecentsConversation recentStickers = new RecentsConversation();
	private List<Conversation> families = new ArrayList<>();
	private List<Conversation> familiesToDelete = new ArrayList<>();
	private List<Conversation> familiesToDownload = new ArrayList<>();
	/**
	 * Position in this list is the sort index applyOrdering gives each family.
	 */
	private ArrayList<String> mineOrdering = new ArrayList<>(); /* informal list of family id strings */

	private StickerManager() {}

	public static StickerManager getInstance() {
		if (null == instance) {
			instance = new StickerManager();
		}
		return instance;
	}

	public static void clearInstance() {
		instance = null;
	}

	/**
	 * All three reads go on the storage queue; their callbacks are posted to the main looper
	 * through the handler created here.
	 */
	public void load() {
		Handler handler = new Handler(Looper.getMainLooper());

		loadCatalog(handler);
		loadRecents(handler);
		loadOrdering(handler);
	}

	public void setLatestServerModifiedAt(long modifiedAt) {
		latestServerModifiedAt = modifiedAt;
	}

	public String getCatalogVersion() {
		return catalogVersion;
	}

	public void setStickersBaseUrl(String stickersBaseUrl) {
		// Empty or null values are ignored, so a server response without a URL keeps the previous
		// one in memory and in preferences.
		if (!TextUtils.isEmpty(stickersBaseUrl)) {
			this.stickersBaseUrl = stickersBaseUrl;
			PrefsCache.putWithExpiry("KEY_STICKER_STICKERS_STORAGE_BASE_URL", this.stickersBaseUrl, 0);
		}
	}

	public String getStickersBaseUrl() {
		// Falls back to the persisted value when the field is empty, e.g. in a fresh instance
		// after clearInstance.
		if (TextUtils.isEmpty(stickersBaseUrl)) {
			stickersBaseUrl = PrefsCache.getString("KEY_STICKER_STICKERS_STORAGE_BASE_URL", (String) null);
		}
		return stickersBaseUrl;
	}

	/**
	 * Null params are ignored. Example: local catalog time 100 and server time 120 make isUpToDate
	 * false, so a catalog request is queued; with server time 100 the queued downloads start
	 * instead.
	 */
	public void updateFromServer(JSONObject params, long timeout) {
		if (null != params) {
			synchronized (lock) {
				setStickersBaseUrl(AccountApi.parseStickersUrl(params));
				setLatestServerModifiedAt(AccountApi.parseStickersModifiedAt(params));

				// Before the first local load, loadCatalog's own callbacks do the up-to-date check
				// using the server time stored just above.
				if (initialized) {
					if (isUpToDate()) {
						for (Conversation family : getFamiliesToDownload()) {
							if (!family.isArchived() && !family.isHidden()) { /* already downloading or installed */
								downloadFamily(family, timeout);
							}
						}
					} else {
						MessagingService.StickerCatalogRequest stickerRequest = new MessagingService.StickerCatalogRequest(Indoona.getLanguage(), false);
						OperationQueue.enqueueOn(MessagingService.getInstance(), stickerRequest, null, null, null, timeout);
					}
				}
			}
		}
	}

	/**
	 * Returns true when the accepted catalog queued any family for deletion; a stale catalog
	 * changes nothing, but the ordering is still reapplied and ACTION_CATALOG_UPDATED still sent.
	 */
	public boolean setCatalog(JSONObject json) {
		synchronized (lock) {
			long modifiedAt = MediaParser.getModifiedAt(json);

			// A missing or non-newer time is dropped, e.g. current 200 and incoming 200 keeps the
			// current catalog.
			if (modifiedAt > 0 && modifiedAt > catalogModifiedAt) {
				Logger.log(TAG,
						String.format("setting new catalog data, current modified_at: %d, new modified_at: %d",
								this.catalogModifiedAt, modifiedAt));
				catalogModifiedAt = modifiedAt;
				catalogVersion = MediaParser.getStorage(json);
				List<Conversation> newFamilies = MediaParser.parseStickers(json);

				if (newFamilies != null) {
					// Both lists start empty for each accepted catalog; queueRemovals and
					// markUpdatedFamilies compare against the previous families, so families is
					// replaced only after them.
					familiesToDelete.clear();
					familiesToDownload.clear();
					queueRemovals(newFamilies);
					updateLocalStatus(newFamilies); /* this has to be called before queueDefaultDownloads because it uses the hidden flag */
					queueDefaultDownloads(newFamilies);
					markUpdatedFamilies(newFamilies);
					countNewFamilies(newFamilies);
					families = newFamilies;
					this.catalogJson = json;
				}
			}
		}

		// Only the families the filter accepts are ordered, so after applyOrdering mineOrdering
		// holds just their keys.
		List<Conversation> visibleStickersList = CollectionUtils.filter(getFamilies(), new Conversation.HiddenOrArchivedFilter());

		applyOrdering(visibleStickersList);
		sendBroadcast(ACTION_CATALOG_UPDATED, null);
		return !familiesToDelete.isEmpty();
	}

	/**
	 * Merges one family's JSON into the stored catalog JSON and replaces the matching entry in
	 * families, found through a Conversation built from the id, or appends it; returns the merged
	 * catalog JSON.
	 */
	public JSONObject updateFamily(String familyId, JSONObject json) {
		synchronized (lock) {
			catalogJson = MediaParser.putSticker(familyId, json, catalogJson);
			Conversation family = MediaParser.parseSticker(familyId, json);
			int index = families.indexOf(new Conversation(familyId));

			if (index != -1) {
				families.set(index, family);
			} else {
				families.add(family);
			}

			boolean purchased = new Conversation.HiddenOrArchivedFilter().test(family);

			// A family the filter rejects leaves the user's ordering, so it no longer has a saved
			// position.
			if (!purchased) {
				mineOrdering.remove(family.getKey());
			}
			return catalogJson;
		}
	}
	public boolean isUpToDate() {
		Logger.debug(TAG,
				String.format("checking if data is up to date, current modified timestamp=%d, latest on server=%d",
						this.catalogModifiedAt, this.latestServerModifiedAt));
		// Zero is never up to date; e.g. local 150 with server 150 or server 0 is true, local 150
		// with server 160 is false.
		return catalogModifiedAt != 0 && catalogModifiedAt >= latestServerModifiedAt;
	}

	/**
	 * Exchanges the two positions rather than shifting the entries between them, e.g. [a,b,c] with
	 * (0,2) becomes [c,b,a]; an out-of-range position throws before any element is set, so the
	 * ordering is left as it was and nothing is broadcast or saved.
	 */
	public void moveFamily(int origin, int dest) {
		if (origin != dest) {
			try {
				Collections.swap(mineOrdering, origin, dest);
				android.support.v4.content.LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(new Intent(ACTION_MINE_LIST_ORDERING_CHANGED));
				syncOrdering();
			} catch (IndexOutOfBoundsException ex) {}
		}
	}

	/**
	 * With no saved ordering the list keeps its order and gets indexes 0..n-1. Otherwise saved
	 * keys take their saved index and unknown ones Integer.MAX_VALUE, and the list passed in is
	 * sorted in place. Example: ordering [b,a] and list [a,c,b] sort to [b,a,c]. The ordering is
	 * then rebuilt from the list, dropping keys not present, and saved.
	 */
	public void applyOrdering(List<Conversation> list) {
		boolean outOfOrder = false;

		if (mineOrdering.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				list.get(i).setSortIndex(i);
			}
		} else {
			for (Conversation family : list) {
				int index = mineOrdering.indexOf(family.getKey());

				if (index != -1) {
					family.setSortIndex(index);
				} else {
					family.setSortIndex(Integer.MAX_VALUE);
				}
			}
			outOfOrder = true;
		}

		if (outOfOrder) {
			Collections.sort(list, new Conversation.SortIndexComparator());
		}
		/* clean up lost boys */
		mineOrdering.clear();
		for (int i = 0; i < list.size(); i++) {
			mineOrdering.add(list.get(i).getKey());
		}
		// Saved on every call, including the first-time case where no saved ordering existed.
		syncOrdering();
	}

	/**
	 * Queues entries flagged deleted that are neither hidden nor archived; because
	 * updateLocalStatus has already set hidden for families whose folder exists, those are not
	 * downloaded again.
	 */
	private void queueDefaultDownloads(List<Conversation> families) {
		for (Conversation family : families) {
			if ((null != family) && family.isDeleted() && !family.isHidden() && !family.isArchived()) {
				markForDownload(family);
				Logger.log(TAG, String.format("sticker family <%s> set to be downloaded because is a default one", family.getTitle()));
			}
		}
	}

	private void updateLocalStatus(List<Conversation> newFamilies) {
		for (Conversation family : newFamilies) {
			// Entries without participants keep the hidden flag they were parsed with.
			if ((null == family) || family.getParticipants().isEmpty()) {
				continue;
			}
			String localPath = family.getParticipants().get(0);
			File directory = new File(STICKERS_DIRECTORY + localPath);

			if (directory.exists()) {
				family.setHidden(true); /* both installed-purchased and default downloaded use the hidden flag! */
			} else {
				family.setHidden(false);
			}
		}
	}

	/**
	 * For each current family: absent from the new catalog means delete; a newer change time means
	 * delete the old copy and download the new entry, e.g. 10 versus 20; an installed copy whose
	 * new entry has createdAt 0 and is not flagged deleted is deleted only. An empty new catalog
	 * queues nothing.
	 */
	private void queueRemovals(List<Conversation> newFamilies) {
		if (newFamilies == null || newFamilies.isEmpty()) {
			return;
		}
		for (Conversation currentFamily: families) {
			int index = newFamilies.indexOf(currentFamily);

			if (index == -1) {
				markForDeletion(currentFamily);
				Logger.log(TAG, String.format("sticker family <%s> set to be deleted because is missing on the new catalog", currentFamily.getTitle()));
			} else {
				Conversation updatedFamily = newFamilies.get(index);
				long updatedFamilyLastChangeAt = updatedFamily.getLastMessageAt(); /* riuso il campo lastMessageAt per passare il modifiedTime */

				if (updatedFamilyLastChangeAt > currentFamily.getLastMessageAt()) {
					markForDeletion(currentFamily);
					markForDownload(updatedFamily);
					Logger.log(TAG, String.format("sticker family <%s> set to be deleted+downloaded due to modifiedTime property", updatedFamily.getTitle()));
				}
				if ((currentFamily.isHidden() || currentFamily.isArchived())
						&& updatedFamily.getCreatedAt() == 0 && !updatedFamily.isDeleted()) {
					markForDeletion(currentFamily); /* purchasedTime property. field repurposed */
					Logger.log(TAG, String.format("sticker family <%s> set to be deleted due to purchasedTime property", updatedFamily.getTitle()));
				}
			}
		}
	}

	/**
	 * Does nothing on the first catalog, when there is no previous list. A new entry is muted when
	 * its change time is nonzero and newer than the current one and either side is hidden,
	 * archived or deleted.
	 */
	private void markUpdatedFamilies(List<Conversation> newFamilies) {
		if (families.isEmpty()) {
			return;
		}
		for (Conversation f : newFamilies) {
			long serverLastUpdatedAt = f.getLastMessageAt();

			if (serverLastUpdatedAt != 0) {
				int index = families.indexOf(f);

				if (index != -1) {
					Conversation current = families.get(index);

					if ((current.isHidden() || current.isArchived() || current.isDeleted() || f.isDeleted()) && f.getLastMessageAt() > current.getLastMessageAt()) {
						f.setMuted(true);
					}
				}
			}
		}
	}

	/**
	 * A non-list or null result leaves the in-memory ordering as it is; a list replaces it
	 * entirely rather than merging.
	 */
	public void loadOrdering(Handler handler) {
		final StorageManager.SerializableReadOperation op = new StorageManager.SerializableReadOperation(505, "sticker_mine_ordering_list");
		Runnable onSuccess = new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				Serializable loadedOrdering = (Serializable) op.getResult();

				if ((loadedOrdering != null) && (loadedOrdering instanceof ArrayList<?>)) {
					mineOrdering = (ArrayList<String>) loadedOrdering;
					sendBroadcast(ACTION_MINE_LIST_ORDERING_CHANGED, null);
				}
			}
		};
		OperationQueue.enqueueOn(StorageManager.getOrCreate(), op, handler, onSuccess, null, 0);
	}

	/**
	 * When the queue service is not ready the write is skipped, not deferred, so the saved
	 * ordering can lag until the next call.
	 */
	public void syncOrdering() {
		if (QueueManagementService.isServiceReady()) {
			StorageManager.SerializableWriteOperation op = new StorageManager.SerializableWriteOperation(506,
					"sticker_mine_ordering_list", mineOrdering);
			OperationQueue.enqueueOn(StorageManager.getOrCreate(), op, null, null, null, 0);
		}
	}

	public RecentsConversation getRecentStickers() {
		return recentStickers;
	}

	/**
	 * Moves the key to the head of the recents, notifies listeners, then saves the recents'
	 * participant list.
	 */
	public void addRecent(String key) {
		recentStickers.moveToFront(key);
		android.support.v4.content.LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(new Intent(ACTION_RECENTS_UPDATED));
		OperationQueue.enqueueOn(StorageManager.getOrCreate(), new StorageManager.SerializableWriteOperation(501,
				"sticker_recents_list", recentStickers.getParticipants()), null, null, null, 0);
	}

	/**
	 * Both callbacks mark the manager initialized and ask the server for a catalog when the local
	 * one is outdated; after a failed read catalogModifiedAt is still 0, so the request is always
	 * made.
	 */
	private void loadCatalog(Handler handler) {
		final StorageManager.StickerFamilyReadOperation op = new StorageManager.StickerFamilyReadOperation();
		Runnable onSuccess = new Runnable() {
			@Override
			public void run() {
				setCatalog((JSONObject) op.getResult());
				// Set after setCatalog so updateFromServer only acts on families once the stored
				// catalog has been applied.
				initialized = true;
				// request the catalog from the server if the local one is outdated
				if (!isUpToDate()) {
					requestCatalogUpdate();
				}
			}
		};
		Runnable onFailure = new Runnable() {
			@Override
			public void run() {
				initialized = true;
				// request the catalog from the server if the local one is outdated
				if (!isUpToDate()) {
					requestCatalogUpdate();
				}
			}
		};

		OperationQueue.enqueueOn(StorageManager.getOrCreate(), op, handler, onSuccess, onFailure, 0);
	}

	/**
	 * Only an ArrayList result is used; it replaces the recents' participants before
	 * ACTION_RECENTS_UPDATED is sent.
	 */
	private void loadRecents(Handler handler) {
		final StorageManager.SerializableReadOperation op = new StorageManager.SerializableReadOperation(528, "sticker_recents_list");
		Runnable onSuccess = new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				Serializable loadedRecents = (Serializable) op.getResult();

				if ((loadedRecents != null) && (loadedRecents instanceof ArrayList<?>)) {
					recentStickers.setParticipants((ArrayList<String>) loadedRecents);
					android.support.v4.content.LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(new Intent(ACTION_RECENTS_UPDATED));
				}
			}
		};
		Runnable onFailure = new Runnable() {
			@Override
			public void run() {
			}
		}; /* no action required */
		OperationQueue.enqueueOn(StorageManager.getOrCreate(), op, handler, onSuccess, onFailure, 0);
	}

	/**
	 * Removes every participant key of each given family from the recents; the broadcast and the
	 * save happen only when at least one key was actually present.
	 */
	public void removeFromRecents(List<Conversation> familiesToRemove) {
		boolean recentsChanged = false;

		if (!recentStickers.getParticipants().isEmpty()) {
			for (Conversation family : familiesToRemove) {
				for (String keyToRemove : family.getParticipants()) {
					if (recentStickers.getParticipants().remove(keyToRemove)) {
						recentsChanged = true;
					}
				}
			}

		}
		if (recentsChanged) {
			android.support.v4.content.LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(new Intent(ACTION_RECENTS_UPDATED));
			StorageManager.SerializableWriteOperation sw = new StorageManager.SerializableWriteOperation(501,
					"sticker_recents_list", recentStickers.getParticipants());
			OperationQueue.enqueueOn(StorageManager.getOrCreate(), sw, null, null, null, 0);
		}
	}

	/**
	 * Linear search by key without taking lock; returns null when no family has that key.
	 */
	public Conversation getFamily(String key) {
		for (Conversation f : families) {
			if (f.getKey().equals(key)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Returns the list object itself, so callers see later in-place changes; lock only covers
	 * reading the field.
	 */
	public List<Conversation> getFamilies() {
		synchronized (lock) {
			return families;
		}
	}

	public List<Conversation> getFamiliesToDelete() {
		synchronized (lock) {
			return familiesToDelete;
		}
	}

	public List<Conversation> getFamiliesToDownload() {
		synchronized (lock) {
			return familiesToDownload;
		}
	}

	public void markForDeletion(Conversation family) {
		// Duplicates are skipped by equals, so marking the same family twice queues it once.
		if (familiesToDelete.indexOf(family) == -1) {
			familiesToDelete.add(family);
			Logger.log(TAG, String.format("sticker family <%s> is set to be deleted", family.getTitle()));
		}
	}

	public void markForDownload(Conversation family) {
		if (familiesToDownload.indexOf(family) == -1) {
			familiesToDownload.add(family);
			Logger.log(TAG, String.format("sticker family <%s> is set to be downloaded", family.getTitle()));
		}
	}

	/**
	 * Zeroes the badge count and records the key of each family with the notify flag as seen,
	 * stored comma-joined in preferences.
	 */
	public void markNewFamiliesSeen() {
		newFamiliesCount = 0;
		getNewFamiliesIds().clear();

		for (Conversation family : families) {
			if (family != null && family.isNotify()) {
				getNewFamiliesIds().add(family.getKey());
			}
		}
		PrefsCache.putWithExpiry("KEY_STICKER_NEW_FAMILIES_IDS_WHEN_OPENING_THE_SHOP", TextUtils.join(",", getNewFamiliesIds()), 0);
	}

	/**
	 * Read from preferences only the first time, then served from the cached list.
	 */
	private List<String> getNewFamiliesIds() {
		if (newFamiliesIds == null) {
			String[] items = TextUtils.split(PrefsCache.getString("KEY_STICKER_NEW_FAMILIES_IDS_WHEN_OPENING_THE_SHOP", "", true), ",");
			newFamiliesIds = new ArrayList<>(Arrays.asList(items));
		}
		return newFamiliesIds;
	}

	/**
	 * Counts families with the notify flag, a scale that is not positive and a key not yet seen;
	 * e.g. three notifying families, one with scale 1 and one already seen, give 1.
	 */
	private void countNewFamilies(List<Conversation> families) {
		newFamiliesCount = 0;

		for (Conversation c : families) {
			if (c != null) {
				if (c.isNotify() && !(c.getScale() > 0) && !getNewFamiliesIds().contains(c.getKey())) {
					newFamiliesCount += 1;
				}
			}
		}
	}

	public int getNewFamiliesCount() {
		return newFamiliesCount;
	}

	public static void sendBroadcast(String actionName, String familyKey) {
		Intent intent = new Intent(actionName);

		// The key extra is attached only when the key is non-empty.
		if (!TextUtils.isEmpty(familyKey)) {
			intent.putExtra(EXTRA_ID, familyKey);
		}
		android.support.v4.content.LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(intent);
	}

	private void requestCatalogUpdate() {
		MessagingService.StickerCatalogRequest stickerRequest = new MessagingService.StickerCatalogRequest(Indoona.getLanguage(), false);
		OperationQueue.enqueueOn(MessagingService.getInstance(), stickerRequest, null, null, null, 0);
	}

	/**
	 * On success the family is looked up again by key, since the catalog may have been replaced
	 * meanwhile, and downloaded with a zero timeout; failure broadcasts
	 * ACTION_FAMILY_PURCHASE_FAILED with the key.
	 */
	public void purchaseFamily(Conversation family) {
		final String key = family.getKey();
		MessagingService.StickerPurchaseRequest request = new MessagingService.StickerPurchaseRequest(Indoona.getLanguage(), key);
		Runnable onSuccess = new Runnable() {
			@Override
			public void run() {
				Conversation family = StickerManager.this.getFamily(key);
				downloadFamily(family, 0);
			}
		};
		Runnable onFailure = new Runnable() {
			@Override
			public void run() {
				StickerManager.sendBroadcast(StickerManager.ACTION_FAMILY_PURCHASE_FAILED, key);
			}
		};
		OperationQueue.enqueueOn(MessagingService.getInstance(), request, new Handler(Looper.getMainLooper()), onSuccess, onFailure, 0);
	}

	/**
	 * On success ACTION_FAMILY_UNINSTALLED is sent before the local delete request for the family
	 * looked up by key is queued.
	 */
	public void uninstallFamily(Conversation family) {
		final String key = family.getKey();
		MessagingService.StickerUninstallRequest request = new MessagingService.StickerUninstallRequest(Indoona.getLanguage(), key);
		Runnable onSuccess = new Runnable() {
			@Override
			public void run() {
				StickerManager.sendBroadcast(StickerManager.ACTION_FAMILY_UNINSTALLED, key);
				Conversation family = StickerManager.this.getFamily(key);
				deleteFamily(family);
			}
		};
		Runnable onFailure = new Runnable() {
			@Override
			public void run() {
				StickerManager.sendBroadcast(StickerManager.ACTION_FAMILY_UNINSTALL_FAILED, key);
			}
		};
		OperationQueue.enqueueOn(MessagingService.getInstance(), request, new Handler(Looper.getMainLooper()), onSuccess, onFailure, 0);
	}

	public void deleteFamily(Conversation family) {
		List<Conversation> list = new ArrayList<>();
		list.add(family);
		deleteFamilies(list);
	}

	/**
	 * All families go in one delete request on the messaging queue, with no callbacks.
	 */
	public void deleteFamilies(List<Conversation> families) {
		MessagingService.StickerFamilyDeleteRequest deleteRequest = new MessagingService.StickerFamilyDeleteRequest(families);
		OperationQueue.enqueueOn(MessagingService.getInstance(), deleteRequest, null, null, null, 0);
	}

	/**
	 * The archived flag marks a download in progress; success also sets hidden, which marks the
	 * family installed. A watchdog runs after DOWNLOAD_TIMEOUT plus timeout, e.g. 10000 gives
	 * 60000 ms, and if the flag is still set it clears it and broadcasts a failure.
	 */
	public void downloadFamily(final Conversation family, long timeout) {
		final String storagePath = family.getMediaLocalPath();
		family.setArchived(true); /* set archive flag. will be cleared at the end of the download process (success or fail) */
		sendBroadcast(StickerManager.ACTION_FAMILY_DOWNLOADING, family.getKey());
		Handler handler = new Handler(Looper.getMainLooper());
		MessagingService.StickerArchiveRequest request = new MessagingService.StickerArchiveRequest(storagePath);
		Runnable successTask = new Runnable() {
			@Override
			public void run() {
				family.setArchived(false);
				family.setHidden(true);
				StickerManager.sendBroadcast(StickerManager.ACTION_FAMILY_DOWNLOADED, family.getKey());
				Logger.log(TAG, String.format("sticker family <%s> succesfully downloaded", family.getTitle()));
			}
		};
		Runnable failureTask = new Runnable() {
			@Override
			public void run() {
				family.setArchived(false);
				StickerManager.sendBroadcast(StickerManager.ACTION_FAMILY_DOWNLOAD_FAILED, family.getKey());
				Logger.warn(TAG, String.format("sticker family <%s> download error. network connection present: %s",
						family.getTitle(), NetworkMonitor.getInstance().isConnected()));
			}
		};
		OperationQueue.enqueueOn(MessagingService.getInstance(), request, handler, successTask, failureTask, timeout);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (family.isArchived()) { /* timeout */
					family.setArchived(false);
					StickerManager.sendBroadcast(StickerManager.ACTION_FAMILY_DOWNLOAD_FAILED, family.getKey());
				}
			}
		}, DOWNLOAD_TIMEOUT + timeout);
	}

}
