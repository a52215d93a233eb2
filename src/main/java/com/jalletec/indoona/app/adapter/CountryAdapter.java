/*
 * Sectioned list adapter of phone-number country entries, grouped under headers made from the
 * first letter of each entry's sort key and filtered by a case-insensitive substring of that key.
 * setCountries replaces the data, but sections are only rebuilt by the base class's setFilter, so
 * that call is needed before new data shows. Each row shows the sort key, followed by the full
 * number in parentheses when showCode is set.
 */
package com.jalletec.indoona.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.core.model.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends SectionedAdapter<PhoneNumber, String> {

    private boolean showCode = true;
    private final LayoutInflater inflater2;
    private List<PhoneNumber> countries;
    private Context context;

    public CountryAdapter(Context ctx) {
        this.context = ctx;
        inflater2 = LayoutInflater.from(ctx);
        countries = new ArrayList<>();
    }

    public void setShowCode(boolean showCode) {
        this.showCode = showCode;
    }

    /**
     * Copies into the list this adapter owns, so later changes to the passed list are not seen
     * here.
     */
    public void setCountries(List<PhoneNumber> allCountries){
        countries.clear();
        countries.addAll(allCountries);
    }

    @Override
    protected ArrayList<PhoneNumber> getAllItems() {
        // The cast holds because the constructor creates an ArrayList and setCountries only
        // mutates that same list.
        return (ArrayList<PhoneNumber>) this.countries;
    }

    @Override
    protected String getSectionTitle(PhoneNumber item) {
        return getGroupKey(item);
    }

    @Override
    protected String getGroupKey(PhoneNumber item) {
        // Example: sort key "italy" gives group key "I", which also becomes the section title; a
        // null item gives the empty string.
        return item != null ? item.getSortKey().substring(0,1).toUpperCase() : "";
    }

    @Override
    protected boolean matchesFilter(PhoneNumber item, String filter) {
        // Example: filter "ITA" matches sort key "Italy"; a null item, a null key or a null filter
        // never matches.
        return item != null && item.getSortKey() != null && filter != null && item.getSortKey().toLowerCase().contains(filter.toLowerCase());
    }

    @Override
    protected View getSectionHeaderView(int position, View convertView, ViewGroup parent) {
        // A new header view is inflated on every call instead of reusing convertView.
        convertView = inflater2.inflate(R.layout.view_list_section_header, parent, false);
        TextView sectionTitle = (TextView) convertView.findViewById(R.id.view_list_header_title);
        if (sectionTitle != null) sectionTitle.setText((String)getItem(position));

        return convertView;
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        if (context.getResources() == null)
            return null;

        ImageView countryFlag;
        TextView countryName;

        // Child views are stored as tags on the row, keyed by their own ids, so recycled rows skip
        // the findViewById lookups.
        if (convertView == null) {
            convertView = inflater2.inflate(R.layout.view_country_list_item, parent, false);
            countryFlag = (ImageView)convertView.findViewById(R.id.icon);
            countryName = (TextView)convertView.findViewById(R.id.label);
            convertView.setTag(R.id.icon, countryFlag);
            convertView.setTag(R.id.label, countryName);
        } else {
            countryFlag = (ImageView)convertView.getTag(R.id.icon);
            countryName = (TextView)convertView.getTag(R.id.label);
        }


        PhoneNumber pnc = (PhoneNumber) getItem(position);

        // The flag image is hidden on every row.
        countryFlag.setVisibility(View.GONE);

        if (showCode) {
            countryName.setText(pnc.getSortKey() + " (" + pnc.getFullNumber() + ")");
        } else {
            countryName.setText(pnc.getSortKey());
        }

        return convertView;
    }

}
