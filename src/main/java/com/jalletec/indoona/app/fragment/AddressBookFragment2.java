/*
 * Adapts the inherited address book into a contact picker: invites and call buttons stay hidden,
 * the options menu is cut down to search, and every search, menu and load event re-applies the
 * current query as the adapter filter. Loader results arrive through onLoadFinished, which hands
 * them to onContactsLoaded. Tapping a Person or DeviceContact forwards it to the host activity
 * when that activity implements ContactSelectionListener, while a ContactProfile only raises a
 * toast. searchQuery and searchView are inherited fields that the search listeners and the
 * lifecycle methods both read and write.
 */
package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.core.model.ContactProfile;
import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.util.ContactsUtils;

import java.util.List;

public class AddressBookFragment2 extends AddressBookFragment {

    //the activity container must implement this listener in order
    //to communicate correctly with the Fragment
    public interface ContactSelectionListener {
        public void onContactSelected(Person person);
        public void onDeviceContactSelected(DeviceContact contact);
    }

    /**
     * Set only in onAttach and only when the activity implements the interface; otherwise it stays
     * null and item taps are not forwarded.
     */
    ContactSelectionListener selectionListener;

    public AddressBookFragment2() {
        super();
        // Runs at construction, so the adapter returned by getAdapter must already exist before
        // the fragment is attached; the same flags are set again in later callbacks.
        getAdapter().setInvitesVisible(false);
        getAdapter().setCallButtonsVisible(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ContactSelectionListener) {
            this.selectionListener = (ContactSelectionListener)activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Repeated after super.onCreateView so the picker settings and the saved query are the
        // last ones applied before the view is returned.
        getAdapter().setInvitesVisible(false);
        getAdapter().setFilter(this.searchQuery);
        return rootView;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        getAdapter().setInvitesVisible(false);
        getAdapter().setFilter(this.searchQuery);

        // Hides every item, then re-shows only the search action; for example a menu of search
        // plus two other actions ends with just search visible.
        for (int i=0; i<menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);

            menuItem.setVisible(false);

            switch (menuItem.getItemId()) {
                case R.id.action_search : {
                    menuItem.setVisible(true);
                    break;
                }
            }
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.address_book_fragment, menu);

        // Assigns the inherited searchView field; the listeners below use it to drop focus after a
        // submit or close.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint(Indoona.getAppContext().getString(R.string.word_search));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Filters with the stored searchQuery, which onQueryTextChange has already set to
                // this text, and returns true so the submit counts as handled.
                getAdapter().setInvitesVisible(false);
                getAdapter().setFilter(searchQuery);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Stores each change so later refreshes, such as menu preparation and contact
                // loads, reuse the same query.
                searchQuery = s;
                getAdapter().setInvitesVisible(false);
                getAdapter().setFilter(searchQuery);
                return true;
            }
        });

        MenuItem item = menu.findItem(R.id.action_search);
        // On API 14 and above the query is cleared when the search action collapses or expands;
        // older versions instead clear it from the SearchView close callback.
        if (Build.VERSION.SDK_INT >= 14) {
            MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Resetting to the empty string shows the full list again; returning true lets
                    // the collapse go ahead.
                    searchQuery = "";
                    getAdapter().setInvitesVisible(false);
                    getAdapter().setFilter(searchQuery);
                    searchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    searchQuery = "";
                    getAdapter().setInvitesVisible(false);
                    getAdapter().setFilter(searchQuery);
                    return true;
                }
            });
        } else {
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    searchQuery = "";
                    getAdapter().setInvitesVisible(false);
                    getAdapter().setFilter(searchQuery);
                    searchView.clearFocus();
                    // Returning false leaves the SearchView's own close handling in place after
                    // the filter has been cleared.
                    return false;
                }
            });
        }
    }

    /**
     * An empty override, so results delivered to this fragment are not processed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onContactsLoaded(android.support.v4.content.Loader<List<Object>> loader, List<Object> data) {
        // A null result keeps the previous contacts; otherwise the list is replaced first and the
        // filter applied after, so the current query narrows the new data.
        if (data != null) {
            contacts = data;
            getAdapter().setInvitesVisible(false);
            getAdapter().setContacts(contacts);
            getAdapter().setFilter(searchQuery);
        }
    }


    @Override
    public void onContactItemClick(RecyclerView.Adapter<?> adapter,View view, int position, long id) {
        if (view.getTag() != Integer.valueOf(4)) {
            // The item type decides the outcome: a ContactProfile shows a toast, while a Person or
            // DeviceContact goes to the matching listener method.
            Object item         = getAdapter().getItem(position);
            if (item instanceof ContactProfile) {
                // Shows the not-sharable message only when a listener is set and the identifier is
                // not blocked; every other ContactProfile case shows the blocked message.
                if (selectionListener!=null && !ContactsUtils.isBlocked(((ContactProfile)item).getIdentifier())) {
                    Toast.makeText(Indoona.getAppContext(),getString(R.string.userinfo_not_sharable_user),Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(Indoona.getAppContext(),getString(R.string.userinfo_blocked_user),Toast.LENGTH_SHORT).show();
                }
            } else if (item instanceof Person) {
                if (selectionListener != null)
                    selectionListener.onContactSelected((Person) item);
            } else if (item instanceof DeviceContact) {
                if (selectionListener != null)
                    selectionListener.onDeviceContactSelected((DeviceContact) item);
            }
        }
    }

        @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<Object>> loader, List<Object> data) {
        // Routes loader completion through onContactsLoaded so both entry points share the same
        // null check and filter handling.
        this.onContactsLoaded((android.support.v4.content.Loader<List<Object>>) loader, (List<Object>) data);
    }
}
