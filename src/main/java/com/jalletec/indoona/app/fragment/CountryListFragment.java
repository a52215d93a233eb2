/*
 * Shows a filterable list of countries and hands the tapped country to the host activity. The
 * adapter is made once in onCreate. onCreateView fills it from CountryManager, either at once or
 * when a local broadcast says the country list is set. Text typed into the filter field then
 * narrows it. onResume clears the search view, the field and the adapter filter, so the list
 * starts unfiltered on each return; onDestroy unregisters the broadcast receiver if one was
 * registered.
 */
package com.jalletec.indoona.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.adapter.CountryAdapter;
import com.jalletec.indoona.app.helpers.UiUtils;
import com.jalletec.indoona.core.analytics.CountryManager;
import com.jalletec.indoona.core.model.PhoneNumber;

public class CountryListFragment extends BaseFragment {

    /**
     * Boolean argument key read in onCreate; when it is absent, or there are no arguments at all,
     * phone prefixes are hidden.
     */
    public static String KEY_SHOW_PHONE_PREFIXES = "KEY_SHOW_PHONE_PREFIXES";

    SearchView searchView;
    private ListView listView;
    private CountryAdapter adapter;
    private EditText filterField;
    private BroadcastReceiver countryChangeReceiver;

    /**
     * The host activity must implement OnCountrySelectedListener because the cast is unchecked;
     * only PhoneNumber items are forwarded and taps on other item types are ignored.
     */
    protected final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // With no activity there is no one to notify, and with no adapter there is no item to
            // read.
            if (getActivity() == null || adapter == null) {
                return;
            }

            if (adapter.getItem(position) instanceof PhoneNumber) {
                ((OnCountrySelectedListener) getActivity()).onCountrySelected((PhoneNumber) adapter.getItem(position));
            }
        }
    };

    @Override
    public void onReady() {
    }

    @Override
    public void onResume() {
        super.onResume();
        clearSearchQuery();
        filterField.setText("");
        adapter.setFilter("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        boolean showPhonePrefixes = args != null && args.getBoolean(KEY_SHOW_PHONE_PREFIXES, false);

        // Built here rather than in onCreateView, so the same adapter, with its countries and
        // show-code setting, is reused each time the view is recreated.
        adapter = new CountryAdapter(getActivity());
        adapter.setShowCode(showPhonePrefixes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_country_list, container, false);


        listView = (ListView) v.findViewById(R.id.list);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        // If CountryManager already holds the list it is shown at once; otherwise a receiver waits
        // for ACTION_COUNTRY_LIST_SET. The null check on the field stops a recreated view from
        // registering a second receiver.
        if (CountryManager.getInstance().getCountries() != null) {
            adapter.setCountries(CountryManager.getInstance().getCountries());
            adapter.setFilter("");
        } else if (countryChangeReceiver == null) {
            // the country list is not available yet: wait for it
            countryChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Both the action and a non-null list are rechecked, so a broadcast that
                    // arrives while the list is still null leaves the adapter unchanged.
                    if (CountryManager.ACTION_COUNTRY_LIST_SET.equals(intent.getAction())) {
                        if (CountryManager.getInstance().getCountries() != null) {
                            adapter.setCountries(CountryManager.getInstance().getCountries());
                            adapter.setFilter("");
                        }
                    }
                }
            };
            // Registered with the local broadcast manager, so only broadcasts sent within this app
            // reach it; onDestroy undoes the registration.
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(countryChangeReceiver, new IntentFilter(CountryManager.ACTION_COUNTRY_LIST_SET));
        }

        filterField = (EditText) v.findViewById(R.id.etFilter);
        filterField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Reads the field's full current text rather than the changed range, so every edit
                // re-filters from the complete query.
                adapter.setFilter(filterField.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Hiding the keyboard before requesting focus leaves the field focused without the soft
        // keyboard popping up at once.
        UiUtils.hideKeyboard(getActivity(), filterField);

        filterField.requestFocus();
        return v;
    }

    @Override
    public void onDestroy() {
        if (countryChangeReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(countryChangeReceiver);
        }
        super.onDestroy();
    }

    private void clearSearchQuery() {
        // The field is package-private and not assigned in this class; when it is null there is no
        // query to clear.
        if (searchView != null) {
            searchView.setQuery("", false);
        }
    }

    /**
     * Callback the host activity must implement to receive the tapped country as a PhoneNumber.
     */
    public interface OnCountrySelectedListener {

        public void onCountrySelected(PhoneNumber country);
    }
}
