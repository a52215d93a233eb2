/*
 * Base list adapter that interleaves section header rows with item rows and serves them as one
 * flat list; it also acts as a SectionIndexer for fast scroll. buildSections walks the subclass's
 * items in order, keeps those matching the filter, and opens a new section whenever the group key
 * changes. Each section list starts with a null placeholder for its header row. Positions, item
 * lookup and section lookup all come from these lists, so setFilter must run once before the list
 * is shown.
 */
package com.jalletec.indoona.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionedAdapter<E, H> extends BaseAdapter implements SectionIndexer {

    /**
     * Android requires view types from 0 to getViewTypeCount minus 1, and these two values meet
     * that.
     */
    public final int TYPE_SECTION = 0;
    public final int TYPE_ITEM = 1;

    /**
     * Total number of rows, headers included.
     */
    protected int count;

    protected List<H> headers;
    protected List<ArrayList<E>> itemsBySection;
    /**
     * Flat position of each section's header row.
     */
    protected List<Integer> sectionStarts;

    protected LayoutInflater inflater;

    protected abstract View getSectionHeaderView(int position, View convertView, ViewGroup parent);

    protected abstract View getItemView(int position, View convertView, ViewGroup parent);

    protected abstract String getGroupKey(E item);

    protected abstract H getSectionTitle(E item);

    protected abstract boolean matchesFilter(E item, String filter);

    protected abstract List<E> getAllItems();

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setFilter(String filter) {
        buildSections(filter);
        notifyDataSetChanged();
    }

    protected void buildSections(String filter) {
        itemsBySection = new ArrayList<>();
        headers = new ArrayList();
        sectionStarts = new ArrayList();
        count = 0;
        if (getAllItems() != null && !getAllItems().isEmpty()) {
            // The sentinel makes the first kept item open a section. Each group key is compared,
            // ignoring case, only with the previous one, so items must arrive ordered by group
            // key; otherwise a repeated key opens a second section.
            String currentGroup = "$$$";
            for (int i = 0; i < getAllItems().size(); i++) {
                E item = getAllItems().get(i);
                // A null filter keeps every item.
                if (filter == null || matchesFilter(item, filter)) {
                    String group = getGroupKey(item);
                    if (!group.equalsIgnoreCase(currentGroup)) {
                        // A new section starts with a null entry standing for its header row
                        headers.add(getSectionTitle(item));
                        itemsBySection.add(new ArrayList());
                        itemsBySection.get(itemsBySection.size() - 1).add(null);
                        itemsBySection.get(itemsBySection.size() - 1).add(item);
                        sectionStarts.add(count);
                        // Example: Albania, Algeria and Brazil give sections [null, Albania,
                        // Algeria] and [null, Brazil], with sectionStarts [0, 3] and count 5.
                        count += 2;
                        currentGroup = group;
                    } else {
                        itemsBySection.get(itemsBySection.size() - 1).add(item);
                        count++;
                    }
                }
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        int type = TYPE_ITEM;
        if (sectionStarts != null && sectionStarts.contains(position)) {
            type = TYPE_SECTION;
        }
        return type;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        int type = getItemViewType(position);

        if (type == TYPE_SECTION) {
            if (headers != null) {
                // A header row returns its section title; in the example above, position 3 maps to
                // section 1, "B".
                return headers.get(getSectionForPosition(position));
            }
        } else if (TYPE_ITEM == type) {
            // Walks the running section sizes until the position falls inside one. In the example
            // above, position 4 passes section 0 (last index 2) and lands in section 1 (last index
            // 4). Its index there is 4 - (4 - 2 + 1) = 1, which is Brazil.
            int totalPos = -1;
            for (int i = 0; i < itemsBySection.size(); i++) {
                totalPos += itemsBySection.get(i).size();
                if (position <= totalPos) {
                    int scaledPosition = position - (totalPos - itemsBySection.get(i).size() + 1);
                    E item = itemsBySection.get(i).get(scaledPosition);
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case TYPE_SECTION:
                convertView = getSectionHeaderView(position, convertView, parent);
                break;
            case TYPE_ITEM:
                convertView = getItemView(position, convertView, parent);
        }
        return convertView;
    }

    @Override
    public int getPositionForSection(int section) {
        // Before any sections are built, position 0 is returned.
        int position = (sectionStarts != null) ? sectionStarts.get(section) : -1;
        if (position == -1) {
            position = 0;
        }
        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        int totalPos = -1;
        for (int i = 0; i < itemsBySection.size(); i++) {
            totalPos += itemsBySection.get(i).size();
            if (position <= totalPos) {
                int section = i;
                return section;
            }
        }
        // Positions past the last row map to section 0.
        return 0;
    }

    @Override
    public Object[] getSections() {
        return headers.toArray();
    }
}
