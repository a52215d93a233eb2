/*
 * Shows one device contact's name and entries, and starts a call when a callable entry is tapped.
 * onReady reads the contact from the arguments and restarts a loader. In the background the loader
 * disables and drops each entry whose address matches a tag of any contact known to
 * ContactsService. When the load finishes, name rows for the first name and surname are put before
 * the loaded entries in the shared entries list, and the inner adapter groups that list into
 * sections by label. Row ids set in getItemView decide in onItemClick which rows can start a call.
 */
package com.jalletec.indoona.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.adapter.SectionedAdapter;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.app.service.CallService;
import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.LinkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NativeContactsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<DeviceContact.DeviceContactEntry>>, AdapterView.OnItemClickListener {
    private static final String TAG = NativeContactsFragment.class.getCanonicalName();

    /**
     * Argument key under which the DeviceContact to show is passed as a Parcelable.
     */
    public static final String EXTRA_CONTACT = TAG + ".EXTRA_CONTENT_DEVICE_CONTACT";

    /**
     * Loader id tying onCreateLoader and onContactsLoaded together; any other id gets no loader
     * and no handling.
     */
    private static final int LOADER_NATIVE_CONTACTS = 111;
    private DeviceContact contact;
    private DeviceContactAdapter adapter;

    /**
     * Shared with the adapter: onContactsLoaded fills it, and the adapter's getAllItems and
     * buildSections read it.
     */
    private List<DeviceContact.DeviceContactEntry> entries = new ArrayList<DeviceContact.DeviceContactEntry>();
    /**
     * Kept so getItemView can tell the name rows from the callable entries by comparing their
     * text.
     */
    private String firstName, lastName;

    @Override
    public void onReady() {
        // Without a contact argument nothing is loaded. restartLoader drops any earlier load under
        // this id, so each onReady starts a fresh one for the current contact.
        if (getArguments() != null && getArguments().getParcelable(EXTRA_CONTACT) != null) {
            contact = (DeviceContact) getArguments().getParcelable(EXTRA_CONTACT);
            getActivity().getSupportLoaderManager().restartLoader(LOADER_NATIVE_CONTACTS, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_contact, container, false);
        ListView listView = (ListView) root.findViewById(R.id.lv_entries);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);

        setupActionBar();
        // Cleared in onContactsLoaded once any load finishes.
        setLoading(true);
        return root;
    }

    protected DeviceContact getContact() {
        return contact;
    }

    /**
     * Creates the adapter on the first call, then resets its filter to empty on every call;
     * onContactsLoaded calls it just for that reset once new entries are in place.
     */
    protected DeviceContactAdapter getAdapter() {
        if (adapter == null) {
            adapter = new DeviceContactAdapter();
            adapter.setInflater(LayoutInflater.from(getActivity()));
        }
        adapter.setFilter("");
        return adapter;
    }

    private void setupActionBar() {
        ActionBar actionBar = getMainActivity().getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
    }

    /**
     * Section headers and name rows carry their own click listener and consume the tap, so this
     * mostly sees entry rows; the id check guards against the rest.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // only rows with id 10 can be called
        if (view.getId() == 10) {
            AnalyticsFacade.getInstance().sendEvent("Calls", "MobileCall", "NativeContact");
            // Positions whose item is not a DeviceContactEntry, such as headers, whose item
            // getSectionHeaderView reads as a String, start no call.
            Object obj = adapter.getItem(position);
            if (obj instanceof DeviceContact.DeviceContactEntry) {
                CallService.callDeviceContact(this, contact, ((DeviceContact.DeviceContactEntry)obj).getAddress());
            }
        }
    }

    @Override
    public Loader<List<DeviceContact.DeviceContactEntry>> onCreateLoader(int id, Bundle args) {
        // Returns null for any other id; only LOADER_NATIVE_CONTACTS is requested in this class.
        if (id == LOADER_NATIVE_CONTACTS) {
            return new DeviceContactLoader(getActivity(), getMainActivity().getContactsService(), contact);
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<List<DeviceContact.DeviceContactEntry>> loader, List<DeviceContact.DeviceContactEntry> data) {
        onContactsLoaded(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<List<DeviceContact.DeviceContactEntry>> loader) {
    }

    public void onContactsLoaded(Loader<List<DeviceContact.DeviceContactEntry>> loader, List<DeviceContact.DeviceContactEntry> data) {
        // The loading state is cleared even when data is null, which is what the loader returns
        // when it has no ContactsService.
        setLoading(false);
        if (data == null) {
            return;
        }
        switch (loader.getId()) {
            case LOADER_NATIVE_CONTACTS:
                // The list is rebuilt from scratch on each load, so a reload does not duplicate
                // rows. Name rows come first, then the loaded entries in the loader's order.
                // Example: a first name, an empty surname and two loaded numbers give three
                // entries: name, number, number.
                entries.clear();
                firstName = contact.getFirstName();
                lastName = contact.getSurname();

                if (!TextUtils.isEmpty(firstName)) {
                    String placeholderName = getString(R.string.registration_placeholder_name);
                    DeviceContact.DeviceContactEntry nameEntry = new DeviceContact.DeviceContactEntry(firstName, 0, placeholderName);
                    entries.add(nameEntry);
                }

                if (!TextUtils.isEmpty(lastName)) {
                    String placeholderSurname = getString(R.string.registration_placeholder_surname);
                    DeviceContact.DeviceContactEntry surnameEntry = new DeviceContact.DeviceContactEntry(lastName, 0, placeholderSurname);
                    entries.add(surnameEntry);
                }

                entries.addAll(data);
                // Called for its side effect of resetting the adapter filter; the returned adapter
                // is not used.
                getAdapter();
                break;
        }
    }

    /**
     * Adapter over the shared entries list; items are typed Object, so each item taken from
     * entries is cast to DeviceContactEntry before use.
     */
    public class DeviceContactAdapter extends SectionedAdapter<Object, Object> {
        @Override
        protected Object getSectionTitle(Object item) {
            return getSectionName((DeviceContact.DeviceContactEntry)item);
        }

        @Override
        protected boolean matchesFilter(Object item, String filter) {
            return matchesEntry((DeviceContact.DeviceContactEntry)item, filter);
        }

        @Override
        protected String getGroupKey(Object item) {
            return getSortKey((DeviceContact.DeviceContactEntry)item);
        }

        @Override
        protected List getAllItems() {
            return entries;
        }

        /**
         * Entries are grouped and titled by their label, so the section name and the sort key are
         * the same string.
         */
        protected String getSortKey(DeviceContact.DeviceContactEntry item) {
            return item.getLabel();
        }

        protected String getSectionName(DeviceContact.DeviceContactEntry item) {
            return getSortKey(item);
        }

        /**
         * Case-insensitive substring match on the address only; a null address or filter never
         * matches, and an empty filter matches every non-null address. Example: address "055 12"
         * matches filter "055".
         */
        protected boolean matchesEntry(DeviceContact.DeviceContactEntry entry, String filter) {

            String value = entry.getAddress();
            if (value == null || filter == null) {
                return false;
            }

            String lcDisplayName = value.toLowerCase();
            String lcQueryString = filter.toLowerCase();
            return lcDisplayName.contains(lcQueryString);
        }

        @Override
        protected View getSectionHeaderView(int position, View view, ViewGroup parent) {

            View itemLayout = inflater.inflate(R.layout.view_list_section_header_no_bar, parent, false);
            TextView titleTxtView = (TextView) itemLayout.findViewById(R.id.view_list_header_title);
            if (titleTxtView != null) {
                // The item at a header position is read as a String, the section name, and shown
                // capitalised.
                String sectionName = (String)getItem(position);
                titleTxtView.setText(LinkUtils.capitalize(sectionName));

            }

            // The empty listener makes the header clickable, so the tap stays on the header and
            // onItemClick is never called for it.
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // consumes clicks on the header
                }
            });

            return itemLayout;
        }

        @Override
        protected View getItemView(int position, View view, ViewGroup parent) {
            DeviceContact.DeviceContactEntry entry = (DeviceContact.DeviceContactEntry) getItem(position);

            TextView label;
            // Recycled rows keep their label TextView in a tag keyed by R.id.label, which avoids
            // another findViewById.
            if (view == null) {
                view = inflater.inflate(R.layout.view_contact_native, parent, false);
                label = (TextView) view.findViewById(R.id.label);
                view.setTag(R.id.label, label);
            } else {
                label = (TextView) view.getTag(R.id.label);
            }
            View itemSeparator = view.findViewById(R.id.item_separator);

            if (entry != null) {

                label.setText(entry.getAddress());

                // Name rows are found by text, so an entry whose address equals the first name or
                // surname is treated as a name row as well.
                if (entry.getAddress().equals(firstName) ||  entry.getAddress().equals(lastName)) {
                    // id 20 marks the name rows, which cannot be called

                    view.setId(20);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // consumes the click so no call is started
                        }
                    });

                } else {
                    // setOnClickListener(null) still marks the view clickable, so
                    // setClickable(false) has to follow; a clickable row would swallow the tap and
                    // onItemClick would never fire. Recycled rows need this because they may have
                    // been name rows.
                    view.setId(10);
                    view.setOnClickListener(null);
                    view.setClickable(false);
                }


                // The separator shows only under the last entry of each section. Each section's
                // list starts with a null slot for its header, so its last element is always an
                // entry. Example: a section [null, A, B] shows the separator under B only.
                int sectionPos = getSectionForPosition(position);
                ArrayList<Object> items = itemsBySection.get(sectionPos);

                if (entry.equals(items.get(items.size()-1))) {
                    itemSeparator.setVisibility(View.VISIBLE);
                } else {
                    itemSeparator.setVisibility(View.GONE);
                }
            }

            return view;
        }

        @Override
        protected void buildSections(String filter) {
            // Rebuilt from scratch for each filter: the headers, the item list of each section,
            // the position of each section's header, and the total row count.
            this.itemsBySection = new ArrayList<ArrayList<Object>>();
            this.headers = new ArrayList<Object>();
            this.sectionStarts = new ArrayList<Integer>();
            this.count = 0;

            if (entries.size() > 0) {
                // Starting value that makes the first kept entry open a new section, unless that
                // entry's label is this same string.
                String prevSortKey = "$$$";
                for (int i = 0; i < entries.size(); i++) {
                    if (entries.get(i) instanceof DeviceContact.DeviceContactEntry) {

                        DeviceContact.DeviceContactEntry entry = (DeviceContact.DeviceContactEntry)entries.get(i);
                        // A null filter keeps every entry; otherwise matchesEntry decides.
                        if (filter == null || matchesEntry(entry, filter)) {
                            String sortKey = getSortKey(entry);
                            // Sections group runs of consecutive entries whose labels match
                            // ignoring case; the same label appearing again after a different one
                            // opens a new section. A new section takes two rows, header and entry.
                            // Example: labels Name, Surname, mobile, mobile give section starts 0,
                            // 2, 4 and a count of 7.
                            if (!sortKey.equalsIgnoreCase(prevSortKey)) {
                                headers.add(getSectionName(entry));
                                itemsBySection.add(new ArrayList<Object>());
                                // The null fills the header's slot in the section's list, matching
                                // the two rows counted below.
                                itemsBySection.get(itemsBySection.size() - 1).add(null);
                                itemsBySection.get(itemsBySection.size() - 1).add(entry);
                                sectionStarts.add(count);
                                count += 2;
                                prevSortKey = sortKey;
                            } else {
                                itemsBySection.get(itemsBySection.size() - 1).add(entry);
                                count++;
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Static, so it holds no reference to the fragment; the service and the contact come in
     * through the constructor.
     */
    private static class DeviceContactLoader extends AsyncTaskLoader<List<DeviceContact.DeviceContactEntry>> {
        private DeviceContact contact;
        private ContactsService contactsService;

        public DeviceContactLoader(Context context, ContactsService contactsService, DeviceContact contact) {
            super(context);
            this.contactsService = contactsService;
            this.contact = contact;
        }

        /**
         *
         * @return only unregistered entries on indoona
         */
        @Override
        public List<DeviceContact.DeviceContactEntry> loadInBackground() {
            return filterUnregisteredEntries();
        }

        /**
         * Returns null when there is no ContactsService, which onContactsLoaded treats as nothing
         * to show. Otherwise each of the contact's entries is kept unless its address equals a tag
         * of some known contact; matched entries are left out and marked disabled on the entry
         * object itself. Example: with a known person tagged "555", an entry at "555" is disabled
         * and dropped, and one at "666" is kept.
         */
        public List<DeviceContact.DeviceContactEntry> filterUnregisteredEntries() {
            List<DeviceContact.DeviceContactEntry> filtered = null;
            if (contactsService != null) {
                filtered = new ArrayList<DeviceContact.DeviceContactEntry>();

                // Tags and addresses are compared by exact string equality.
                Collection<Person> contacts = contactsService.getIndoonaContacts().values();
                List<DeviceContact.DeviceContactEntry> entries = contact.getEntries();

                for (DeviceContact.DeviceContactEntry entry : entries) {

                    boolean isRegistered = false;
                    // With no contact collection, every entry counts as unregistered and is kept.
                    if (contacts != null) {
                        for (Person person : contacts) {
                            for (String tag : person.getTags()) {
                                if (tag.equals(entry.getAddress())) {
                                    isRegistered = true;
                                }
                            }
                        }
                    }

                    if (!isRegistered) {
                        filtered.add(entry);
                    } else {
                        entry.setEnabled(false);
                    }
                }
            }
            return filtered;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // No result is cached, so forceLoad runs the background filter again each time the
            // loader starts.
            forceLoad();
        }
    }
}
