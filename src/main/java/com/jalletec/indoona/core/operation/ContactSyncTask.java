/*
 * Serves contact operations taken from an operation queue. perform dispatches on each operation's
 * runtime type: some types are sent as HTTP requests through the inherited ApiAuthManager path,
 * and others update the ContactsService singleton in memory. Address book uploads and lookups are
 * split into bunches of 500 device contacts, and each bunch goes out as its own request. A hash of
 * the whole contact list is stored in PrefsCache only after every bunch succeeds. openConnection
 * maps request type codes 601 to 604 to a server path and HTTP method, and one shared instance is
 * created by getOrCreate and dropped by stop.
 */
package com.jalletec.indoona.core.operation;

import android.os.Handler;

import com.jalletec.indoona.app.helpers.DateUtils;
import com.jalletec.indoona.core.analytics.Profiler;
import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.model.XmppUser;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.ContactsUtils;
import com.jalletec.indoona.core.util.CurrencyUtils;
import com.jalletec.indoona.core.util.HttpUtil;
import com.jalletec.indoona.core.util.Logger;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Runs address book requests against the server and updates the local contact caches.
 */
public class ContactSyncTask extends ApiAuthManager {

    /**
     * Shared instance; it is null until getOrCreate runs and again after stop.
     */
    private static ContactSyncTask instance;

    protected ContactSyncTask() {
        super(1);
    }

    /**
     * Returns the shared instance without creating it, so callers get null when none is running.
     */
    public static ContactSyncTask trimCompleted() {
        return instance;
    }

    /**
     * Creates the shared instance on the first call and returns that same one afterwards, until
     * stop clears it.
     */
    public static ContactSyncTask getOrCreate() {
        if(instance == null) {
            instance = new ContactSyncTask();
        }

        return instance;
    }

    /**
     * Shuts down the current instance with the given handler and clears the field, so the next
     * getOrCreate builds a fresh one; does nothing when there is no instance.
     */
    public static void stop(Handler parentHandler) {
        if(instance != null) {
            instance.shutdown(parentHandler);
            instance = null;
        }
    }

    @Override
    protected String getLogTag() {
        return ContactSyncTask.class.getCanonicalName();
    }

    /**
     * Handles one queued operation by its runtime type and returns whether it succeeded; a type
     * that matches no branch returns false with no error set. The chain takes the first instanceof
     * that matches, so bunch tasks are caught here before the generic ApiRequest branch. Branches
     * that only touch ContactsService call setError(null) when the service singleton is absent,
     * while the bunch path uses setError(-1) for each of its skips.
     */
    @Override
    protected boolean perform(com.jalletec.indoona.core.operation.OperationQueue.Operation<?, ?> operation) {
        boolean result = false;

        if(operation instanceof AddressBookBunchTask) {
            final AddressBookBunchTask bunchOp = (AddressBookBunchTask) operation;
            final String operationType = operation.getClass().getCanonicalName();
            ContactsService contactsService = ContactsService.getInstance();

            if (contactsService != null) {
                // The hashes are computed over the service's full device list, not the task's own
                // contacts, so the skip decision reflects the whole address book.
                List<DeviceContact> deviceContacts = contactsService.getDeviceContacts();
                if (bunchOp.sendBunch(deviceContacts)) {
                    // Proceeds when isHashUnchanged returns true; for AddressBookAddTask that
                    // happens when ContactsUtils.namesDiffer returns true for the new and stored
                    // hash, or when reset was requested.
                    if (bunchOp.isHashUnchanged()) {
                        //execute operation
                        Logger.log(getLogTag(), operationType + " executing, process bunches");
                        result = true;
                        // Sends bunches in order until one request fails or nextBunch returns -1
                        // after the last index. Example: 1,201 contacts give three bunches,
                        // indexes 0, 1 and 2, and the fourth nextBunch call returns -1 and ends
                        // the loop. With an empty contact list the first call returns -1, so
                        // result stays true and the hash is still stored.
                        while (result) {
                            final int bunchCount = bunchOp.nextBunch();
                            if (bunchCount != -1) {
                                Logger.log(getLogTag(), "- next bunch computed, index: " + bunchCount);
                                Logger.d(getLogTag(), "- next bunch computed, params: " + bunchOp.getParams());
                                result = super.perform(bunchOp);
                                Logger.log(getLogTag(), "- bunch sent to the server, success:" + result);
                            } else {
                                Logger.log(getLogTag(), "- next bunch computed, index: INVALID");
                                break;
                            }
                        }

                        // The hash is stored only when every bunch succeeded, so a failed upload
                        // leaves the previously stored hash in place.
                        if (result) {
                            bunchOp.storeHash();

                            // Only uploads, not lookups, record the time of the last successful
                            // add.
                            if (operation instanceof AddressBookAddTask)
                                storeAddTimestamp();
                        }

                    } else {
                        Logger.log(getLogTag(), operationType + " skipped due to hash digest unchanged");
                        bunchOp.setError(-1);
                    }
                } else {
                    Logger.log(getLogTag(), operationType + " skipped due to hash digest computation error");
                    bunchOp.setError(-1);
                }
            } else {
                Logger.log(getLogTag(), operationType + " skipped due to ContactsService instance null");
                bunchOp.setError(-1);
            }
        }

        else if(operation instanceof ApiRequest) {
            // Plain requests go straight to the inherited single-request path and return its
            // result.
            return super.perform(operation);
        }

        else if(operation instanceof DeviceContactsLoadTask) {
            final DeviceContactsLoadTask loadTask = (DeviceContactsLoadTask) operation;
            final ContactsService contactsService = ContactsService.getInstance();
            if(contactsService == null) {
                operation.setError(null);
            } else {
                // If the load returns null, sorting is skipped, but the null list is still handed
                // to the service and set as the task result; only result turns false.
                final ArrayList<DeviceContact> deviceContacts = ContactsUtils.loadDeviceContacts(contactsService, false, true, true);
                if (deviceContacts != null)
                    Collections.sort(deviceContacts, new DeviceContact.ContactNameComparator());

                Profiler.getInstance().recordMilestone("Load device contacts");

                // Cross flags are recomputed right after the list is replaced, so they match the
                // new contacts.
                contactsService.setDeviceContacts(deviceContacts);
                contactsService.computeCrossContactFlags();

                Profiler.getInstance().recordMilestone("Compute cross flags");

                loadTask.setResult(deviceContacts);
                result = (deviceContacts != null);
            }
        }

        else if(operation instanceof AddressBookHashTask) {
            final AddressBookHashTask hashTask = (AddressBookHashTask) operation;
            final ContactsService contactsService = ContactsService.getInstance();
            if(contactsService == null) {
                operation.setError(null);
            } else {
                // The contacts come from the params map under key contacts and are sorted in
                // place, so the caller's list is reordered. Sorting first means the same contacts
                // in a different order give computeHash the same input.
                final List<DeviceContact> contacts = (List<DeviceContact>) hashTask.getParams().get("contacts");
                final String oldHash = PrefsCache.getString("KEY_CONTACTS_ADDRESSBOOK_OPERATION_ADD_HASH", null);

                Collections.sort(contacts, new DeviceContact.ContactNameComparator());
                final String newHash = ContactsUtils.computeHash(contacts);
                // The service list and cross flags are replaced only when the hash differs from
                // the stored add hash. The new hash is returned either way, and nothing is written
                // to PrefsCache here.
                if(!newHash.equals(oldHash)) {
                    contactsService.setDeviceContacts(contacts);
                    contactsService.computeCrossContactFlags();
                }

                hashTask.setResult(newHash);
                result = true;
            }
        }

        else if(operation instanceof AddContactsTask) {
            final AddContactsTask addTask = (AddContactsTask) operation;
            final ContactsService contactsService = ContactsService.getInstance();
            if(contactsService == null) {
                operation.setError(null);
            } else {
                final List<DeviceContact> contactsToAdd = (List<DeviceContact>) addTask.getParams().get("OP_PARAM_KEY__CONTACT__CONTACT_LIST_TO_ADD");
                // Null or empty input leaves the service untouched and returns false without
                // setting an error.
                if (contactsToAdd != null && !contactsToAdd.isEmpty()) {
                    // Copies the current list before appending, so the service's own list is not
                    // modified; the merged list is then sorted and swapped in whole. Contacts
                    // already present are not de-duplicated.
                    final List<DeviceContact> currentContacts = new ArrayList<>(contactsService.getDeviceContacts());
                    currentContacts.addAll(contactsToAdd);
                    Collections.sort(currentContacts, new DeviceContact.ContactNameComparator());

                    contactsService.setDeviceContacts(currentContacts);
                    contactsService.computeCrossContactFlags();

                    result = true;
                }
            }
        }

        else if(operation instanceof FeedXmppContactsTask) {
            final ContactsService contactsService = ContactsService.getInstance();
            if (contactsService == null) {
                operation.setError(null);
            } else {
                final List<XmppUser> xmppUsers = (List<XmppUser>) operation.getParams().get("OP_PARAM_KEY__CONTACT__XMPP_USER_LIST_TO_FEED");
                // A null or empty list returns false with no error set.
                if (xmppUsers != null && xmppUsers.size() > 0) {
                    contactsService.cacheDiscoveredUsers(xmppUsers);
                    result = true;
                }
            }
        }

        else if(operation instanceof FeedAppContactsTask) {
            final ContactsService contactsService = ContactsService.getInstance();
            if (contactsService == null) {
                operation.setError(null);
            } else {
                final List<UserAddress> appContacts = (List<UserAddress>) operation.getParams().get("OP_PARAM_KEY__CONTACT__APP_CONTACT_LIST_TO_FEED");
                final HashMap<String, UserAddress> discoveredContacts = new HashMap<>();
                if (appContacts != null && appContacts.size() > 0) {
                    for (int i = 0; i < appContacts.size(); i++) {
                        Logger.d(getLogTag(), appContacts.get(i).getName() + " " + appContacts.get(i).getIdentifier());
                        // Keyed by identifier, so of two contacts with the same key the later one in
                        // the list wins.
                        discoveredContacts.put(appContacts.get(i).getIdentifier(), appContacts.get(i));
                    }
                    // The whole map is handed over in one call after the loop.
                    contactsService.addDiscoveredContacts(discoveredContacts);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Records the current time under the add-timestamp key with expiry 0, so PrefsCache stores no
     * expiry for it.
     */
    private static void storeAddTimestamp() {
        final PrefsCache.PrefEntry entry = new PrefsCache.PrefEntry("KEY_CONTACT_ADD_OPERATOR_TIMESTAMP", DateUtils.currentTimeMillis(), 0);
        PrefsCache.put(entry);
    }

    /**
     * Maps the request type to a server path and method: 601 add, 603 delete and 604 lookup are
     * POSTs, and 602 get is a GET. Any other type returns null without opening a connection. Body
     * or query parameters come from removeDependents(op), and the caller's getParams are passed
     * along as well.
     */
    @Override
    protected HttpURLConnection openConnection(String baseUrl, ApiRequest op, Map<String, String> getParams) {
        HttpURLConnection urlConn = null;

        final boolean isGetType;
        final String operationSuffix;
        switch(op.getType()) {
            case 601:
                operationSuffix = "/contact/add";
                isGetType = false;
                break;
            case 602:
                operationSuffix = "/contact/get";
                isGetType = true;
                break;
            case 603:
                operationSuffix = "/contact/delete";
                isGetType = false;
                break;
            case 604:
                operationSuffix = "/contact/lookup";
                isGetType = false;
                break;
            default:
                operationSuffix = null;
                isGetType = true;
                break;
        }

        if(operationSuffix != null) {
            final Map<String, String> params = removeDependents(op);
            if (isGetType)
                urlConn = HttpUtil.openGet(baseUrl + operationSuffix, params, getParams);
            else
                urlConn = HttpUtil.openPost(baseUrl + operationSuffix, params, getParams);
        }

        return urlConn;
    }

    /**
     * Splits a contact list into fixed-size bunches so a large address book goes out as several
     * requests. bunchIndex starts at -1, and each nextBunch call advances it and rebuilds the
     * params for the new bunch. Subclasses supply the hashing, the per-bunch params and the hash
     * storage.
     */
    public static abstract class AddressBookBunchTask extends AuthorizedRequest {

        private static final int BUNCH_SIZE = 500;

        /**
         * bunchCount is the ceiling of the contact count over BUNCH_SIZE: 1,000 contacts give 2,
         * 1,001 give 3, and a null list leaves 0.
         */
        private int bunchIndex, bunchCount;
        private List<DeviceContact> contacts;

        protected AddressBookBunchTask(List<DeviceContact> contacts, int type, int expiry) {
            super(type, expiry, null);

            bunchIndex = -1;
            bunchCount = 0;

            this.contacts = contacts;
            if(this.contacts != null)
                this.bunchCount = (int) Math.ceil(this.contacts.size() / ((double) BUNCH_SIZE));
        }

        public boolean isFirstBunch() {
            return (this.bunchIndex == 0);
        }

        public boolean isLastBunch() {
            // With one bunch, index 0 is both first and last, so first-only and last-only flags
            // can both be set on the same request.
            return (this.bunchIndex == bunchCount - 1);
        }

        /**
         * Advances to the next bunch and returns its index, or -1 when the list is null or empty
         * or the last bunch was already produced. Params are cleared before fillBunchParams so no
         * key from the previous bunch carries over.
         */
        public int nextBunch() {
            int result = -1;
            if((this.contacts != null) && (!this.contacts.isEmpty()) &&
               (this.bunchIndex == -1 || this.bunchIndex < bunchCount-1)) {
                this.bunchIndex++;
                getParams().clear();
                fillBunchParams();
                result = this.bunchIndex;
            }
            return result;
        }

        /**
         * Returns a subList view of the contacts at the current index, or null before the first
         * nextBunch. Example: with 1,201 contacts, index 2 covers positions 1,000 up to 1,201, so
         * the last bunch holds 201 contacts.
         */
        public List<DeviceContact> currentBunch() {
            List<DeviceContact> result = null;

            if((this.contacts != null) && (!this.contacts.isEmpty()) &&
               (this.bunchIndex != -1) && (this.bunchCount != 0) && (this.bunchIndex < this.bunchCount)) {
                final int lowerBound = this.bunchIndex * BUNCH_SIZE;
                final int upperBound = Math.min(this.contacts.size(), lowerBound + BUNCH_SIZE);
                result = this.contacts.subList(lowerBound, upperBound);
            }

            return result;
        }

        /**
         * Returning false makes perform skip the whole task with error -1 before any bunch is
         * sent.
         */
        protected abstract boolean sendBunch(List<DeviceContact> contacts);

        protected abstract void fillBunchParams();

        protected abstract void storeHash();

        /**
         * Returning true lets perform send the bunches; false skips the task with error -1.
         */
        protected abstract boolean isHashUnchanged();

    }

    /**
     * Uploads device contacts to the add endpoint as type 601 and, when every bunch succeeds,
     * stores both the add hash and the lookup hash.
     */
    public static class AddressBookAddTask extends AddressBookBunchTask {

        private String addHash, lookupHash;
        private boolean reset;
        private boolean includeContacts;

        public AddressBookAddTask(List<DeviceContact> contacts, boolean reset, boolean includeContacts) {
            super(contacts, 601, 0);
            this.reset = reset;
            this.includeContacts = includeContacts;
        }

        /**
         * reset is sent true only on the first bunch and include_contacts only on the last. With
         * three bunches, index 0 carries reset and index 2 carries include_contacts.
         */
        @Override
        protected void fillBunchParams() {
            getParams().put("reset", this.reset && isFirstBunch());
            getParams().put("include_contacts", this.includeContacts && isLastBunch());
            getParams().put("contacts", buildContactsJson(currentBunch()));
        }

        /**
         * Computes both hashes from the full list passed in; if either is null, the step fails.
         */
        @Override
        protected boolean sendBunch(List<DeviceContact> contacts) {
            addHash = ContactsUtils.computeHash(contacts);
            lookupHash = ContactsUtils.computeHashDetailed(contacts);
            return (addHash != null && lookupHash != null);
        }

        /**
         * Writes both hashes in one batch so they are stored together.
         */
        @Override
        protected void storeHash() {
            final List<PrefsCache.PrefEntry> prefEntries = new ArrayList<>();
            prefEntries.add(new PrefsCache.PrefEntry("KEY_CONTACTS_ADDRESSBOOK_OPERATION_ADD_HASH", addHash, 0));
            prefEntries.add(new PrefsCache.PrefEntry("KEY_CONTACTS_ADDRESSBOOK_OPERATION_LOOKUP_HASH", lookupHash, 0));
            PrefsCache.putAll(prefEntries);
        }

        /**
         * A true reset forces sending even when namesDiffer returns false.
         */
        @Override
        protected boolean isHashUnchanged() {
            final String oldAddHash = PrefsCache.getString("KEY_CONTACTS_ADDRESSBOOK_OPERATION_ADD_HASH", null);
            return (ContactsUtils.namesDiffer(addHash, oldAddHash) || reset);
        }

        /**
         * Copies the list while holding its monitor, then builds one JSON object per entry
         * address. A contact with two numbers therefore yields two objects, and a 500-contact
         * bunch can give more than 500 objects. Entries with a null address are left out, and a
         * JSONException drops only the rest of that contact's entries.
         */
        private static JSONArray buildContactsJson(List<DeviceContact> contacts) {
            final JSONArray jsonContacts = new JSONArray();
            if(contacts != null) {
                final List<DeviceContact> safeContacts = new ArrayList<>();
                synchronized (contacts) {
                    safeContacts.addAll(contacts);
                }
                for (int i = 0; i < safeContacts.size(); i++) {
                    final DeviceContact contact = safeContacts.get(i);
                    try {
                        for(DeviceContact.DeviceContactEntry entry : contact.getEntries()) {
                            final JSONObject jsonContact = new JSONObject();
                            final String address = entry.getAddress();
                            if(address != null) {
                                jsonContact.put("msisdn", address);
                                // name is filled from getTitle when a first name exists, and
                                // surname from getSurnameOrNull when a surname exists.
                                if (contact.getFirstName() != null)
                                    jsonContact.put("name", contact.getTitle());
                                if (contact.getSurname() != null)
                                    jsonContact.put("surname", contact.getSurnameOrNull());
                                jsonContacts.put(jsonContact);
                            }
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                }
            }

            return jsonContacts;
        }

    }

    /**
     * Queries the lookup endpoint as type 604 with the contacts' addresses and, on success, stores
     * only the lookup hash.
     */
    public static class LookupContactsTask extends AddressBookBunchTask {

        private boolean includeAll;
        private String lookupHash;

        /**
         * includeAll defaults to true.
         */
        public LookupContactsTask(List<DeviceContact> contacts) {
            this(contacts, true);
        }

        public LookupContactsTask(List<DeviceContact> contacts, boolean includeAll) {
            super(contacts, 604, 0);
            this.includeAll = includeAll;
        }

        @Override
        protected void fillBunchParams() {
            // with_all_contacts is sent only on the last bunch, and only when includeAll is set.
            getParams().put("with_all_contacts", this.includeAll && isLastBunch());
            getParams().put("msisdns", buildMsisdnEntries(currentBunch()));
        }

        @Override
        protected boolean sendBunch(List<DeviceContact> contacts) {
            lookupHash = ContactsUtils.computeHashDetailed(contacts);
            return (lookupHash != null);
        }

        @Override
        protected void storeHash() {
            final List<PrefsCache.PrefEntry> prefEntries = new ArrayList<>();
            prefEntries.add(new PrefsCache.PrefEntry("KEY_CONTACTS_ADDRESSBOOK_OPERATION_LOOKUP_HASH", lookupHash, 0));
            PrefsCache.putAll(prefEntries);
        }

        @Override
        protected boolean isHashUnchanged() {
            // Unlike the add task there is no reset override; sending depends only on namesDiffer.
            final String oldLookupHash = PrefsCache.getString("KEY_CONTACTS_ADDRESSBOOK_OPERATION_LOOKUP_HASH", null);
            return (ContactsUtils.namesDiffer(lookupHash, oldLookupHash));
        }

        /**
         * Flattens every non-null entry address in the bunch into one string array. It expects a
         * non-null list, which currentBunch provides once nextBunch has run.
         */
        private static JSONArray buildMsisdnEntries(List<DeviceContact> contacts) {
            final JSONArray jsonContacts = new JSONArray();
            for (int i = 0; i < contacts.size(); i++) {
                final DeviceContact contact = contacts.get(i);
                for(DeviceContact.DeviceContactEntry entry : contact.getEntries()) {
                    final String address = entry.getAddress();
                    if(address != null) {
                        jsonContacts.put(address);
                    }
                }
            }
            return jsonContacts;
        }

        /**
         * The response body is a JSON array, so it is wrapped under the key indoona_contacts to
         * return a JSONObject. A JSONException is printed and the empty object is returned.
         */
        @Override
        public JSONObject parseResponse(HttpURLConnection urlConnection) {
            //jsonArray must be put inside jsonObject
            JSONArray jsonArray = HttpUtil.fetchJsonArray(urlConnection);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("indoona_contacts", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }

    }

    /**
     * GET request to /contact/get as type 602, with expiry 10 and a single param, full, set to 0.
     */
    public static class FetchContactsTask extends AuthorizedRequest {
        public FetchContactsTask() {
            super(602, 10, new HashMap<String, Object>() {{
                put("full", 0);
            }});
        }
    }

    /**
     * POST to /contact/delete as type 603, sending every tag of every given person in one msisdns
     * array.
     */
    public static class DeleteContactsTask extends AuthorizedRequest {
        public DeleteContactsTask(List<Person> msisdnList) {
            super(603, 0, new HashMap<String, Object>() {{
                put("msisdns", buildMsisdnArray(msisdnList));
            }});
        }

        private static JSONArray buildMsisdnArray(List<Person> msisdnList) {
            final JSONArray jsonArray = new JSONArray();
            for(int i=0; i<msisdnList.size(); i++) {
                final Person person = msisdnList.get(i);
                for(String tag : person.getTags()) {
                    jsonArray.put(tag);
                }
            }
            return jsonArray;
        }
    }

    /**
     * Local operation, type 605, that perform runs in-process to load and sort device contacts
     * instead of sending it over HTTP. It asks for up to 2 retries with no delay and reports an
     * expiry of 0.
     */
    public static class DeviceContactsLoadTask extends RetryingOperation.RetryableOperation<List<DeviceContact>, Void> {

        public DeviceContactsLoadTask() {
            super(605, 10, new HashMap<String, Object>() {{}});
        }

        @Override
        protected boolean shouldRetry() {
            return true;
        }

        @Override
        protected long getRetryDelay(int retryIndex) {
            return 0;
        }

        @Override
        protected int getMaxRetries() {
            return 2;
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }

    }

    /**
     * Local operation, type 606, carrying the contacts to merge into the service's device list.
     */
    public static class AddContactsTask extends OperationQueue.Operation<Void, Void> {

        public AddContactsTask(List<DeviceContact> contactsToAdd) {
            super(606, 0, new HashMap<String, Object>() {{
                put("OP_PARAM_KEY__CONTACT__CONTACT_LIST_TO_ADD", contactsToAdd);
            }});
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }

    }

    /**
     * Local operation that hashes the contact list stored in params under key contacts and returns
     * the hash as its result. It asks for up to 2 retries with no delay.
     */
    public static class AddressBookHashTask extends RetryingOperation.RetryableOperation<String, Void> {

        protected AddressBookHashTask() {
            super(0, 0, null);
        }

        @Override
        protected boolean shouldRetry() {
            return true;
        }

        @Override
        protected long getRetryDelay(int retryIndex) {
            return 0;
        }

        @Override
        protected int getMaxRetries() {
            return 2;
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }

    }

    /**
     * Local operation, type 608, carrying discovered XMPP users for the service cache.
     */
    public static class FeedXmppContactsTask extends OperationQueue.Operation<Void, Void> {

        public FeedXmppContactsTask(List<XmppUser> xmppUsers) {
            super(608, 0, new HashMap<String, Object>() {{
                put("OP_PARAM_KEY__CONTACT__XMPP_USER_LIST_TO_FEED", xmppUsers);
            }});
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }

    }

    /**
     * Local operation, type 607, carrying app contacts that perform indexes by identifier before
     * adding them to the service.
     */
    public static class FeedAppContactsTask extends OperationQueue.Operation<Void, Void> {

        /**
         * Wraps a single contact in a one-element list.
         */
        public FeedAppContactsTask(UserAddress appContact) {
            this(CurrencyUtils.singletonList(appContact));
        }

        public FeedAppContactsTask(List<UserAddress> appContacts) {
            super(607, 0, new HashMap<String, Object>() {{
                put("OP_PARAM_KEY__CONTACT__APP_CONTACT_LIST_TO_FEED", appContacts);
            }});
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }
}
