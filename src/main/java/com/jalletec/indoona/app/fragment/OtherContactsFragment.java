/*
 * Lists contacts from SortedContactsLoader so the user can add them to the device contacts, either
 * all at once or by multi-selection, and filters the list by name from the search view. Loading
 * starts in onReady, and contact-update broadcasts registered in onAttach restart the loader. Each
 * load goes through onLoadFinished into the adapter, then removeSelectedContacts drops contacts
 * already added. The activity finishes with RESULT_OK once the list is empty or after "add all".
 * Selection uses ListSelectionMode before Honeycomb and ContactsMultiChoiceListener with a modal
 * multiple-choice list from Honeycomb on.
 */
package com.jalletec.indoona.app.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.contacts.SortedContactsLoader;
import com.jalletec.indoona.app.helpers.UiUtils;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.app.ui.ContactsMultiChoiceListener;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.app.ui.ListSelectionMode;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.ContactsUtils;
import com.jalletec.indoona.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class OtherContactsFragment extends BaseFragment
        implements
        LoaderManager.LoaderCallbacks<List<Person>>,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        ListSelectionMode.ListSelectionHost {

    /**
     * Gives the selection helpers the main activity they need to host their action mode.
     */
    @Override
    public android.support.v7.app.AppCompatActivity getHostActivity() {
        return super.getMainActivity();
    }

    private BroadcastReceiver contactsReceiver;
    private ListView listView;

    /**
     * Holds the full contact list and a filtered copy. Positions, item ids and getContact all
     * refer to the filtered copy, so a selected index maps to a contact only while the filter is
     * unchanged.
     */
    public class OtherContactsAdapter extends BaseAdapter {

        private List<Person> sourceContacts;  // contatti da mostrare
        private List<Person> filteredContacts = new ArrayList<Person>();

        protected LayoutInflater inflater;

        /**
         * Returns the same Person as getContact for the given filtered position.
         */
        public Object getItem(int position) {
            return getContact(position);
        }

        /**
         * Only stores the list; setFilter must follow, otherwise the displayed rows stay stale.
         */
        public void setSourceContacts(List<Person> contacts) {
            sourceContacts = contacts;
        }

        protected List<Person> getSourceContacts() {
            return sourceContacts;
        }

        /**
         * Rebuilds the filtered list and then notifies the ListView, in that order, so the list
         * redraws from the new contents.
         */
        public void setFilter(String filter) {
            applyFilter(filter);
            notifyDataSetChanged();

        }

        /**
         * Case-insensitive substring match on the full name. For example, "an" matches "Anna" and
         * "Dan". A null name never matches, so the setFilter("") calls in this class hide contacts
         * with no name.
         */
        protected boolean matchesFilter(Person contact, String filterString) {
            String desc = "";
            if (contact instanceof Person) {
                desc = ((Person) contact).getName();
            }
            return (desc != null && filterString != null && desc.toLowerCase().contains(filterString.toLowerCase()));
        }

        @Override
        public int getCount() {
            return filteredContacts.size();
        }

        public void setInflater(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public int getItemViewType(int position) {
            return 1;
        }

        /**
         * Reuses convertView when given, otherwise inflates a new row. Returns null if the
         * position has no contact.
         */
        private View buildItemView(int position, View convertView, ViewGroup parent) {
            View listItemView = null;
            final Person contact = getContact(position);

            if (contact == null) {
                return null;
            }

            if (convertView == null) {
                listItemView = inflater.inflate(R.layout.view_address_book_list_item, parent, false);
            } else {
                listItemView = convertView;
            }

            // The row background follows the ListView's checked state, so selected rows stay
            // marked after scrolling and view reuse.
            UiUtils.setListItemBackground(listItemView, listView.isItemChecked(position));

            String fullName = contact.getName();
            String displayName = contact.getFirstName();

            String avatarUrl = contact.getAvatarUrl();
            listItemView.setContentDescription(getString(R.string.chat_action_open_chat, fullName));

            ImageView avatarIv = (ImageView) listItemView.findViewById(R.id.avatar_iv);
            new AvatarBuilder(getActivity())
                    .setFullName(contact.getIdentifier(), fullName)
                    .setImageUrl(avatarUrl)
                    .setSizeResource(R.dimen.user_avatar_listing)
                    .loadInto(avatarIv);

            ((TextView) listItemView.findViewById(R.id.display_name_tv)).setText(fullName);

            TextView msisdnTv = ((TextView) listItemView.findViewById(R.id.msisdn_tv));
            // The second line shows the first name and collapses when that is empty; the call
            // action is always hidden here.
            if (!TextUtils.isEmpty(displayName)) {
                msisdnTv.setText(displayName);
                msisdnTv.setVisibility(View.VISIBLE);
            } else {
                msisdnTv.setVisibility(View.GONE);
            }
            ((FrameLayout) listItemView.findViewById(R.id.action_call_fl)).setVisibility(View.GONE);

            return listItemView;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return buildItemView(position, convertView, parent);
        }

        public Person getContact(int position) {
            return filteredContacts.get(position);
        }

        /**
         * A null filter copies every contact; otherwise only contacts passing matchesFilter are
         * kept. The order of the source list is preserved.
         */
        protected void applyFilter(String filterString) {
            filteredContacts.clear();

            if (getSourceContacts() == null || getSourceContacts().isEmpty()) {
                return;
            }
            // ciclo sui contatti; quelli che sono "accettati" vengono inseriti in filteredContacts
            for (int i = 0; i < getSourceContacts().size(); i++) {
                Person tmpContact = getSourceContacts().get(i);

                if (filterString == null || matchesFilter(tmpContact, filterString)) {
                    filteredContacts.add(tmpContact);
                }
            }
        }

        /**
         * The id is simply the filtered position, so ids saved from it are positions, not contact
         * identifiers.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Guards loadContacts so initLoader runs only once per fragment; later refreshes go through
     * reloadContacts.
     */
    private boolean contactsLoaded = false;

    private List<Person> contacts = new ArrayList<Person>();
    private OtherContactsAdapter adapter;

    private ListSelectionMode legacyChoiceListener;
    private ContactsMultiChoiceListener multiChoiceListener;
    private ArrayList<Integer> checkedItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Restores the checked positions saved by onSaveInstanceState; hasCheckedItems becomes
        // true if at least one was saved.
        if (savedInstanceState != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            checkedItems = (ArrayList<Integer>) savedInstanceState.get("KEY_CHECKED_ITEMS");
            if (checkedItems != null) {
                hasCheckedItems = checkedItems.size() > 0;
            }
        }
        // Only one of the two selection helpers is created, matching the API-level checks in the
        // click handlers and updateCheckedState.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            legacyChoiceListener = new ListSelectionMode(this);
        } else {
            multiChoiceListener = new ContactsMultiChoiceListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the checked filtered positions: for example, rows 0 and 2 checked out of 4 give
        // [0, 2]. Then the action mode is closed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                listView != null) {
            final SparseBooleanArray checked = listView.getCheckedItemPositions();
            final List<Integer> ids = new ArrayList<>();
            if (adapter != null && checked != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (checked.get(i)) {
                        ids.add((int) adapter.getItemId(i));
                    }
                }
                outState.putIntegerArrayList("KEY_CHECKED_ITEMS", (ArrayList) ids);
            }
            updateCheckedState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_address_book_other_contacts, container, false);

        listView = (ListView) root.findViewById(R.id.others_list);

        // The adapter already exists from the constructor but has no inflater until now, and
        // getView needs one, so this must come before setAdapter.
        adapter.setInflater(LayoutInflater.from(getActivity()));

        listView.setAdapter(adapter);

        // Single choice with ListSelectionMode before Honeycomb; a modal multiple-choice list
        // driven by ContactsMultiChoiceListener from Honeycomb on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(multiChoiceListener.getModeListener());
        }
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        stripe = (ViewGroup) root.findViewById(R.id.fragment_notifications_stripe);

        getMainActivity().getSupportActionBar().setHomeButtonEnabled(true);
        getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Any of the three contact-update broadcasts restarts the loader so the list reflects the
        // new data.
        contactsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ContactsService.ACTION_DEVICE_CONTACTS_UPDATED.equals(intent.getAction()) ||
                        ContactsService.ACTION_DISCOVERED_CONTACTS_UPDATED.equals(intent.getAction()) ||
                        ContactsService.ACTION_INDOONA_CONTACTS_UPDATED.equals(intent.getAction())
                        ) {
                    reloadContacts();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ContactsService.ACTION_DEVICE_CONTACTS_UPDATED);
        filter.addAction(ContactsService.ACTION_DISCOVERED_CONTACTS_UPDATED);
        filter.addAction(ContactsService.ACTION_INDOONA_CONTACTS_UPDATED);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contactsReceiver, filter);
    }

    @Override
    public void onDetach() {
        // Undoes the registration from onAttach while the activity is still available, and stops
        // listening for service readiness.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contactsReceiver);
        getMainActivity().removeServiceReadyListener(this);
        super.onDetach();
    }

    ViewGroup stripe;

    SearchView searchView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.other_contacts_fragment, menu);

        // Each change to the query text re-filters the adapter; submitting does nothing more.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint(Indoona.getAppContext().getString(R.string.word_search));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.setFilter(newText);

                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {

            // Adds every loaded contact, not only the filtered ones, to the device. It then
            // empties the list, starts the contacts service's default sequence and finishes the
            // activity.
            case R.id.action_add_all:
                AnalyticsFacade.getInstance().sendEvent("Contacts", "AddAll", "Others");
                ContactsUtils.addContactsToDevice(contacts);
                contacts.clear();
                adapter.setSourceContacts(contacts);
                adapter.setFilter("");
                Logger.log("INDOONA3", "ADDED Contacts");
                ((BaseActivity) getActivity()).getContactsService().performDefaultSequence(false, false);
                finishWithResult();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    /**
     * Contacts most recently added from a selection. The list is kept between loads so
     * onLoadFinished can drop them again.
     */
    private List<Person> selectedContacts = new ArrayList<>();

    /**
     * Removes each selected contact from the full list (by equals) and refreshes the adapter. If
     * the list ends up empty, the activity is finished.
     */
    private void removeSelectedContacts() {
        if (selectedContacts != null && !selectedContacts.isEmpty()) {
            for (int i = 0; i < selectedContacts.size(); i++) {

                contacts.remove(selectedContacts.get(i));
            }
            adapter.setSourceContacts(contacts);
            adapter.setFilter("");
        }
        boolean shouldfinish = false;
        if (contacts.size() == 0) {
            shouldfinish = true;
        } else if (selectedContacts == null && contacts.size() == 1) {
            // se non ho selezionato nessuno. ma il primo è uno. lo scarto
            shouldfinish = true;
        }

        if (shouldfinish) {

            finishWithResult();
        }
    }

    /**
     * Returns the activity's own launching intent, with one extra added, as the RESULT_OK data.
     */
    private void finishWithResult() {
        Intent data = getActivity().getIntent();
        data.putExtra("SOMETHING", "EXTRAS");
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    private void loadContacts() {
        if (contactsLoaded || getActivity() == null) {
            return;
        }

        contactsLoaded = true;
        // Loader id 0 is shared with reloadContacts; restartLoader replaces this load with a fresh
        // one.
        getActivity().getSupportLoaderManager().initLoader(0, null, this);
    }

    private void reloadContacts() {

        if (getActivity() != null) {
            getActivity().getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public Loader<List<Person>> onCreateLoader(int id, Bundle args) {
        // The loader needs the host activity's contacts service, so the host must be a
        // BaseActivity.
        return new SortedContactsLoader(getActivity(), ((BaseActivity) getActivity()).getContactsService());
    }

    @Override
    public void onLoadFinished(Loader<List<Person>> loader, List<Person> loadedContacts) {
        // A null result keeps the previous list. For example, a load returning 3 contacts where 1
        // was already added shows 2; a load returning 0 finishes the activity.
        if (loadedContacts != null) {
            contacts = loadedContacts;
        }

        adapter.setSourceContacts(contacts);
        adapter.setFilter("");
        removeSelectedContacts();

    }

    @Override
    public void onLoaderReset(Loader<List<Person>> arg0) {
    }


    /**
     * Creates the list and adapter up front so onCreateView and the loader callbacks can use them
     * before any data arrives.
     */
    public OtherContactsFragment() {

        contacts = new ArrayList<Person>();
        selectedContacts = new ArrayList<>();
        adapter = new OtherContactsAdapter();
        adapter.setSourceContacts(contacts);
        adapter.setFilter("");
    }

    boolean hasCheckedItems = false;

    /**
     * Loading waits until the service is ready; onDetach removes this fragment as a service-ready
     * listener.
     */
    @Override
    public void onReady() {
        loadContacts();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Before Honeycomb a tap only clears an active selection; from Honeycomb on the modal list
        // handles taps itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (legacyChoiceListener.clearSelectionIfActive(parent, position)) {
                return;
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press starts or toggles a selection through whichever helper onCreate created for
        // this API level.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                ? multiChoiceListener.toggleItemSelection(parent, position)
                : legacyChoiceListener.toggleItemSelection(parent, position);
    }

    /**
     * selectedItemIndices index the filtered list shown by the adapter, so contacts are looked
     * up through the adapter.
     */
    @Override
    public void onSelectionAction(List<Integer> selectedItemIndices, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                final List<Person> selected = new ArrayList<>();
                // Indices are resolved through the adapter before the upload, so they must still
                // match the current filter.
                for (int i = 0, _size = selectedItemIndices.size(); i < _size; i++) {
                    selected.add(adapter.getContact(selectedItemIndices.get(i)));
                }
                if (ContactsService.getInstance() != null && !selected.isEmpty()) {
                    ContactsService.getInstance().uploadIndoonaContacts(selected);
                }
                break;
            case R.id.action_add:
                // One analytics event is sent per contact, so adding 3 contacts sends 3 events.
                // The contacts then go to the device, leave the list, and the default sequence
                // runs.
                int size = selectedItemIndices.size();
                selectedContacts.clear();
                for (int i = 0; i < size; i++) {
                    AnalyticsFacade.getInstance().sendEvent("Contacts", "Add", "Others");
                    selectedContacts.add(adapter.getContact(selectedItemIndices.get(i)));
                }
                ContactsUtils.addContactsToDevice(selectedContacts);
                removeSelectedContacts();
                if (ContactsService.getInstance() != null) {
                    ContactsService.getInstance().performDefaultSequence(false, false);
                }
                break;
        }
    }

    /**
     * Closes the active selection mode through the helper matching the API level.
     */
    private void updateCheckedState() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            legacyChoiceListener.finishActionMode();
        } else {
            multiChoiceListener.finishActionMode();
        }
    }

    @Override
    public ListView getListView() {
        return this.listView;
    }
}
