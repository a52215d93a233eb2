/*
 * Base list fragment: onReady starts the loader. onCreateLoader builds the list with loadItems,
 * and onLoadFinished copies it into items and the adapter. A local broadcast on roster updates
 * either restarts the loader or only redraws the rows. removeItem and addItem edit items in place.
 * Every change of items is followed by setItems and a forced applyFilter, which fills the
 * adapter's shown list with the current searchQuery.
 */
package com.jalletec.indoona.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.helpers.DateUtils;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.app.widget.RecyclerEmptyView;
import com.jalletec.indoona.core.message.BaseStanza;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.roster.RosterContact;
import com.jalletec.indoona.core.util.Logger;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Base of the roster lists (chats, conversations, notifications, third-party apps). The items come
 * from loadItems, newest conversation first, and are shown in a RecyclerEmptyView filtered by the
 * search query on their display name. Roster updates reload or redraw the list.
 */
public abstract class RosterListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<RosterContact>> {

    /**
     * Built in the constructor, so it exists before onCreateView and outlives view recreation.
     */
    protected ChatListAdapter adapter;
    /**
     * The full, unfiltered list. The adapter keeps its own copy, so a change here shows only after
     * setItems and applyFilter.
     */
    protected List<RosterContact> items = new ArrayList<>();
    /**
     * Re-applied after each change of items; an empty query shows everything.
     */
    protected String searchQuery = "";
    protected RecyclerEmptyView recyclerView;
    /**
     * Kept from onCreateView for createChatViewHolder, so rows can be created only after the view
     * exists.
     */
    protected LayoutInflater inflater;
    /**
     * The row of this jid is drawn selected.
     */
    protected String highlightedJid;

    /**
     * Registered in onCreate and unregistered in onDestroy with the same object, which
     * unregisterReceiver needs.
     */
    private BroadcastReceiver rosterReceiver;

    public RosterListFragment() {
        adapter = new ChatListAdapter();
    }

    protected abstract String getLoaderName();

    protected abstract int getLoaderId();

    /**
     * Called on the main thread each time the loader is created; the loader sorts the result.
     */
    protected abstract List<RosterContact> loadItems();

    public abstract void onItemClick(RecyclerView.Adapter<?> adapter, View view, int position, long id);

    public abstract boolean onItemLongClick(RecyclerView.Adapter<?> adapter, View view, int position, long id);

    /**
     * An override must still contain a RecyclerEmptyView with id list, since onCreateView casts
     * it.
     */
    protected int getLayoutResId() {
        return R.layout.fragment_chat_list;
    }

    /**
     * When false, only a change of the listed entries or of a last message reloads the items;
     * other roster updates just redraw the rows.
     */
    protected boolean shouldReloadOnRosterUpdate() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The rows hold the RosterContact objects of XmppGeneralManager, so a new unread count is
        // shown by a redraw.
        rosterReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A reload restarts the loader, so loadItems runs again. The other branch only
                // rebinds the objects already listed.
                if (shouldReloadOnRosterUpdate()
                        || intent.getBooleanExtra("EXTRA_ROSTER_UPDATED_LISTED_ENTRIES", false)
                        || intent.getBooleanExtra("EXTRA_ROSTER_UPDATED_LAST_MESSAGE", false)) {
                    reloadItems();
                } else {
                    // Enough for unread counts and previews, which bindRosterItem reads from the
                    // held entries at bind time.
                    adapter.notifyDataSetChanged();
                }
            }
        };
        LocalBroadcastManager.getInstance(Indoona.getAppContext()).registerReceiver(rosterReceiver, new IntentFilter(XmppGeneralManager.ACTION_ROSTER_UPDATED));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(Indoona.getAppContext()).unregisterReceiver(rosterReceiver);
        super.onDestroy();
    }

    @Override
    public void onReady() {
        if (getActivity() != null) {
            // initLoader reuses an existing loader with this id, so a repeated onReady does not
            // rebuild the list; reloadItems uses restartLoader for that.
            getActivity().getSupportLoaderManager().initLoader(getLoaderId(), null, this);
        }
    }

    private void reloadItems() {
        if (getActivity() != null) {
            getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(getLayoutResId(), container, false);
        recyclerView = (RecyclerEmptyView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public Loader<List<RosterContact>> onCreateLoader(int id, Bundle args) {
        Logger.log(getLoaderName(), "onCreateLoader() called");
        // loadItems runs here, on the calling thread, before the loader starts; the loader only
        // receives the finished list.
        return new ChatGroupListFragment.ConversationLoader(getActivity(), loadItems());
    }

    @Override
    public void onLoadFinished(Loader<List<RosterContact>> loader, List<RosterContact> data) {
        // items is replaced in place rather than reassigned, so subclasses holding the field see
        // the new content.
        items.clear();
        items.addAll(data);
        adapter.setItems(items);
        // Forced because the query is unchanged while the items are new; without force,
        // applyFilter would return early and show the old list.
        adapter.applyFilter(searchQuery, true);
    }

    @Override
    public void onLoaderReset(Loader<List<RosterContact>> loader) {
    }

    /**
     * The first listed item with this jid, or null.
     */
    protected RosterContact findEntry(String jid) {
        for (RosterContact item : items) {
            // header rows of a subclass have no roster entry
            if (item.getRosterEntry() != null && item.getRosterEntry().getUser().equals(jid)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Takes the item of this jid out of the list and returns it, or null when it is not listed.
     */
    protected RosterContact removeItem(String jid) {
        RosterContact item = findEntry(jid);
        if (item != null) {
            // Removes that object, then refreshes the adapter as onLoadFinished does.
            items.remove(item);
            adapter.setItems(items);
            adapter.applyFilter(searchQuery, true);
        }
        return item;
    }

    protected void addItem(RosterContact item) {
        items.add(item);
        // Re-sorted so the added item takes its place by time, like the loader's ordered result.
        Collections.sort(items, new RosterContact.ContactTimeComparator(false));
        adapter.setItems(items);
        adapter.applyFilter(searchQuery, true);
    }

    protected String getDisplayName(RosterContact contact) {
        RosterEntry entry = contact.getRosterEntry();
        // The local part of the entry's jid (the text before @) and the entry's name go to
        // getContactData, which returns the name shown and filtered on.
        return getContactData(StringUtils.parseName(entry.getUser()), entry.getName()).getDisplayName();
    }

    /**
     * Fills a row: name, avatar, unread badge, the last message and, when showConversationAge is
     * true, its age.
     */
    protected void bindRosterItem(RosterContact contact, ChatItemViewHolder holder, boolean showConversationAge) {
        RosterEntry entry = contact.getRosterEntry();
        String name = getDisplayName(contact);
        holder.nameView.setText(name);
        new AvatarBuilder(getActivity())
                .setFullName(StringUtils.parseName(entry.getUser()), name)
                .setImageUrl(entry.getAvatarUrl())
                .setSizeResource(R.dimen.user_avatar_listing)
                .loadInto(holder.avatarView);
        // The badge only shows whether there are notifications, not how many; 0 hides it.
        holder.badgeView.setVisibility(entry.getNotificationCount() > 0 ? View.VISIBLE : View.GONE);

        BaseStanza content = contact.getContent();
        if (content instanceof Message2) {
            // Only a Message2 gets a preview line; other stanza kinds and a null content hide it.
            holder.previewView.setText(((Message2) content).getDisplayText(getMainActivity(), contact.isExternal(), false));
            holder.previewView.setVisibility(View.VISIBLE);
        } else {
            holder.previewView.setVisibility(View.GONE);
        }
        if (showConversationAge && content != null) {
            // The stanza timestamp goes to Date as milliseconds and is shown as a short elapsed
            // time.
            holder.dateView.setText(DateUtils.formatWithStyle(new Date(content.getTimestamp()), DateUtils.FormatStyle.ELAPSED_SHORT));
            holder.dateView.setVisibility(View.VISIBLE);
        } else {
            holder.dateView.setVisibility(View.GONE);
        }
        // With highlightedJid null, equals is false, so no row is selected.
        holder.itemView.setSelected(entry.getUser().equals(highlightedJid));
    }

    /**
     * Shows the items given to setItems whose display name contains the filter, ignoring case.
     */
    public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<RosterContact> allItems = new ArrayList<>();
        private List<RosterContact> shownItems = new ArrayList<>();
        private String filter = "";

        /**
         * Takes effect with the next applyFilter.
         */
        public void setItems(List<RosterContact> items) {
            // Copied, so later edits of the caller's list do not change the adapter until the next
            // setItems.
            allItems = new ArrayList<>(items);
        }

        public void applyFilter(String query) {
            applyFilter(query, false);
        }

        /**
         * Without force, a query equal to the current one changes nothing.
         */
        public void applyFilter(String query, boolean force) {
            if (query == null) {
                // null is treated as "", which matches everything.
                query = "";
            }
            // For example, typing the same query twice redraws nothing. A forced call refilters
            // even with an unchanged query.
            if (!force && query.equals(filter)) {
                return;
            }
            filter = query;
            shownItems.clear();
            for (RosterContact item : allItems) {
                String name = getDisplayName(item);
                // Both sides are lowercased, so "an" matches "Anna". An item with a null name
                // shows only while the filter is empty.
                if (filter.isEmpty() || (name != null && name.toLowerCase().contains(filter.toLowerCase()))) {
                    shownItems.add(item);
                }
            }
            notifyDataSetChanged();
        }

        public Object getItem(int position) {
            // Positions outside the shown list give null rather than an exception.
            if (position < 0 || position >= shownItems.size()) {
                return null;
            }
            return shownItems.get(position);
        }

        @Override
        public int getItemCount() {
            return shownItems.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is the position in the filtered list, so the same item gets a different id
            // after the filter changes.
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createChatViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds as long as every holder comes from createChatViewHolder.
            bindChatItem((ClickableViewHolder) holder, position);
        }

        public ClickableViewHolder createChatViewHolder(ViewGroup parent, int viewType) {
            ClickableViewHolder.OnItemClickListener clickListener = new ClickableViewHolder.OnItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    // position is the holder's adapter position, an index into the filtered shown
                    // list; subclasses should map it with getItem, not through items.
                    RosterListFragment.this.onItemClick(ChatListAdapter.this, v, position, getItemId(position));
                }
            };
            ClickableViewHolder.OnItemLongClickListener longClickListener = new ClickableViewHolder.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(View v, int position) {
                    return RosterListFragment.this.onItemLongClick(ChatListAdapter.this, v, position, getItemId(position));
                }
            };
            // Uses the inflater saved in onCreateView.
            View itemView = inflater.inflate(R.layout.view_chat_list_item, parent, false);
            return new ChatItemViewHolder(itemView, clickListener, longClickListener);
        }

        public void bindChatItem(ClickableViewHolder holder, int position) {
            // Always shows the conversation age here; a subclass can override bindChatItem to call
            // bindRosterItem otherwise.
            bindRosterItem((RosterContact) getItem(position), (ChatItemViewHolder) holder, true);
        }
    }
}
