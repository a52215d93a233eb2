/*
 * Lists sticker families in the shop for one of four listings, 0 to 3, read from the EXTRA_LISTING
 * argument. A StickerListLoader filters and orders the manager's families for the current listing,
 * and onItemsLoaded copies the result into items, which the adapter renders. Every catalog,
 * download, uninstall or purchase-failure broadcast restarts the loader, so each row's buy,
 * download, progress or edit state follows the manager. Listing 2 adds a header radio group that
 * switches between listings 2 and 3, plus an Edit menu item. In edit mode the adapter shows drag
 * handles and uninstall buttons, and a drag reorders both items and the manager's families.
 * Loaders run on the activity's LoaderManager, so their ids come from loaderId().
 */
package com.jalletec.indoona.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;
import com.nhaarman.listviewanimations.util.Swappable;
import com.squareup.picasso.Picasso;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.StickersShopActivity;
import com.jalletec.indoona.app.dialog.StickerFamilyDialog;
import com.jalletec.indoona.app.helpers.UiUtils;
import com.jalletec.indoona.core.analytics.StickerManager;
import com.jalletec.indoona.core.model.Conversation;
import com.jalletec.indoona.core.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StickerShopListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, StickersShopActivity.StickerPage {
    /**
     * Its hash is the base of every loader id, so ids from this fragment differ from those of
     * other fragments on the same activity LoaderManager.
     */
    private static String TAG = StickerShopListFragment.class.getCanonicalName();
    /**
     * The current listing. It changes after creation when the radio group is switched and when the
     * page is hidden, and every change must be followed by a loader restart.
     */
    private int listing = 0;
    private DynamicListView listView;
    private View filterView;
    /**
     * Shared between loader results and the adapter. It is replaced on each load and reordered in
     * place by swapItems.
     */
    private List<com.jalletec.indoona.core.model.Conversation> items = new ArrayList<>();
    private StickerShopAdapter adapter;
    private boolean editing = false;
    /**
     * Set after each listing-2 load and read by onPrepareOptionsMenu to show or hide the Edit
     * item.
     */
    private boolean canEdit = false;
    /**
     * Remembered because a load can finish before the header view exists. onCreateView applies it
     * when the header is built.
     */
    private boolean headerVisible = false;
    private BroadcastReceiver receiver;

    @Override
    public Loader<List<com.jalletec.indoona.core.model.Conversation>> onCreateLoader(int id, Bundle args) {
        // The loader is built with the listing value at this moment. A restart after changing
        // listing therefore makes a loader for the new listing.
        return id == loaderId() ? new StickerListLoader(getActivity(), listing) : null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onItemsLoaded(loader, (List<Conversation>) data);
    }

    // Listings 2 and 3 share one loader id
    private int loaderId() {
        // For example, listing 0 uses hash+0, listing 1 uses hash+1, and listings 2 and 3 both use
        // hash+2. Switching between 2 and 3 therefore replaces the one loader, and a result from
        // the other listing is not dropped as stale by onItemsLoaded.
        return TAG.hashCode() + (listing == 3 ? 2 : listing);
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            listing = getArguments().getInt("EXTRA_LISTING", 0);
        }
        // Only a fragment created with listing 2 gets an options menu. Switching to 3 later keeps
        // the menu but invalidates it.
        if (2 == listing) {
            setHasOptionsMenu(true);
        }
        adapter = new StickerShopAdapter();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Any of these events may change which families pass a filter or how a row looks.
                // The loader is reloaded in full instead of patching single rows.
                if (StickerManager.ACTION_CATALOG_UPDATED.equals(action) || StickerManager.ACTION_FAMILY_DOWNLOADED.equals(action)
                        || StickerManager.ACTION_FAMILY_DOWNLOADING.equals(action) || StickerManager.ACTION_FAMILY_UNINSTALLED.equals(action)
                        || StickerManager.ACTION_FAMILY_DOWNLOAD_FAILED.equals(action) || StickerManager.ACTION_FAMILY_PURCHASE_FAILED.equals(action)) {
                    getActivity().getSupportLoaderManager().restartLoader(loaderId(), null, StickerShopListFragment.this);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(StickerManager.ACTION_CATALOG_UPDATED);
        filter.addAction(StickerManager.ACTION_FAMILY_DOWNLOADING);
        filter.addAction(StickerManager.ACTION_FAMILY_DOWNLOADED);
        filter.addAction(StickerManager.ACTION_FAMILY_UNINSTALLED);
        filter.addAction(StickerManager.ACTION_FAMILY_DOWNLOAD_FAILED);
        filter.addAction(StickerManager.ACTION_FAMILY_PURCHASE_FAILED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        // Uses the activity's LoaderManager rather than the fragment's, so a loader with the same
        // id is reused by a new fragment instance.
        getActivity().getSupportLoaderManager().initLoader(loaderId(), null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sticker_shop_list, container, false);
        listView = (DynamicListView) v.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A header added with addHeaderView(View) has null data, so a tap on the filter
                // row yields null here and opens nothing.
                com.jalletec.indoona.core.model.Conversation family = (com.jalletec.indoona.core.model.Conversation) parent.getItemAtPosition(position);
                if (family == null) {
                    return;
                }
                StickerFamilyDialog dialog = new StickerFamilyDialog();
                Bundle extra = StickerFamilyDialog.newInstance(family);
                dialog.setArguments(extra);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                dialog.show(ft, "family");
            }
        });
        switch (listing) {
            case 2:
            case 3:
                final View item = inflater.inflate(R.layout.view_stickers_shop_list_sub_filtering_item, listView, false);
                // The header's radio buttons start on the current listing. Because a restored
                // listing can be 3, radio1 may start checked.
                if (listing == 2) {
                    ((RadioButton) item.findViewById(R.id.radio0)).setChecked(true);
                } else if (listing == 3) {
                    ((RadioButton) item.findViewById(R.id.radio1)).setChecked(true);
                }
                RadioGroup radioGroup = (RadioGroup) item.findViewById(R.id.radio_group);
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.radio0:
                                // Re-checking the current option does nothing. This also makes
                                // onPageHidden's programmatic check of radio0 a no-op, since
                                // listing is set to 2 before it.
                                if (listing != 2) {
                                    listing = 2;
                                    getActivity().supportInvalidateOptionsMenu();
                                    getActivity().getSupportLoaderManager().restartLoader(loaderId(), null, StickerShopListFragment.this);
                                }
                                break;
                            case R.id.radio1:
                                if (listing != 3) {
                                    listing = 3;
                                    // Edit mode applies only to listing 2, so switching to 3
                                    // leaves it. Drag is not disabled here.
                                    editing = false;
                                    getActivity().supportInvalidateOptionsMenu();
                                    getActivity().getSupportLoaderManager().restartLoader(loaderId(), null, StickerShopListFragment.this);
                                }
                                break;
                        }
                    }
                });
                // Restores drag state when the view is rebuilt while editing.
                setDraggable(isEditMode());
                // Only the radio group is hidden or shown, not the whole header row.
                filterView = radioGroup;
                listView.addHeaderView(item);
                setFilterVisible(headerVisible);
                break;
        }
        listView.setAdapter(adapter);
        return v;
    }

    private void setDraggable(boolean enable) {
        // Below Ice Cream Sandwich drag is never turned on or off. canEdit and the move icons are
        // also tied to that version.
        if (Indoona.getSDKVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (enable) {
                listView.enableDragAndDrop();
                // Dragging starts only from the view with id actions_wrapper in a row.
                listView.setDraggableManager(new TouchViewDraggableManager(R.id.actions_wrapper));
            } else {
                listView.disableDragAndDrop();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (2 == listing) {
            inflater.inflate(R.menu.stickers_shop_list_fragment, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem editItem = menu.findItem(R.id.action_edit);
        // The Edit item exists only in the listing-2 menu. For other listings editItem is null and
        // nothing changes.
        if (editItem != null) {
            if (canEdit) {
                editItem.setVisible(true);
                // While editing, the item reads as the confirm word, and tapping it again toggles
                // edit mode off.
                editItem.setTitle(editing ? R.string.word_ok : R.string.action_edit);
            } else {
                editItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_edit:
                editing = !editing;
                setDraggable(isEditMode());
                getActivity().supportInvalidateOptionsMenu();
                // Rebinds the rows so they switch between normal action views and the edit
                // controls.
                adapter.notifyDataSetChanged();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private boolean isEditMode() {
        // A leftover editing flag has no effect outside listing 2.
        return 2 == listing ? editing : false;
    }

    private void setFilterVisible(boolean visible) {
        if (listView != null) {
            if (filterView != null) {
                filterView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    public void onItemsLoaded(Loader<List<com.jalletec.indoona.core.model.Conversation>> loader, List<com.jalletec.indoona.core.model.Conversation> data) {
        // Results from a loader whose id no longer matches the current listing are ignored.
        if (loader.getId() == loaderId()) {
            items.clear();
            if (data != null) {
                items.addAll(data);
            }
            adapter.notifyDataSetChanged();
            if (2 == listing) {
                // In listing 2, the switch to listing 3 is shown only when listing 3 would have
                // content. hasItems here comes from VisibleActiveFilter, the same filter listing 3
                // uses.
                headerVisible = ((StickerListLoader) loader).hasItems();
                setFilterVisible(headerVisible);
                // Edit is offered only on Ice Cream Sandwich or later, and only when at least one
                // listed family passes NotDeletedFilter.
                canEdit = Indoona.getSDKVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !((StickerListLoader) loader).allDownloaded();
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onPageShown() {

    }

    @Override
    public void onPageRestored() {

    }

    @Override
    public void onPageHidden() {
        // Leaving the page always ends edit mode and returns a listing-3 page to listing 2. The
        // next visit therefore starts on the default view.
        if (isEditMode()) {
            editing = false;
            listView.disableDragAndDrop();
            adapter.notifyDataSetChanged();
        }
        if (3 == listing) {
            listing = 2;
            if (filterView != null) {
                ((RadioGroup) filterView.findViewById(R.id.radio_group)).check(R.id.radio0);
            }
            getActivity().getSupportLoaderManager().restartLoader(loaderId(), null, this);
        }
    }

    /**
     * Builds the list for one fixed listing in the background. It also sets hasItems and
     * allDownloaded as side results, which the fragment reads in onItemsLoaded.
     */
    private static class StickerListLoader extends AsyncTaskLoader<List<com.jalletec.indoona.core.model.Conversation>> {
        private int listing;
        private boolean hasItems = false;
        private boolean allDownloaded = false;

        public StickerListLoader(Context context, int listing) {
            super(context);
            this.listing = listing;
        }

        @Override
        public List<com.jalletec.indoona.core.model.Conversation> loadInBackground() {
            return loadItems();
        }

        public List<com.jalletec.indoona.core.model.Conversation> loadItems() {
            List<com.jalletec.indoona.core.model.Conversation> families = StickerManager.getInstance().getFamilies();
            List<com.jalletec.indoona.core.model.Conversation> items = null;
            // Any listing other than 0 to 3 returns null, which onItemsLoaded treats as an empty
            // list.
            switch (listing) {
                case 0:
                    items = CollectionUtils.filter(families, new com.jalletec.indoona.core.model.Conversation.ProtectedFilter());
                    Collections.sort(items, new com.jalletec.indoona.core.model.Conversation.NameComparator());
                    break;
                case 1:
                    items = CollectionUtils.filter(families, new com.jalletec.indoona.core.model.Conversation.EncryptedFavoriteFilter());
                    Collections.sort(items, new com.jalletec.indoona.core.model.Conversation.PriorityComparator());
                    break;
                case 2:
                    List<com.jalletec.indoona.core.model.Conversation> hiddenItems = CollectionUtils.filter(families, new com.jalletec.indoona.core.model.Conversation.HiddenOrArchivedFilter());
                    // Orders the listing-2 families by the manager's stored ordering. This
                    // ordering is what swapItems changes through moveFamily.
                    StickerManager.getInstance().applyOrdering(hiddenItems);
                    allDownloaded = CollectionUtils.filter(hiddenItems, new com.jalletec.indoona.core.model.Conversation.NotDeletedFilter()).isEmpty();
                    List<com.jalletec.indoona.core.model.Conversation> unreadyItems = CollectionUtils.filter(families, new com.jalletec.indoona.core.model.Conversation.VisibleActiveFilter());
                    items = hiddenItems;
                    // This flag concerns the families that listing 3 would show, not the returned
                    // items.
                    hasItems = !(unreadyItems.isEmpty());
                    break;
                case 3:
                    items = CollectionUtils.filter(families, new com.jalletec.indoona.core.model.Conversation.VisibleActiveFilter());
                    hasItems = items.isEmpty() ? false : true;
                    break;

            }
            return items;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Loads again on every start, with no cached result.
            forceLoad();
        }

        public boolean hasItems() {
            return hasItems;
        }

        public boolean allDownloaded() {
            return allDownloaded;
        }
    }

    private class StickerShopAdapter extends BaseAdapter implements Swappable {

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the family key, so they stay with a family when rows are swapped or
            // the list reloads. hasStableIds depends on this.
            return ((com.jalletec.indoona.core.model.Conversation) getItem(position)).getKey().hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows cannot be tapped while editing, so dragging or deleting never opens the family
            // dialog.
            return isEditMode() ? false : super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater(getArguments());
                convertView = inflater.inflate(R.layout.view_stickers_shop_list_item, null, false);
                ViewHolder holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.badge = (ImageView) convertView.findViewById(R.id.badge);
                holder.primaryLabel = (TextView) convertView.findViewById(R.id.label_primary);
                holder.secondaryLabel = (TextView) convertView.findViewById(R.id.label_secondary);
                holder.buyText = (TextView) convertView.findViewById(R.id.buy_tv);
                holder.downloadIcon = (ImageView) convertView.findViewById(R.id.download_iv);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                holder.editLayout = (LinearLayout) convertView.findViewById(R.id.edit_ll);
                holder.discardIcon = (ImageView) convertView.findViewById(R.id.discard_iv);
                holder.moveIcon = (ImageView) convertView.findViewById(R.id.move_iv);
                convertView.setTag(holder);
            }
            final com.jalletec.indoona.core.model.Conversation item = (com.jalletec.indoona.core.model.Conversation) getItem(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            Picasso.with(getActivity()).load(item.getThumbLocalPath())
                    .resizeDimen(R.dimen.stickers_shop_list_icon_width, R.dimen.stickers_shop_list_icon_height)
                    .placeholder(R.drawable.ic_action_stickers).into(holder.icon);
            // The notify badge shows only in listings 0 and 1. INVISIBLE keeps the space, so text
            // lines up on every row.
            if (item.isNotify() && (listing == 0 || 1 == listing)) {
                holder.badge.setVisibility(View.VISIBLE);
            } else {
                holder.badge.setVisibility(View.INVISIBLE);
            }
            holder.primaryLabel.setText(item.getTitle());
            holder.secondaryLabel.setText(item.getPreview());
            // A recycled row may still show the previous row's action views. They are all hidden
            // first, and then exactly one state below turns its views back on.
            hideActionViews(holder);
            if (isEditMode()) {
                holder.editLayout.setVisibility(View.VISIBLE);
                // Families for which isDeleted is true get no discard button. The listener is also
                // cleared so a recycled row cannot uninstall the wrong family.
                if (item.isDeleted()) {
                    holder.discardIcon.setVisibility(View.GONE);
                    holder.discardIcon.setOnClickListener(null);
                } else {
                    holder.discardIcon.setVisibility(View.VISIBLE);
                    holder.discardIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getMainActivity() != null) {
                                // Uninstall happens only after the user confirms. Its broadcast
                                // then restarts the loader and refreshes the list.
                                getMainActivity().showCustomDialog("", getString(R.string.sticker_shop_popup_delete), getString(R.string.word_yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getMainActivity();
                                        StickerManager.getInstance().uninstallFamily(item);
                                    }
                                }, getString(R.string.word_cancel), null);
                            }
                        }
                    });
                }
                if (Indoona.getSDKVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    holder.moveIcon.setVisibility(View.GONE);
                } else {
                    holder.moveIcon.setVisibility(View.VISIBLE);
                }
            } else if (item.isHidden()) {
                holder.downloadIcon.setVisibility(View.VISIBLE);
                holder.downloadIcon.setImageResource(R.drawable.ic_action_downloaded);
                holder.downloadIcon.setBackgroundResource(0);
                holder.downloadIcon.setOnClickListener(null);
            } else if (item.isArchived()) {
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                // A createdAt of 0 leads to the buy button, and any other value leads to the
                // download button.
                if (item.getCreatedAt() == 0) {
                    holder.buyText.setVisibility(View.VISIBLE);
                    if (item.getScale() == 0) {
                        holder.buyText.setText(R.string.sticker_shop_price_free);
                    } else {
                        // getScale is used as the price. For example, 0 shows the free label, and
                        // 2 shows "2" inserted into the euro price string.
                        holder.buyText.setText(getString(R.string.sticker_shop_price_euro, String.valueOf(item.getScale())));
                    }
                    holder.buyText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StickerManager.getInstance().purchaseFamily(item);
                        }
                    });
                } else {
                    holder.downloadIcon.setVisibility(View.VISIBLE);
                    holder.downloadIcon.setImageResource(R.drawable.ic_action_download_inverse);
                    int backResource = UiUtils.getStyledResourceId(getActivity(), R.attr.selectableItemBackgroundBorderless, 0);
                    holder.downloadIcon.setBackgroundResource(backResource);
                    holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Starts a download of the family. The DOWNLOADING and DOWNLOADED
                            // broadcasts then restart the loader, which switches the row to
                            // progress and later to downloaded.
                            StickerManager.getInstance().downloadFamily(item, 0L);
                        }
                    });
                }
            }
            return convertView;
        }

        private void hideActionViews(ViewHolder holder) {
            holder.downloadIcon.setVisibility(View.GONE);
            holder.buyText.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.editLayout.setVisibility(View.GONE);
        }

        @Override
        public void swapItems(int originalPosition, int newPosition) {
            if (originalPosition != newPosition) {
                // For example, swapping positions 1 and 3 gives the item at 1 sortIndex 3 and the
                // item at 3 sortIndex 1. After Collections.swap, each item's sortIndex then equals
                // its new index. The manager's order is updated too, so the next reload keeps the
                // change.
                items.get(originalPosition).setSortIndex(newPosition);
                items.get(newPosition).setSortIndex(originalPosition);
                StickerManager.getInstance().moveFamily(originalPosition, newPosition);
                Collections.swap(items, originalPosition, newPosition);
                notifyDataSetChanged();
            }
        }

        private class ViewHolder {
            ImageView icon;
            ImageView badge;
            TextView primaryLabel;
            TextView secondaryLabel;
            TextView buyText;
            ImageView downloadIcon;
            ProgressBar progressBar;
            LinearLayout editLayout;
            ImageView discardIcon;
            ImageView moveIcon;
        }
    }
}
