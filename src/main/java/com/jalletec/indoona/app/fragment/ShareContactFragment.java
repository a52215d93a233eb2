/*
 * Reuses the native contacts list to let the user choose which entries of one device contact to
 * share. getAdapter swaps in a checkbox adapter whose rows hide the call icon and show a checkbox
 * bound to each entry's enabled flag; tapping a row flips the same flag and refreshes the list.
 * The Done action passes the contact to the host activity, which receives it only when it
 * implements ShareContactListener and the contact has a visible entry.
 */
package com.jalletec.indoona.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.jalletec.indoona.R;
import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.util.Logger;

/*
 * Fragment that lets the user pick the entries of a device contact to share
 * */
public class ShareContactFragment extends NativeContactsFragment {
    //the activity container must implement this listener in order
    //to communicate correctly with the Fragment
    public interface ShareContactListener {
        public void onShareContact(DeviceContact contact);
    }

    /**
     * Null unless the attached activity implements ShareContactListener; without it Done shares
     * nothing.
     */
    ShareContactListener shareListener;
    ContactCheckboxAdapter contactAdapter;

    @Override
    protected DeviceContactAdapter getAdapter() {
        // Created lazily on first use with an inflater from getActivity(), so that first call
        // needs the fragment to be attached.
        if (contactAdapter == null) {
            contactAdapter = new ContactCheckboxAdapter();
            contactAdapter.setInflater(LayoutInflater.from(getActivity()));

        }
        // Every call, not only the first, resets the filter to the empty string, so callers always
        // get an unfiltered list.
        contactAdapter.setFilter("");
        return contactAdapter;
    }
    public ShareContactFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called and add the Done action.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ShareContactListener) {
            this.shareListener = (ShareContactListener)activity;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.share_contact_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_done: {
                // Done is consumed with true even when nothing is shared, that is when the contact
                // is null, has no visible entry or no listener is set.
                if (getContact() != null && this.getContact().hasVisibleEntry() && this.shareListener != null) {
                    this.shareListener.onShareContact(getContact());
                }

                break;
            }

            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View clickView,
                            int position, long id) {
        Logger.log("contact", "Item clicked, position: "+position);
        // Only entry rows toggle; any other item type is ignored.
        if(getAdapter().getItem(position) instanceof DeviceContact.DeviceContactEntry) {
            DeviceContact.DeviceContactEntry entry =
                    (DeviceContact.DeviceContactEntry) getAdapter().getItem(position);

            // Flipping the flag and notifying redraws the row, so getItemView sets the checkbox
            // from the new value.
            entry.setEnabled(!entry.isEnabled());
            getAdapter().notifyDataSetChanged();
        }
    }

    private class ContactCheckboxAdapter extends DeviceContactAdapter {
        private ContactCheckboxAdapter() {
            super();
        }

        @Override
        protected View getItemView(int position, View convertView, ViewGroup parent) {
            View rootView =
                    super.getItemView(position, convertView, parent);

            // Assumes every position holds a DeviceContactEntry; any other item type here throws
            // ClassCastException.
            DeviceContact.DeviceContactEntry contactEntry =
                    (DeviceContact.DeviceContactEntry) getItem(position);

            // The call icon is hidden when the layout has one, and the checkbox below is made
            // visible.
            View callIv = rootView.findViewById(R.id.call_iv);
            if (callIv != null) {
                callIv.setVisibility(View.GONE);
            }

            // get checkbox and set event listener
            CheckBox checkbox = (CheckBox)rootView.findViewById(R.id.checkbox);
            if (checkbox != null) {
                checkbox.setVisibility(View.VISIBLE);
                // The entry rides on the checkbox tag, and the listener reads it from there. It is
                // set first, so a recycled row's listener updates this entry and not the previous one.
                checkbox.setTag(contactEntry);
                // setChecked runs before the new listener is attached, so on a recycled row only
                // the old listener can fire; it reads the tag just set and writes back this
                // entry's own value.
                checkbox.setChecked(contactEntry.isEnabled());
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        DeviceContact.DeviceContactEntry transientEntry =
                                (DeviceContact.DeviceContactEntry)compoundButton.getTag();
                        // The entry is changed directly without notifying the adapter, as the
                        // checkbox already shows the new state.
                        transientEntry.setEnabled(isChecked);
                    }
                });
            }
            return rootView;
        }

    }
}
