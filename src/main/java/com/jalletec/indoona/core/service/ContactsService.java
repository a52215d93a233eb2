/*
 * Keeps the app's in-memory contact state and keeps it in step with the device address book and
 * the server. That state is the device contacts, the indoona contacts returned by the server,
 * third-party contacts, discovered contacts with their discovery times, system contacts and
 * blocked users. Once QueueManagementService is ready and the account has an MSISDN and password,
 * cached copies are read back from storage and the default sequence loads device contacts. That
 * sequence then either uploads them, looks them up on the server, or compares address book
 * versions. Every step runs as an operation on OperationQueue, and success and failure callbacks
 * are posted to callbackHandler. Each change is announced through a LocalBroadcastManager action
 * so screens can re-read the shared maps.
 */
package com.jalletec.indoona.core.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.core.analytics.ThirdPartyAppsManager;
import com.jalletec.indoona.core.model.ContactProfile;
import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.model.DisplayContactDataHolder;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.model.TitledItem;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.model.XmppUser;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.operation.ContactSyncTask;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.PrefsCache;
import com.jalletec.indoona.core.operation.StorageManager;
import com.jalletec.indoona.core.operation.ThirdPartyOperation;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.parser.AppDirectoryParser;
import com.jalletec.indoona.core.parser.ContactParser;
import com.jalletec.indoona.core.sync.SyncAccountManager;
import com.jalletec.indoona.core.util.ConnectionPolicy;
import com.jalletec.indoona.core.util.LinkUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.XmppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A bound and started service: other components reach it through LocalBinder or the static
 * getInstance, and each map field is guarded by its own monitor rather than by the service object.
 */
public class ContactsService extends Service {

    private static final String CLASS_TAG = ContactsService.class.getCanonicalName();

    /**
     * Each action is prefixed with the canonical class name, so these local broadcast names cannot
     * clash with actions built the same way by other classes.
     */
    public static final String ACTION_SERVICE_READY = CLASS_TAG + ".ACTION_SERVICE_READY";
    public static final String ACTION_DEVICE_CONTACTS_UPDATED = CLASS_TAG + ".ACTION_DEVICE_CONTACTS_UPDATED";
    public static final String ACTION_INDOONA_CONTACTS_UPDATED = CLASS_TAG + ".ACTION_INDOONA_CONTACTS_UPDATED";
    public static final String ACTION_THIRD_PARTY_CONTACTS_UPDATED = CLASS_TAG + ".ACTION_THIRD_PARTY_CONTACTS_UPDATED";
    public static final String ACTION_SYSTEM_CONTACTS_UPDATED = CLASS_TAG + ".ACTION_SYSTEM_CONTACTS_UPDATED";
    public static final String ACTION_DISCOVERED_CONTACTS_UPDATED = CLASS_TAG + ".ACTION_DISCOVERED_CONTACTS_UPDATED";
    public static final String ACTION_BLACK_LIST_UPDATED = CLASS_TAG + ".ACTION_BLACK_LIST_UPDATED";
    /**
     * Sent from the failure callback of performContactAddSequence, when the queued add of pending
     * device contacts fails.
     */
    public static final String ACTION_ADD_DEVICE_CONTACTS_FAILED = CLASS_TAG + ".ACTION_ADD_DEVICE_CONTACTS_FAILED";
    /**
     * Sent from the failure callback of performContactAddOperation, but only for a non-null error
     * code other than -1.
     */
    public static final String ACTION_ADD_INDOONA_CONTACTS_FAILED = CLASS_TAG + ".ACTION_ADD_INDOONA_CONTACTS_FAILED";

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service
     * is not alive.
     */
    private static ContactsService instance;

    /**
     * Written only through setDeviceContacts and read by computeCrossContactFlags,
     * findDeviceContact and the device-contact getters. Access is synchronized on the list itself.
     */
    private final List<DeviceContact> deviceContacts = new ArrayList<DeviceContact>();
    /**
     * Contacts waiting to be added. They are set from outside through setPendingDeviceContacts,
     * consumed by performContactAddSequence and reset to null after a successful add.
     * runCustomSequence uses a non-null value as its signal to run the add sequence.
     */
    private List<DeviceContact> pendingDeviceContacts;
    /**
     * Stays null until the first default sequence that gets a device contact list, so the observer
     * is registered only once and unregistered in onDestroy.
     */
    private ContentObserver contactsObserver;

    /**
     * Keyed by Person.getIdentifier(), as built in setIndoonaContacts; findContact and
     * getIndoonaContactById look entries up by that identifier.
     */
    private final HashMap<String, Person> indoonaContacts = new HashMap<String, Person>();
    private final HashMap<String, ContactProfile>  thirdPartyContacts = new HashMap<String, ContactProfile>();

    /**
     * Holds contacts that came from outside the current address books, such as people who dropped
     * out of the indoona or third-party lists and users added through cacheDiscoveredUsers.
     */
    private final HashMap<String, UserAddress> discoveredContacts = new HashMap<String, UserAddress>();
    private final HashMap<String, TitledItem> systemContacts = new HashMap<String, TitledItem>();
    /**
     * Per-identifier System.currentTimeMillis() from when each discovered entry was added.
     * lookupDiscovered uses it to decide whether an entry is older than one day.
     */
    private final HashMap<String, Long> discoveredTimes = new HashMap<>();

    /**
     * Rebuilt by computeCrossContactFlags from every person's tags, so it is empty until that
     * method has run at least once.
     */
    private final HashMap<String, Person> indoonaContactsByMsisdn = new HashMap<String, Person>();
    private final HashMap<String, XmppUser> blockedUsers = new HashMap<String, XmppUser>();

    /**
     * Raised by ContactsObserver whenever the device contacts provider changes; cleared only when
     * runCustomSequence acts on it.
     */
    private boolean contactsChanged;
    /**
     * Created on the thread that builds the service, so ContactsObserver.onChange is delivered on
     * that thread's looper.
     */
    private Handler observerHandler = new Handler();

    /**
     * Set true by onUnbind and consumed by onStartCommand to tell a restart after unbinding apart
     * from an ordinary start; both sides lock on the service object.
     */
    private boolean unbound;

    private final IBinder binder = new LocalBinder();
    /**
     * All queued operations in this class post their success and failure runnables to this
     * handler, so those callbacks run on the thread that created the service.
     */
    private Handler callbackHandler = new Handler();

    public static ContactsService getInstance(){
        return instance;
    }


    /**
     * Only records that the provider changed. No sync starts here; the change is acted on at the
     * next onStartCommand through runCustomSequence.
     */
    private class ContactsObserver extends ContentObserver {

        public ContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            contactsChanged = true;
        }
    }

    /**
     * Adds nothing to AccountApi.MyselfOperation except passing the useCache flag through;
     * fetchRemoteVersion uses it to read the remote address book version.
     */
    private class RemoteVersionRequest extends AccountApi.MyselfOperation {
        public RemoteVersionRequest(boolean useCache) {
            super(useCache);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Published before any loading starts, so getInstance can return a service whose maps are
        // still empty.
        instance = this;
        unbound = false;
        contactsChanged = false;

        // If the queue service is not ready yet, starting the sync is deferred to a one-shot
        // receiver for its ready broadcast.
        if (QueueManagementService.isServiceReady()) {
            startSyncWhenLoggedIn();
        } else {
            BroadcastReceiver readyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregisters before starting the sync, so a repeated ready broadcast cannot
                    // start a second load.
                    LocalBroadcastManager.getInstance(ContactsService.this).unregisterReceiver(this);
                    startSyncWhenLoggedIn();
                }
            };

            LocalBroadcastManager.getInstance(ContactsService.this).registerReceiver(readyReceiver, new IntentFilter(QueueManagementService.ACTION_SERVICE_READY));
        }

        // Announces readiness right away, even when the sync is still waiting for the queue
        // service or no credentials exist.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SERVICE_READY));
    }

    private void startSyncWhenLoggedIn() {
        String msisdn = AccountApi.getMsisdn();
        String password = AccountApi.getPassword();
        // Without both credentials, no cache is loaded and no sync starts.
        if (!TextUtils.isEmpty(msisdn) && !TextUtils.isEmpty(password)) {
            // Loading the caches and the default sequence are only enqueued here, so the cache
            // reads and the device load finish in whatever order their queues complete them.
            loadStartupData();
            performDefaultSequence(false, false);
        }
    }

    /**
     * Looks the address up in every contact map through findContact. On a hit it uses the stored
     * name and avatar; otherwise the caller's type string becomes the display name. For example,
     * an unknown "x123" with type "Phone" yields a holder named "Phone" for "x123".
     */
    public DisplayContactDataHolder buildDisplayContact(String addressValue, String type) {
        DisplayContactDataHolder contact;
        UserAddress address = findContact(addressValue);
        if (address != null) {
            contact = new DisplayContactDataHolder(address.getName(), addressValue);
            contact.setAvatarUrl(address.getAvatarUrl());
        } else {
            contact = new DisplayContactDataHolder(type, addressValue);
        }
        return contact;
    }

    /**
     * Returns the live backing map, not a copy, so edits made by callers change the service's
     * block list directly.
     */
    public HashMap<String, XmppUser> getBlockedUsers() {
        synchronized (blockedUsers) {
            return blockedUsers;
        }
    }

    /**
     * Replaces the contents in place without a broadcast or a storage write; fetchBlockedUsers
     * sends the broadcast itself after calling this.
     */
    public void setBlockedUsers(HashMap<String, XmppUser> users)
    {
        synchronized (blockedUsers) {
            blockedUsers.clear();
            blockedUsers.putAll(users);
        }
    }

    /**
     * Nothing is blocked when buildXmppUser returns null, for example for an x-prefixed identifier
     * that no map knows.
     */
    public void addBlockedContact(String identifier, String address) {
        XmppUser user = buildXmppUser(identifier, address);
        addBlockedUser(user);
    }

    /**
     * An identifier that is already present keeps its existing entry. The update broadcast and the
     * storage write happen in both cases, while the map lock is still held.
     */
    public void addBlockedUser(XmppUser user) {
        if (user != null) {
            synchronized (blockedUsers) {
                if (!blockedUsers.containsKey(user.getIdentifier())) {
                    blockedUsers.put(user.getIdentifier(), user);
                }

                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_BLACK_LIST_UPDATED));

                // The live map is handed to the write operation under the key "blocked_users", the
                // same key that fetchBlockedUsers reads at startup.
                StorageManager.SerializableWriteOperation op = new StorageManager.SerializableWriteOperation(517, "blocked_users", blockedUsers);
                OperationQueue.enqueueOn(StorageManager.trimCompleted(), op, null, null, null, 0);
            }
        }
    }

    /**
     * Rebuilds the list from the given users keyed by identifier, and the list must be non-null.
     * The broadcast goes out only when avoidCommand is true, but the map is persisted either way.
     */
    public void replaceBlockedUsers(List<XmppUser> users, boolean avoidCommand) {
        synchronized (blockedUsers) {
            blockedUsers.clear();
            for (XmppUser user : users) {
                blockedUsers.put(user.getIdentifier(), user);
            }
            if (avoidCommand) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_BLACK_LIST_UPDATED));
            }

            StorageManager.SerializableWriteOperation op = new StorageManager.SerializableWriteOperation(517, "blocked_users", blockedUsers);
            OperationQueue.enqueueOn(StorageManager.trimCompleted(), op, null, null, null, 0);
        }
    }

    /**
     * A null identifier does nothing. An identifier that is not in the map still causes the
     * broadcast and a rewrite of the stored list.
     */
    public void removeBlockedUser(String identifier) {
        synchronized (blockedUsers) {
            if (identifier != null) {
                if (blockedUsers.containsKey(identifier)) {
                    blockedUsers.remove(identifier);
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_BLACK_LIST_UPDATED));

                StorageManager.SerializableWriteOperation op = new StorageManager.SerializableWriteOperation(517, "blocked_users", blockedUsers);
                OperationQueue.enqueueOn(StorageManager.trimCompleted(), op, null, null, null, 0);
            }
        }
    }

    /**
     * Loads the device address book, then hands it to performContactExportProcedure, passing
     * firstContactsAdd as its performLookup flag. When that procedure declines, it checks the
     * remote version instead, and it registers the provider observer once.
     */
    public void performDefaultSequence(final boolean writeCache, final boolean firstContactsAdd) {

        Logger.info(CLASS_TAG, String.format("performDefaultSequence called, reset=%s, forceExport=%s",
                writeCache, firstContactsAdd));

        final ContactSyncTask.DeviceContactsLoadTask op = new ContactSyncTask.DeviceContactsLoadTask();
        OperationQueue.enqueueOn(ContactSyncTask.trimCompleted(), op, callbackHandler, new Runnable() {
            @Override
            public void run() {

                // A null load result ends the sequence silently: no broadcast goes out, nothing is
                // exported, and the observer is not registered.
                if (op.getResult() != null) {

                    // Sent before the export starts and again after the observer is registered, so
                    // listeners refresh at both points.
                    LocalBroadcastManager.getInstance(ContactsService.this).sendBroadcast(new Intent(ACTION_DEVICE_CONTACTS_UPDATED));

                    List<DeviceContact> deviceContacts = (List<DeviceContact>) op.getResult();

                    // if forceExport is true and no contacts are found on the device, use an empty list
                    if (firstContactsAdd && deviceContacts == null) {
                        deviceContacts = new ArrayList<DeviceContact>();
                    }

                    // if the export procedure worked, do nothing, otherwise check the remote address book version
                    if (!performContactExportProcedure(deviceContacts, writeCache, firstContactsAdd)) {
                        fetchRemoteVersion();
                    }

                    // register the content observer once
                    if (contactsObserver == null) {
                        contactsObserver = new ContactsObserver(observerHandler);
                        // With notifyForDescendants set to true, changes to any URI under
                        // Contacts.CONTENT_URI also set contactsChanged.
                        getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
                    }

                    LocalBroadcastManager.getInstance(ContactsService.this).sendBroadcast(new Intent(ACTION_DEVICE_CONTACTS_UPDATED));
                }
            }
        }, null, 0);
    }

    /**
     * Runs only when the user preference allows it, falling back to the resource default when it
     * was never set. If setupAccount reports that no new account was created, an explicit sync is
     * requested instead.
     */
    private void updateSystemContactsSync() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
        boolean syncContacts = pref.getBoolean("pref_sync_contacts",
                getResources().getBoolean(R.bool.settings_sync_contacts_default));
        if (syncContacts) {
            try {
                boolean created = SyncAccountManager.setupAccount();
                if (!created) {
                    SyncAccountManager.requestSync();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores the block list saved by addBlockedUser, replaceBlockedUsers and removeBlockedUser.
     */
    private void fetchBlockedUsers() {

        final StorageManager.SerializableReadOperation op = new StorageManager.SerializableReadOperation(518, "blocked_users");
        OperationQueue.enqueueOn(StorageManager.trimCompleted(), op, callbackHandler, new Runnable() {
            @Override
            public void run() {

                Serializable object = (Serializable) op.getResult();
                // The instanceof check makes a missing or differently typed stored object leave
                // the current list untouched instead of failing the cast.
                if (object != null && object instanceof HashMap) {
                    HashMap<String, XmppUser> result = (HashMap<String, XmppUser>) object;
                    setBlockedUsers(result);
                    LocalBroadcastManager.getInstance(ContactsService.this).sendBroadcast(new Intent(ACTION_BLACK_LIST_UPDATED));
                }
            }
        }, null, 0);
    }

    /**
     * Sends the pending contacts to the server with an AddContactsTask. On success it runs the
     * address book add for the same list and clears the pending list. On failure it broadcasts
     * ACTION_ADD_DEVICE_CONTACTS_FAILED and keeps the list, so a later start can try again.
     */
    public void performContactAddSequence() {

        Logger.info(CLASS_TAG, "performContactAddSequence called");

        final ContactSyncTask.AddContactsTask op = new ContactSyncTask.AddContactsTask(pendingDeviceContacts);
        OperationQueue.enqueueOn(ContactSyncTask.trimCompleted(), op, callbackHandler, new Runnable() {
            @Override
            public void run() {

                LocalBroadcastManager.getInstance(ContactsService.this).sendBroadcast(new Intent(ACTION_DEVICE_CONTACTS_UPDATED));

                // Reads the field when the callback runs, not the value captured when the task was
                // enqueued.
                addDeviceContacts(pendingDeviceContacts);
                pendingDeviceContacts = null;
            }
        }, new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(ContactsService.this).sendBroadcast(new Intent(ACTION_ADD_DEVICE_CONTACTS_FAILED));
            }
        }, 0);
    }

    /**
     * Chooses how to send the device contacts to the server. It returns false for a null list so
     * the caller falls back to a version check, and true once an operation is enqueued, before
     * that operation's result is known.
     */
    private boolean performContactExportProcedure(List<DeviceContact> deviceContacts, final boolean writeCache, boolean performLookup) {

        Logger.info(CLASS_TAG, "performContactExportProcedure() called");

        if (deviceContacts != null) {

            // compare against the local cache to either upload
            // freshly found contacts, or perform a lookup fetching data for all local contacts
            boolean networkStatus = ConnectionPolicy.isConnected(getApplicationContext());
            boolean cachedData = StorageManager.ContactsReadOperation.exists();
            final int listSize = deviceContacts.size();

            // With performLookup true the add runs directly. Otherwise a direct add needs no
            // contacts file cached yet and a connection. For example, with no cache, online and
            // 120 contacts, the contacts are added; once the cache exists, the lookup task below
            // runs instead.
            if (performLookup) {
                performContactAddOperation(deviceContacts, writeCache, true);
            } else if (!cachedData && networkStatus &&
                    (listSize < 500 || canExportLargeBatch())) {

                if (listSize >= 500 && !canExportLargeBatch()) {
                    return false;
                } else {
                    performContactAddOperation(deviceContacts, writeCache, true);
                }

            } else {

                // Used when a contacts cache already exists or the device is offline. Its JSON
                // result goes through the same update, system-sync and XMPP refresh chain as an
                // add.
                final ContactSyncTask.LookupContactsTask op = new ContactSyncTask.LookupContactsTask(deviceContacts);
                OperationQueue.enqueueOn(ContactSyncTask.trimCompleted(), op, callbackHandler, new Runnable() {
                    @Override
                    public void run() {

                        Logger.debug(CLASS_TAG, "contact lookup success runnable called");

                        JSONObject responseObject = (JSONObject) op.getResult();
                        updateIndoonaContacts(responseObject);
                        updateSystemContactsSync();
                        fetchXmppContacts();
                    }
                }, null, 0);
            }
            return true;
        } else return false;
    }

    /**
     * Runs the address book add only once per account state: when a lookup hash is stored but no
     * add hash yet. For example, an empty add hash and a lookup hash "abc" trigger the add; a
     * stored add hash skips it.
     */
    private void performFirstContactsAdd() {

        // add only when a lookup was already done but no add operation yet
        String lastAddHash = PrefsCache.getString("KEY_CONTACTS_ADDRESSBOOK_OPERATION_ADD_HASH", null);
        String lastLookupHash = PrefsCache.getString("KEY_CONTACTS_ADDRESSBOOK_OPERATION_LOOKUP_HASH", null);
        boolean needsFirstAdd = LinkUtils.isEmpty(lastAddHash) && !LinkUtils.isEmpty(lastLookupHash);

        Logger.info(CLASS_TAG, "performFirstContactsAdd called, skipped=" + !needsFirstAdd);

        if (needsFirstAdd) {

            final ContactSyncTask.DeviceContactsLoadTask op = new ContactSyncTask.DeviceContactsLoadTask();
            OperationQueue.enqueueOn(ContactSyncTask.trimCompleted(), op, callbackHandler, new Runnable() {
                @Override
                public void run() {

                    if (op.getResult() != null) {
                        performContactAddOperation((List<DeviceContact>) op.getResult(), false, true);
                    }
                }
            }, null, 0);
        }
    }

    /**
     * Asks the XMPP layer for self info and, when it returns a user list, replaces the block list
     * with it and broadcasts the change.
     */
    private void fetchXmppContacts() {

        final XmppGeneralManager.SelfInfoOperation op = new XmppGeneralManager.SelfInfoOperation();
        OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), op, callbackHandler, new Runnable() {
            @Override
            public void run() {

                List<XmppUser> result = op.getUsers();
                if (result != null) {
                    replaceBlockedUsers(result, true);
                }
            }
        }, null, 0);
    }

    /**
     * Used after a successful pending add, and always requests the add with writeCache false and
     * performLookup true.
     */
    private void addDeviceContacts(List<DeviceContact> addressBook) {
        performContactAddOperation(addressBook, false, true);
    }

    /**
     * Queues an AddressBookAddTask. On success the returned JSON updates the indoona contacts, the
     * system account sync and the XMPP block list, in that order.
     */
    public void performContactAddOperation(List<DeviceContact> contacts, boolean writeCache, boolean performLookup) {

        Logger.info(CLASS_TAG, "performContactAddOperation() called");

        final ContactSyncTask.AddressBookAddTask op = new ContactSyncTask.AddressBookAddTask(contacts, writeCache, performLookup);
        OperationQueue.enqueueOn(ContactSyncTask.trimCompleted(), op, callbackHandler, new Runnable() {
            @Override
            public void run() {
                Logger.debug(CLASS_TAG, "performContactAddOperation() success runnable called, result: " + op.getResult());

                // update local contacts with the response result
                if (op.getResult() != null) {
                    updateIndoonaContacts((JSONObject) op.getResult());
                    updateSystemContactsSync();
                    fetchXmppContacts();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                Integer error = (Integer) op.getError();
                Logger.info(CLASS_TAG, "performContactAddOperation() failure runnable called, error=" + error);
                // An error code of -1 or a null error is only logged; every other error code
                // notifies listeners with ACTION_ADD_INDOONA_CONTACTS_FAILED.
                if (error != null && error.intValue() != -1) {
                    LocalBroadcastManager.getInstance(ContactsService.this).sendBroadcast(new Intent(ACTION_ADD_INDOONA_CONTACTS_FAILED));
                }
            }
        }, 0);
    }

    private boolean canExportLargeBatch() {
        return true;
    }

    /**
     * Applies a server address book response. It stores the version when it is non-negative. It
     * moves contacts that are no longer listed into the discovered map and drops newly listed ones
     * from it. It then replaces the contact map, recomputes the cross flags and persists the raw
     * entries. A response without a contacts array changes nothing beyond the version.
     */
    private void updateIndoonaContacts(JSONObject jsonObject) {

        Logger.debug(CLASS_TAG, "updateIndoonaContacts() called, resultObject: " + jsonObject);

        int version = ContactParser.getVersion(jsonObject);
        if (version >= 0) {
            // store the new version
            Logger.info(CLASS_TAG, "- storing the address book version: " + version);
            PrefsCache.put(new PrefsCache.PrefEntry("KEY_ADDRESSBOOK_VERSION", version, 0));
        }

        long startTime = System.nanoTime();
        JSONArray entries = ContactParser.getContactsArray(jsonObject);

        if (entries != null) {

            // see who's no longer in contact list
            Map<String, Person> exContacts = getIndoonaContacts();
            Map<String, Person> newContacts = ContactParser.parseContactMap(entries);
            Map<String, Person> discoveredCopy = new HashMap<String, Person>();

            // For example, if the old contacts are {A, B} and the new ones {B, C}, then A is
            // copied into discovered with a fresh timestamp, so its identifier still resolves
            // through findContact.
            for (Map.Entry<String, Person> entry : exContacts.entrySet()) {
                if (newContacts.get(entry.getKey()) == null) {
                    discoveredCopy.put(entry.getKey(), entry.getValue());
                }
            }

            // Person can be assigned to UserAddress, so the map is cast through a wildcard to
            // reuse addDiscoveredContacts. That call is skipped when the copy is empty.
            addDiscoveredContacts((HashMap<String, UserAddress>) (HashMap<?, ?>) discoveredCopy);

            // now do also new contacts
            Map<String, UserAddress> discovered = getDiscoveredContacts();
            for (Map.Entry<String, Person> entry : newContacts.entrySet()) {
                // Continuing the example, if C was a discovered contact, it is removed from the
                // discovered map and its timestamp, because it is now a regular contact.
                if (discovered.get(entry.getKey()) != null) {

                    UserAddress contactModel = entry.getValue();
                    removeDiscoveredContact(contactModel);
                    Logger.info("REMOVE DISCOVERED", contactModel.toString());
                }
            }
            // Persists the result even when nothing was added or removed above.
            saveDiscoveredContacts();

            // invoke the method to update the contact list
            setIndoonaContacts(new ArrayList<Person>(newContacts.values()));
            // Must follow setIndoonaContacts, because it rebuilds the MSISDN map and device-entry
            // flags from the new contact map.
            computeCrossContactFlags();

            long endTime = System.nanoTime();

            Logger.info(CLASS_TAG, "indoona contacts updated, total: " + entries.length() + " entries");
            Logger.info(CLASS_TAG, "indoona contacts updated in " + ((endTime - startTime) / 1000) + " us");

            LocalBroadcastManager.getInstance(ContactsService.this).sendBroadcast(new Intent(ACTION_INDOONA_CONTACTS_UPDATED));
            LocalBroadcastManager.getInstance(ContactsService.this).sendBroadcast(new Intent(ACTION_DEVICE_CONTACTS_UPDATED));

            // store the indoona entries into file
            String jsonString = entries.toString();
            StorageManager.ContactsWriteOperation op = new StorageManager.ContactsWriteOperation(jsonString);
            OperationQueue.enqueueOn(StorageManager.trimCompleted(), op, callbackHandler, null, null, 0);
        }
    }

    /**
     * Applies a third-party directory response in the same way as updateIndoonaContacts: version,
     * discovered bookkeeping, map replacement and file write. In addition it pushes the parsed app
     * settings to ThirdPartyAppsManager. It does not recompute the cross-contact flags.
     */
    public void updateThirdPartyContacts(JSONObject jsonObject) {

        int version = AppDirectoryParser.getVersion(jsonObject);
        if (version >= 0) {
            // store the new version
            PrefsCache.put(new PrefsCache.PrefEntry("KEY_THIRD_PARTY_ADDRESSBOOK_VERSION", version, 0));
        }

        long startTime = System.nanoTime();
        JSONArray entries = AppDirectoryParser.getAddressBookArray(jsonObject);
        if (entries != null) {

            // see who's no longer in contact list
            Map<String, ContactProfile> exContacts = getThirdPartyContacts();
            Map<String, ContactProfile> newContacts = AppDirectoryParser.parseAddressBookEntries(entries);
            Map<String, ContactProfile> discoveredCopy = new HashMap<String, ContactProfile>();

            // Third-party contacts that no longer appear in the new list are kept as discovered
            // contacts, just as updateIndoonaContacts does for indoona contacts.
            for (Map.Entry<String, ContactProfile> entry : exContacts.entrySet()) {
                if (newContacts.get(entry.getKey()) == null) {
                    discoveredCopy.put(entry.getKey(), entry.getValue());
                }
            }

            addDiscoveredContacts((HashMap<String, UserAddress>) (HashMap<?, ?>) discoveredCopy);

            // now do also new contacts
            Map<String, UserAddress> discovered = getDiscoveredContacts();
            for (Map.Entry<String, ContactProfile> entry : newContacts.entrySet()) {
                if (discovered.get(entry.getKey()) != null) {

                    UserAddress contactModel = entry.getValue();
                    removeDiscoveredContact(contactModel);
                    Logger.info("REMOVE DISCOVERED", contactModel.toString());
                }
            }
            saveDiscoveredContacts();

            // invoke the method to update the contact list
            setThirdPartyContacts(newContacts);

            // update third party app settings
            ThirdPartyAppsManager.getInstance().setThirdPartyAppsSettings(
                    AppDirectoryParser.parseApps(entries));

            long endTime = System.nanoTime();

            Logger.debug(CLASS_TAG, "third party contacts updated, total: " + entries.length() + " entries");
            Logger.debug(CLASS_TAG, "third party contacts updated in " + ((endTime - startTime) / 1000) + " us");

            LocalBroadcastManager.getInstance(ContactsService.this).sendBroadcast(new Intent(ACTION_THIRD_PARTY_CONTACTS_UPDATED));

            // store the third party entries into file
            String jsonString = entries.toString();
            StorageManager.ThirdPartyContactsWriteOperation op = new StorageManager.ThirdPartyContactsWriteOperation(jsonString);
            OperationQueue.enqueueOn(StorageManager.trimCompleted(), op, callbackHandler, null, null, 0);
        }
    }

    /**
     * Reads the account data, allowing a cached copy, and passes it to checkAddressBookVersion on
     * the callback handler.
     */
    private void fetchRemoteVersion()
    {
        final RemoteVersionRequest op = new RemoteVersionRequest(true);
        OperationQueue.enqueueOn(AccountApi.getInstance(), op, callbackHandler, new Runnable() {
            @Override
            public void run() {
                JSONObject result = (JSONObject) op.getResult();
                checkAddressBookVersion(result);
            }
        }, null, 0);
    }

    /**
     * Compares the remote address book version with the stored one. For example, remote 0 restarts
     * the default sequence with firstContactsAdd true, so the device list is added at once. Remote
     * 7 against local 5 fetches the contacts again. Remote 5 against local 5, or any negative
     * remote value, does nothing.
     */
    public void checkAddressBookVersion(JSONObject jsonObject) {

        int remoteVersion = AccountApi.parseAddressbookVersion(jsonObject);
        Logger.info("contacts", "Remote address book version: " + remoteVersion);

        if(remoteVersion == 0)
            performDefaultSequence(false, true);
        else if (remoteVersion > 0) {

            // Defaults to 0 when no version was ever stored; updateIndoonaContacts writes this
            // key.
            int localVersion = PrefsCache.getInt("KEY_ADDRESSBOOK_VERSION", 0);
            Logger.info("contacts", "Local address book version: " + localVersion);

            if (remoteVersion != localVersion) {
                fetchIndoonaContacts();
            }
        }
    }

    /**
     * Unlike the indoona check, any mismatch refetches here, including a negative remote value.
     * For example, remote -1 against the default local 0 still calls fetchThirdPartyContacts.
     */
    public void checkThirdPartyVersion(JSONObject jsonObject) {

        int remoteVersion = AccountApi.parseTpAddressbookVersion(jsonObject);
        Logger.info("contacts", "Remote third party address book version: " + remoteVersion);

        int localVersion = PrefsCache.getInt("KEY_THIRD_PARTY_ADDRESSBOOK_VERSION", 0);
        Logger.info("contacts", "Local third party address book version: " + localVersion);

        if (remoteVersion != localVersion) {
            fetchThirdPartyContacts();
        }
    }

    /**
     * Downloads the full indoona address book. A non-null response goes through the same update,
     * system-sync and XMPP refresh chain as an add.
     */
    public void fetchIndoonaContacts() {

        Logger.info(CLASS_TAG, "performContactGetOperation() called");

        final ContactSyncTask.FetchContactsTask op = new ContactSyncTask.FetchContactsTask();
        OperationQueue.enqueueOn(ContactSyncTask.trimCompleted(), op, callbackHandler, new Runnable() {
            @Override
            public void run() {
                JSONObject obj = (JSONObject) op.getResult();
                if (obj != null) {
                    updateIndoonaContacts(obj);
                    updateSystemContactsSync();
                    fetchXmppContacts();
                }
            }
        }, null, 0);
    }

    public void fetchThirdPartyContacts() {

        // Sends the default locale's language code, such as "en", with the directory request.
        String language = Locale.getDefault().getLanguage();
        final ThirdPartyOperation.ContactListRequest op = new ThirdPartyOperation.ContactListRequest(language);
        OperationQueue.enqueueOn(ThirdPartyOperation.trimCompleted(), op, callbackHandler, new Runnable() {
            @Override
            public void run() {
                JSONObject result = (JSONObject) op.getResult();
                if (result != null) {
                    updateThirdPartyContacts(result);
                }
            }
        }, null, 0);
    }

    /**
     * Runs a DeleteContactsTask with the given contacts. A non-null response updates the contact
     * state in the same way as a fetch.
     */
    public void uploadIndoonaContacts(List<Person> contacts) {

        final ContactSyncTask.DeleteContactsTask op = new ContactSyncTask.DeleteContactsTask(contacts);
        OperationQueue.enqueueOn(ContactSyncTask.trimCompleted(), op, callbackHandler, new Runnable() {
            @Override
            public void run() {

                JSONObject obj = (JSONObject) op.getResult();
                if (obj != null) {
                    updateIndoonaContacts(obj);
                    updateSystemContactsSync();
                    fetchXmppContacts();
                }
            }
        }, null, 0);
    }

    /**
     * Clears the static instance and unregisters the observer. Operations still queued may
     * complete afterwards and post to callbackHandler.
     */
    @Override
    public void onDestroy() {
        instance = null;
        if (contactsObserver != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver(contactsObserver);
        }

        Logger.info(CLASS_TAG, "destroying instance!");
        super.onDestroy();
    }

    /**
     * Enqueues five independent reads. Each applies its own result and broadcast when it finishes,
     * so listeners may see partial state in between.
     */
    private void loadStartupData() {
        loadIndoonaContactsCache();
        loadThirdPartyData();
        loadDiscoveredContacts();
        loadSystemContacts();
        fetchBlockedUsers();
    }

    /**
     * Fills the indoona map from the stored entries file and then recomputes the cross flags,
     * which also sends both contact-update broadcasts.
     */
    private void loadIndoonaContactsCache() {

        final StorageManager.ContactsReadOperation op = new StorageManager.ContactsReadOperation();
        OperationQueue.enqueueOn(StorageManager.trimCompleted(), op, callbackHandler, new Runnable() {
            @Override
            public void run() {
                setIndoonaContacts((List<Person>) op.getResult());
                computeCrossContactFlags();
            }
        }, null, 0);
    }

    /**
     * The stored data carries both the contact map and the app settings entries, and they are
     * applied together before the broadcast.
     */
    private void loadThirdPartyData() {

        final StorageManager.ThirdPartyContactsReadOperation op = new StorageManager.ThirdPartyContactsReadOperation();
        OperationQueue.enqueueOn(StorageManager.trimCompleted(), op, callbackHandler, new Runnable() {
            @Override
            public void run() {

                if (op.getResult() != null) {
                    setThirdPartyContacts(
                            ((StorageManager.ThirdPartyContactsReadOperation.ThirdPartyContactsData) op.getResult()).contacts);
                    ThirdPartyAppsManager.getInstance().setThirdPartyAppsSettings(
                            ((StorageManager.ThirdPartyContactsReadOperation.ThirdPartyContactsData) op.getResult()).entries);

                    LocalBroadcastManager.getInstance(ContactsService.this).sendBroadcast(new Intent(ACTION_THIRD_PARTY_CONTACTS_UPDATED));
                }
            }
        }, null, 0);
    }

    /**
     * Reads under the key "system_contacts", which addSystemContacts writes. Only a HashMap result
     * replaces the in-memory map.
     */
    private void loadSystemContacts() {

        final StorageManager.SerializableReadOperation op = new StorageManager.SerializableReadOperation(519, "system_contacts");
        OperationQueue.enqueueOn(StorageManager.trimCompleted(), op, callbackHandler, new Runnable() {
            @Override
            public void run() {

                Serializable object = (Serializable) op.getResult();
                if (object != null && object instanceof HashMap) {
                    Map<String, TitledItem> result = (Map<String, TitledItem>) object;
                    setSystemContacts(result);
                    LocalBroadcastManager.getInstance(ContactsService.this).sendBroadcast(new Intent(ACTION_SYSTEM_CONTACTS_UPDATED));
                }
            }
        }, null, 0);
    }

    /**
     * Discovered contacts and their timestamps are stored under separate keys and read by two
     * separate operations, each followed by its own broadcast.
     */
    private void loadDiscoveredContacts() {

        final StorageManager.SerializableReadOperation op = new StorageManager.SerializableReadOperation(509, "discovered_contacts");
        OperationQueue.enqueueOn(StorageManager.trimCompleted(), op, callbackHandler, new Runnable() {
            @Override
            public void run() {

                Serializable object = (Serializable) op.getResult();
                if (object != null && object instanceof HashMap) {
                    Map<String, UserAddress> result = (Map<String, UserAddress>) object;
                    setDiscoveredContacts(result);
                    LocalBroadcastManager.getInstance(ContactsService.this).sendBroadcast(new Intent(ACTION_DISCOVERED_CONTACTS_UPDATED));
                }
            }
        }, null, 0);

        // Until this read finishes, lookupDiscovered without skipExpiry returns null even for
        // contacts already loaded, because it needs a timestamp.
        final StorageManager.SerializableReadOperation discoveredTimeOp = new StorageManager.SerializableReadOperation(511, "discovered_time_contacts");
        OperationQueue.enqueueOn(StorageManager.trimCompleted(), discoveredTimeOp, callbackHandler, new Runnable() {
            @Override
            public void run() {

                Serializable object = (Serializable) discoveredTimeOp.getResult();
                if (object != null && object instanceof HashMap) {
                    Map<String, Long> result = (Map<String, Long>) object;
                    setDiscoveredTimes(result);
                    LocalBroadcastManager.getInstance(ContactsService.this).sendBroadcast(new Intent(ACTION_DISCOVERED_CONTACTS_UPDATED));
                }
            }
        }, null, 0);
    }

    /**
     * Starts a custom sequence that depends on whether the service was unbound since the last
     * start. fromBackground is true exactly once after each onUnbind, because the flag is tested
     * and cleared under the service monitor.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        boolean fromBackground = false;
        synchronized (ContactsService.this) {
            if (unbound) {
                unbound = false;
                fromBackground = true;
            }
        }

        // wait for the queue manager service to be ready
        if (QueueManagementService.isServiceReady()) {
            Logger.info(CLASS_TAG, "queue manager is ready, starting custom sequence");
            runCustomSequence(fromBackground);
        } else {
            Logger.info(CLASS_TAG, "queue manager is not ready, waiting for it...");

            // A final copy is required because the anonymous receiver captures the value.
            final boolean finalFromBackground = fromBackground;
            BroadcastReceiver readyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.info(CLASS_TAG, "queue manager is now ready, starting custom sequence");
                    LocalBroadcastManager.getInstance(ContactsService.this).unregisterReceiver(this);
                    runCustomSequence(finalFromBackground);
                }
            };

            LocalBroadcastManager.getInstance(this).registerReceiver(readyReceiver, new IntentFilter(QueueManagementService.ACTION_SERVICE_READY));
        }

        // Returns Service's default start mode unchanged; the value is only logged.
        int returnValue = super.onStartCommand(intent, flags, startId);

        Logger.info(CLASS_TAG, "onStartCommand(), return value=" + returnValue);

        return returnValue;
    }

    /**
     * Picks one action in priority order. A changed address book with pending contacts runs the
     * add sequence. A changed address book after an unbind runs the default sequence. Every other
     * case tries performFirstContactsAdd. For example, with contactsChanged true, no pending list
     * and fromBackground false, the third branch runs and contactsChanged stays true.
     */
    private void runCustomSequence(boolean fromBackground) {

        if (contactsChanged && pendingDeviceContacts != null) {
            Logger.info(CLASS_TAG, "onStartCommandCustomSequence called, calling add sequence. fromBackground=" + fromBackground);

            contactsChanged = false;
            performContactAddSequence();
        } else if (contactsChanged && fromBackground) {

            Logger.info(CLASS_TAG, "onStartCommandCustomSequence called, calling default sequence. fromBackground=" + fromBackground);

            contactsChanged = false;
            performDefaultSequence(false, false);
        } else {
            Logger.info(CLASS_TAG, "onStartCommandCustomSequence called, calling first contacts add. fromBackground=" + fromBackground);

            performFirstContactsAdd();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returning true makes the system call onRebind for later binds, and the unbound flag marks
     * the next onStartCommand as coming from the background.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        synchronized (ContactsService.this) {
            unbound = true;
        }
        return true;
    }

    /**
     * Lets bound clients in the same process get the service object directly.
     */
    public class LocalBinder extends Binder {
        public ContactsService getService() {
            return ContactsService.this;
        }
    }

    /**
     * Returns the live map; the lock covers only the return itself, and callers see later
     * replacements made by setIndoonaContacts.
     */
    public HashMap<String, Person> getIndoonaContacts() {
        synchronized (indoonaContacts) {
            return indoonaContacts;
        }
    }

    /**
     * Clears and refills the map in one locked block, so readers never see a half-filled map. For
     * duplicate identifiers the later person in the list wins. The list must be non-null because
     * its size is logged first.
     */
    private void setIndoonaContacts(List<Person> indoonaList) {

        Logger.info(CLASS_TAG, "setIndoonaContacts(list) called, count=" + indoonaList.size());
        synchronized (indoonaContacts) {
            indoonaContacts.clear();
            for (Person indoonaContact : indoonaList) {
                indoonaContacts.put(indoonaContact.getIdentifier(), indoonaContact);
            }
        }
    }

    public Map<String, ContactProfile> getThirdPartyContacts() {
        synchronized (thirdPartyContacts) {
            return thirdPartyContacts;
        }
    }

    /**
     * Matches contacts whose profile e-mail equals type exactly through compareTo, so type must
     * not be null. The result is a new list and can be changed freely.
     */
    public List<ContactProfile> getThirdPartyContactsByType(String type) {

        List<ContactProfile> list = new ArrayList<ContactProfile>();
        synchronized (thirdPartyContacts) {
            for (Map.Entry<String, ContactProfile> entry : thirdPartyContacts.entrySet()) {
                ContactProfile contactProfile = entry.getValue();
                if (contactProfile.getProfileEmail().compareTo(type) == 0) {
                    list.add(contactProfile);
                }
            }
        }

        return list;
    }

    /**
     * Replaces the contents in place, without a broadcast or a storage write.
     */
    public void setSystemContacts(Map<String, TitledItem> contactProfiles) {
        synchronized (systemContacts) {
            systemContacts.clear();
            systemContacts.putAll(contactProfiles);
        }
    }


    public void setThirdPartyContacts(Map<String, ContactProfile> thirdPartyContacts) {
        synchronized (this.thirdPartyContacts) {
            this.thirdPartyContacts.clear();
            this.thirdPartyContacts.putAll(thirdPartyContacts);
        }
    }

    public Person getIndoonaContactById(String userId) {
        synchronized (indoonaContacts) {
            return indoonaContacts.get(userId);
        }
    }

    /**
     * Scans every person and returns the first whose getFirstName() equals the argument. Order
     * follows HashMap iteration, and the result is null when nothing matches.
     */
    public Person getIndoonaContactByMsisdn(String msisdn) {
        synchronized (indoonaContacts) {
            for (Person curPerson : indoonaContacts.values()) {
                if (curPerson.getFirstName().equals(msisdn)) {
                    return curPerson;
                }
            }
            return null;
        }
    }

    /**
     * Resolves the indoona contact by identifier and then returns the first device contact whose
     * name equals its name. The result is null when either step finds nothing.
     */
    public DeviceContact findDeviceContact(String identifier, String fromContactKey) {
        Person indoonaContact = getIndoonaContactById(identifier);
        if (indoonaContact != null) {
            synchronized (deviceContacts) {
                for (DeviceContact contact : deviceContacts) {
                    if (contact.getName().equals(indoonaContact.getName())) {
                        return contact;
                    }
                }
                return null;
            }
        } else return null;
    }

    /**
     * Depends on computeCrossContactFlags having built the MSISDN map; before that it returns
     * null.
     */
    public Person getIndoonaContactFromMap(String msisdn) {
        synchronized (indoonaContactsByMsisdn) {
            return indoonaContactsByMsisdn.get(msisdn);
        }
    }

    /**
     * Returns a discovered contact and, unless skipExpiry is set, checks its age. Entries older
     * than one day are still returned, but a refresh is started. For example, an entry stored at
     * 1,000,000 ms expires at 87,400,000 ms, so a lookup at 90,000,000 ms fetches it again and
     * still returns the old value.
     */
    public UserAddress lookupDiscovered(String identifier, boolean skipExpiry) {

        synchronized (discoveredContacts) {

            if (skipExpiry) {
                return discoveredContacts.get(identifier);
            } else {

                // Takes discoveredContacts first and discoveredTimes second. addDiscoveredContacts
                // and removeDiscoveredContact lock them one after the other, never nested the
                // other way.
                synchronized (discoveredTimes) {

                    Long storedTime = discoveredTimes.get(identifier);

                    // expired entries are still returned, but a refresh is triggered for them
                    if (storedTime != null) {

                        // 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day.
                        long EXPIRY_TIME = 1000 * 60 * 60 * 24; // 1 day
                        long expiryTime = storedTime + EXPIRY_TIME;
                        if (expiryTime > System.currentTimeMillis()) {
                            return discoveredContacts.get(identifier);
                        } else {
                            // trigger the refresh
                            if (XmppGeneralManager.trimCompleted() != null) {
                                XmppGeneralManager.trimCompleted().fetchEntry(identifier, null, null);
                            }
                            return discoveredContacts.get(identifier);
                        }
                    } else return null;
                }
            }
        }
    }

    public TitledItem getSystemContact(String identifier) {
        synchronized (systemContacts) {
            return systemContacts.get(identifier);
        }
    }

    /**
     * Applies the one-day expiry check; findContact uses this as its last fallback.
     */
    public UserAddress getDiscoveredContact(String identifier) {
        return lookupDiscovered(identifier, false);
    }

    public Map<String, UserAddress> getDiscoveredContacts() {
        synchronized (discoveredContacts) {
            return discoveredContacts;
        }
    }

    public void setDiscoveredContacts(Map<String, UserAddress> discoveredContacts) {
        synchronized (this.discoveredContacts) {
            this.discoveredContacts.clear();
            this.discoveredContacts.putAll(discoveredContacts);
        }
    }

    /**
     * The parameter holds discovery timestamps keyed by identifier, not contacts.
     */
    public void setDiscoveredTimes(Map<String, Long> discoveredContacts) {
        synchronized (this.discoveredTimes) {
            this.discoveredTimes.clear();
            this.discoveredTimes.putAll(discoveredContacts);
        }
    }

    /**
     * Removes the contact and its timestamp and broadcasts, but does not persist. Callers in this
     * class call saveDiscoveredContacts afterwards. Nothing happens when the discovered map is
     * empty.
     */
    public void removeDiscoveredContact(UserAddress contact ) {
        if (contact != null && discoveredContacts != null && !discoveredContacts.isEmpty()) {
            synchronized (discoveredContacts) {
                discoveredContacts.remove(contact.getIdentifier());
            }
            synchronized (discoveredTimes) {
                discoveredTimes.remove(contact.getIdentifier());
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_DISCOVERED_CONTACTS_UPDATED));
        }
    }

    /**
     * Keys each user by its display id, and stamps and persists the whole batch through
     * addDiscoveredContacts.
     */
    public void cacheDiscoveredUsers(List<XmppUser> users) {
        if (users != null) {
            HashMap<String, UserAddress> discovered = new HashMap<String, UserAddress>();
            for (XmppUser currentUser : users) {
                discovered.put(currentUser.getDisplayId(), UserAddress.fromUser(currentUser));
            }
            addDiscoveredContacts(discovered);
        }
    }

    /**
     * Stamps every given entry with the current time, overwriting existing entries and their
     * times, then broadcasts and persists both maps. A null or empty map does nothing.
     */
    public void addDiscoveredContacts(HashMap<String, UserAddress> contacts) {
        if (contacts != null && !contacts.isEmpty()) {

            HashMap<String, Long> discoveredTimes = new HashMap<String, Long>();
            for (Map.Entry<String, UserAddress> curEntry : contacts.entrySet()) {
                discoveredTimes.put(curEntry.getKey(), System.currentTimeMillis());
            }

            synchronized (this.discoveredContacts) {
                this.discoveredContacts.putAll(contacts);
            }

            synchronized (this.discoveredTimes) {
                this.discoveredTimes.putAll(discoveredTimes);
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_DISCOVERED_CONTACTS_UPDATED));
            saveDiscoveredContacts();
        }
    }

    /**
     * Writes the live discovered map and its timestamp map under separate keys, which
     * loadDiscoveredContacts reads back.
     */
    private void saveDiscoveredContacts() {
        StorageManager.SerializableWriteOperation op = new StorageManager.SerializableWriteOperation(510, "discovered_contacts", discoveredContacts);
        OperationQueue.enqueueOn(StorageManager.trimCompleted(), op, null, null, null, 0);

        // save the discovery expiry map as well
        StorageManager.SerializableWriteOperation op2 = new StorageManager.SerializableWriteOperation(512, "discovered_time_contacts", discoveredTimes);
        OperationQueue.enqueueOn(StorageManager.trimCompleted(), op2, null, null, null, 0);
    }

    /**
     * Merges the given entries over existing ones, broadcasts, then persists the whole map under
     * the key "system_contacts".
     */
    public void addSystemContacts(HashMap<String, TitledItem> contacts) {
        if (contacts != null && !contacts.isEmpty()) {

            synchronized (this.systemContacts) {
                this.systemContacts.putAll(contacts);

            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SYSTEM_CONTACTS_UPDATED));

            StorageManager.SerializableWriteOperation op = new StorageManager.SerializableWriteOperation(520, "system_contacts", systemContacts);
            OperationQueue.enqueueOn(StorageManager.trimCompleted(), op, callbackHandler, null, null, 0);
        }
    }

    /**
     * Searches the maps in a fixed precedence: indoona, third-party, system, then discovered with
     * expiry. For example, an identifier present both as an indoona contact and as a discovered
     * entry resolves to the indoona Person.
     */
    public UserAddress findContact(String identifier) {
        UserAddress address;

        synchronized (indoonaContacts) {
            address = indoonaContacts.get(identifier);
        }
        if (address == null) {
            synchronized (thirdPartyContacts) {
                address = thirdPartyContacts.get(identifier);
            }
            if (address == null) {
                synchronized (systemContacts) {
                    address = systemContacts.get(identifier);
                }
                if (address == null) {
                    address = getDiscoveredContact(identifier);
                }
            }
        }

        return address;
    }

    /**
     * Builds an XmppUser from the best known contact. A Person gets an "e164:" address from its
     * first name, and a ContactProfile gets an "ext:" address from its profile e-mail. Other
     * address types, and unknown x-prefixed identifiers, return null.
     */
    public XmppUser buildXmppUser(String identifier, String type) {
        UserAddress address = findContact(identifier);
        if (address != null) {
            if (address instanceof Person) {

                Person person = (Person) address;
                String e164 = "e164:" + person.getFirstName();
                return new XmppUser(person.getIdentifier(), person.getName(), e164);

            } else if (address instanceof ContactProfile) {

                ContactProfile contactProfile = (ContactProfile) address;
                String ext = "ext:" + contactProfile.getProfileEmail();
                return new XmppUser(contactProfile.getIdentifier(), contactProfile.getName(), ext);
            } else {
                return null;
            }
        } else if (XmppUtils.isXPrefixed(identifier)) {
            return null;
        } else {
            // For an unknown identifier the type string is used both as name and as the e164
            // number. For example, type "393331234567" yields the address "e164:393331234567".
            // Without a type, the name is the unknown-user string and the address is empty.
            if (!LinkUtils.isEmpty(type)) {
                String e164 = "e164:" + type;
                return new XmppUser(identifier, type, e164);
            } else {
                return new XmppUser(identifier,
                        Indoona.getAppContext().getResources().getString(R.string.group_info_unknoun_user),
                        "");
            }
        }
    }

    /**
     * Converts only Person and ContactProfile, using the same address prefixes as buildXmppUser.
     * Any other input, including null, gives null.
     */
    public XmppUser toXmppUser(UserAddress address) {
        if (address != null) {
            if (address instanceof Person) {

                Person person = (Person) address;
                String e164 = "e164:" + person.getFirstName();
                return new XmppUser(person.getIdentifier(), person.getName(), e164);

            } else if (address instanceof ContactProfile) {

                ContactProfile contactProfile = (ContactProfile) address;
                String ext = "ext:" + contactProfile.getProfileEmail();
                return new XmppUser(contactProfile.getIdentifier(), contactProfile.getName(), ext);

            }
        }
        return null;
    }

    /**
     * Rebuilds the MSISDN lookup from every person's tags. It then marks each device entry whose
     * address matches as default and makes the matched person visible. Finally it hides persons
     * with no device match and broadcasts. The lookup map is built outside the deviceContacts lock
     * so the two locks are never held together.
     */
    public void computeCrossContactFlags() {

        Logger.info(CLASS_TAG, "Computing cross contacts map flags...");
        Map<String, Person> temporaryMap = new HashMap<String, Person>();
        synchronized (indoonaContacts) {

            Collection<Person> indoonaContacts = this.indoonaContacts.values();

            // create map for lookups (by msisdn)
            for (Person curPerson : indoonaContacts) {
                // Every tag becomes a key. If two persons share a tag, the one iterated later
                // wins.
                for (String msisdn : curPerson.getTags()) {
                    temporaryMap.put(msisdn, curPerson);
                }
            }
        }

        Logger.debug(CLASS_TAG, "- temporary map by msisdn created, items: " + temporaryMap.size());
        synchronized (indoonaContactsByMsisdn) {
            this.indoonaContactsByMsisdn.clear();
            this.indoonaContactsByMsisdn.putAll(temporaryMap);
        }

        long startTime = System.nanoTime();

        // check which contacts have indoona entries and flag those
        List<Person> selected = new ArrayList<Person>();
        synchronized (deviceContacts) {

            for (DeviceContact deviceContact : deviceContacts) {

                List<DeviceContact.DeviceContactEntry> entries = deviceContact.getEntries();
                for (DeviceContact.DeviceContactEntry entry : entries) {

                    // check if the address is present in the indoona map
                    String address = entry.getAddress();
                    // For example, a device entry "+3933312" matches when some person carries that
                    // tag; the entry becomes default and that person visible. An entry with no
                    // matching tag is reset to non-default.
                    Person contactModel = temporaryMap.get(address);

                    if (contactModel != null) {
                        entry.setDefault(true);
                        selected.add(contactModel);

                        contactModel.setVisible(true);

                        Logger.debug(CLASS_TAG, "- " + address + " is proudly an indoona contact");
                    } else {
                        entry.setDefault(false);
                        Logger.debug(CLASS_TAG, "- no match found for phone numeber " + address);
                    }
                }
            }
        }

        synchronized (indoonaContacts) {
            // set contacts not present in the device as "not visible"
            Collection<Person> indoonaContacts = this.indoonaContacts.values();
            for (Person contactModel : indoonaContacts) {
                // Hiding happens only when at least one device entry matched. With no device
                // contacts, or no matches, every person keeps its current visibility.
                if (!selected.isEmpty() && !selected.contains(contactModel)) {
                    contactModel.setVisible(false);
                }
            }
        }

        long endTime = System.nanoTime();

        Logger.debug(CLASS_TAG, "- elapsed time (nano seconds): " + (endTime - startTime));

        // notify that contact list has been updated
        LocalBroadcastManager.getInstance(ContactsService.this).sendBroadcast(new Intent(ACTION_INDOONA_CONTACTS_UPDATED));
        LocalBroadcastManager.getInstance(ContactsService.this).sendBroadcast(new Intent(ACTION_DEVICE_CONTACTS_UPDATED));
    }

    public List<DeviceContact> getDeviceContacts() {
        synchronized (deviceContacts) {
            return deviceContacts;
        }
    }

    /**
     * Copies the list under its lock, so the caller can iterate without later changes to the
     * service's list showing up in it.
     */
    public List<DeviceContact> getDeviceContactsCopy() {
        synchronized (deviceContacts) {
            return new ArrayList<DeviceContact>(deviceContacts);
        }
    }

    public boolean hasDeviceContacts() {
        synchronized (deviceContacts) {
            return !deviceContacts.isEmpty();
        }
    }

    /**
     * A null argument simply empties the list. The cross flags are not recomputed here, so
     * computeCrossContactFlags must run afterwards for the new list to be matched.
     */
    public void setDeviceContacts(List<DeviceContact> deviceContacts) {
        synchronized (this.deviceContacts) {
            this.deviceContacts.clear();
            if (deviceContacts != null) {
                this.deviceContacts.addAll(deviceContacts);
            }
        }
        Logger.info(CLASS_TAG, "Device contacts set, count: " + this.deviceContacts.size());
    }

    /**
     * Stored without locking; runCustomSequence reads it on the next start, and
     * performContactAddSequence clears it after a successful add.
     */
    public void setPendingDeviceContacts(List<DeviceContact> pendingDeviceContacts) {
        this.pendingDeviceContacts = pendingDeviceContacts;
    }

}
