/*
 * Shows the stickers of one family, or of the recents list, in a grid and passes the tapped
 * sticker id to the host activity. onCreate picks the family once from the arguments and registers
 * a local broadcast receiver, and onDestroy unregisters it. The receiver refreshes the adapter and
 * switches between progress bar and grid while a download runs. Broadcasts can arrive while no
 * view exists, so the view updates first check getView(). The adapter reads the family's
 * participants as relative sticker file paths and loads each file from disk with Picasso.
 */
package com.jalletec.indoona.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalletec.indoona.R;
import com.jalletec.indoona.core.analytics.StickerManager;
import com.jalletec.indoona.core.model.Conversation;
import com.jalletec.indoona.core.model.RecentsConversation;

import java.io.File;

public class StickerPanelTabFragment extends Fragment {
    /**
     * Argument key for the family to show. A missing value, or the recents key, selects the recent
     * stickers instead.
     */
    public static String FAMILY_ID_EXTRA = "EXTRA_STICKER_FAMILY_ID";
    private GridView gridView;
    private ProgressBar progressBar;
    private Conversation family;
    private StickerGridAdapter adapter;
    private BroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new StickerGridAdapter();
        Bundle args = getArguments();
        if (args != null) {
            String familyId = args.getString(FAMILY_ID_EXTRA);
            // The family is resolved once and never reloaded. If the manager has no families yet,
            // family stays null, the grid stays empty and the receiver ignores every broadcast.
            if (familyId == null || RecentsConversation.RECENTS_KEY.equals(familyId)) {
                family = StickerManager.getInstance().getRecentStickers();
            } else if (StickerManager.getInstance().getFamilies() != null) {
                family = StickerManager.getInstance().getFamily(familyId);
            }
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver lives from onCreate to onDestroy, which can be longer than the
                // view. So progressBar may be unset, which is why the downloading branch checks
                // getView().
                if (family != null) {
                    String action = intent.getAction();
                    String id = intent.getStringExtra(StickerManager.EXTRA_ID);
                    if (StickerManager.ACTION_RECENTS_UPDATED.equals(action)) {
                        adapter.notifyDataSetChanged();
                    } else if (StickerManager.ACTION_FAMILY_DOWNLOADING.equals(action)) {
                        if (family.getKey().equals(id) && getView() != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    } else if (StickerManager.ACTION_FAMILY_DOWNLOADED.equals(action)) {
                        if (family.getKey().equals(id)) {
                            adapter.notifyDataSetChanged();
                            showGrid();
                        }
                    } else if (StickerManager.ACTION_FAMILY_DOWNLOAD_FAILED.equals(action)) {

                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(StickerManager.ACTION_FAMILY_DOWNLOADING);
        filter.addAction(StickerManager.ACTION_FAMILY_DOWNLOADED);
        filter.addAction(StickerManager.ACTION_FAMILY_DOWNLOAD_FAILED);
        // Recents updates are subscribed to only when this tab shows the recents list. Other tabs
        // never receive them.
        if (family instanceof RecentsConversation) {
            filter.addAction(StickerManager.ACTION_RECENTS_UPDATED);
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // Refreshes on each resume, so stickers used elsewhere meanwhile appear in their
            // current order.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_stickers_panel_tab_content, container, false);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        gridView = (GridView) v.findViewById(R.id.grid_view);
        setupGrid();
        if (family != null) {
            // Only these two states change the layout. For any other state the progress bar and
            // grid keep the visibility set in the layout resource.
            if (family.isHidden()) {
                progressBar.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
            } else if (family.isDeleted()) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        return v;
    }

    private void setupGrid() {
        gridView.setCacheColorHint(0);
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        // Columns are item_height_large wide, the same size getView gives each cell. AUTO_FIT then
        // fits as many columns as the width allows, and spacing takes up the rest.
        gridView.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.item_height_large));
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter != null) {
                    String stickerId = (String) adapter.getItem(position);
                    FragmentActivity activity = getActivity();
                    // Selection is delivered only when the host activity implements
                    // OnStickerSelectedListener. Otherwise the tap is dropped.
                    if (activity instanceof OnStickerSelectedListener) {
                        ((OnStickerSelectedListener) activity).onStickerSelected(stickerId);
                    }
                }
            }
        });
    }

    /**
     * Called from the receiver when this family finishes downloading. It is skipped when the view
     * is gone, because progressBar and gridView would then be stale or unset.
     */
    private void showGrid() {
        if (getView() != null) {
            progressBar.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        }
    }

    public interface OnStickerSelectedListener {
        public void onStickerSelected(String stickerFile);
    }

    private class StickerGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return family != null && family.getParticipants() != null ? family.getParticipants().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return family != null && family.getParticipants() != null ? family.getParticipants().get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView sticker;
            // A recycled cell may still have a load running for its old position. Cancelling that
            // load and clearing the image stops the old sticker from landing in, or staying in,
            // this cell.
            if (convertView != null) {
                sticker = (ImageView) convertView;
                Picasso.with(getActivity()).cancelRequest(sticker);
                sticker.setImageDrawable(null);
            } else {
                sticker = new ImageView(getActivity());
            }
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(getResources().getDimensionPixelSize(R.dimen.item_height_large),
                    getResources().getDimensionPixelSize(R.dimen.item_height_large));
            sticker.setLayoutParams(params);
            String path = (String) getItem(position);
            if (path != null) {
                // Participant values are paths relative to the sticker directory. For example, a
                // value "a/b.png" is read from STICKERS_DIRECTORY + "a/b.png".
                path = StickerManager.STICKERS_DIRECTORY + path;
                File file = new File(path);
                // Files that are missing, or 500 bytes or smaller, are not loaded and the cell
                // stays blank. skipMemoryCache makes Picasso read each sticker from disk instead
                // of its memory cache.
                if (file.exists() && file.length() > 500) {
                    Picasso.with(getActivity()).load(file).skipMemoryCache().into(sticker, new Callback(){

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {

                        }
                    });
                }
            }
            return sticker;
        }
    }
}
