/*
 * Shows the details of one sticker family along with the single action that fits its current
 * state: a downloaded mark, a progress bar, a price to buy, or a download button. The family
 * arrives as a serialized argument, and onCreateDialog swaps it for StickerManager's latest copy
 * with the same key. A local broadcast receiver is registered in onCreate and unregistered in
 * onDestroy. On any listed download, uninstall or failure action it refetches the family and
 * reruns bindActions on the stored content view, so the action area updates while the dialog is
 * open.
 */
package com.jalletec.indoona.app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog.Builder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.helpers.UiUtils;
import com.jalletec.indoona.core.analytics.StickerManager;
import com.jalletec.indoona.core.model.Conversation;

@SuppressLint("ValidFragment")
public class StickerFamilyDialog extends BaseAlertDialog {

    Conversation family;
    View contentView;
    private BroadcastReceiver receiver;
    
    /**
     * Returns only the arguments Bundle; onCreateDialog casts the EXTRA_STICKER_FAMILY entry back
     * to Conversation and relies on it being present.
     */
    public static Bundle newInstance(Conversation family) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("EXTRA_STICKER_FAMILY", family);
        return arguments;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setCancelable(true);
        
        // The receiver reads nothing from the intent but its action, so it refetches the family by
        // key to pick up the manager's current state.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(StickerManager.ACTION_FAMILY_DOWNLOADED.equals(action) ||
                   StickerManager.ACTION_FAMILY_DOWNLOADING.equals(action) ||
                   StickerManager.ACTION_FAMILY_UNINSTALLED.equals(action) ||
                   StickerManager.ACTION_FAMILY_DOWNLOAD_FAILED.equals(action) ||
                   StickerManager.ACTION_FAMILY_PURCHASE_FAILED.equals(action)) {
                     
                    String key = family.getKey();
                    family = StickerManager.getInstance().getFamily(key);
                    // contentView is null until onCreateDialog has run; bindActions then does
                    // nothing, and onCreateDialog later binds from the fresh state.
                    bindActions(contentView);
                }
            }
        };
        
        final IntentFilter filter = new IntentFilter();
        filter.addAction(StickerManager.ACTION_FAMILY_DOWNLOADING);
        filter.addAction(StickerManager.ACTION_FAMILY_DOWNLOADED);
        filter.addAction(StickerManager.ACTION_FAMILY_UNINSTALLED);
        filter.addAction(StickerManager.ACTION_FAMILY_DOWNLOAD_FAILED);
        filter.addAction(StickerManager.ACTION_FAMILY_PURCHASE_FAILED);
        
        // Paired with unregistration in onDestroy, so events reach the dialog from creation to
        // destruction, not only while it is shown.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Builder builder = new Builder(getActivity(), getTheme());
        // Read the key from the arguments each time the dialog is built, then take the manager's
        // latest state for it so a rebuilt dialog shows the current state.
        family = (Conversation) getArguments().getSerializable("EXTRA_STICKER_FAMILY");
        Conversation latest = StickerManager.getInstance().getFamily(family.getKey());
        if (latest != null) {
            family = latest;
        }
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_sticker_family_details_view, null);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        Picasso.with(getActivity()).load(family.getThumbLocalPath()).resizeDimen(R.dimen.stickers_shop_list_icon_width, R.dimen.stickers_shop_list_icon_height).into(icon);
        ImageView badge = (ImageView) view.findViewById(R.id.badge);
        // INVISIBLE rather than GONE keeps the badge's space, so the layout is the same with or
        // without it.
        if (family.isNotify()) {
             badge.setVisibility(View.VISIBLE);
        } else {
             badge.setVisibility(View.INVISIBLE);
        }
        ImageView preview = (ImageView) view.findViewById(R.id.preview_iv);
        Picasso.with(getActivity()).load(family.getFullLocalPath()).into(preview);
        ((TextView)view.findViewById(R.id.label_primary)).setText(family.getTitle());
        ((TextView)view.findViewById(R.id.label_secondary)).setText(family.getPreview());
        ((TextView)view.findViewById(R.id.description_tv)).setText(family.getSubtitle());
        bindActions(view);
        // Stored so the broadcast receiver can rebind the action views of this same layout.
        contentView = view;
        builder.setView(view);
        return builder.create();
    }
    
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroy();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Touches outside the dialog cancel it, in addition to the cancelable setting from
        // onCreate.
        getDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    private void bindActions(View view){
        if(view != null) {
            TextView buyText = (TextView)view.findViewById(R.id.buy_tv);
            ImageView downloadIcon = (ImageView)view.findViewById(R.id.download_iv);
            ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
            // All three views must exist in the layout; if any is missing, the action area is left
            // untouched.
            if(downloadIcon != null && buyText != null && progressBar != null) {
                // Every view is hidden first so that on a rebind only the one chosen below is
                // visible, whatever the previous state showed.
                downloadIcon.setVisibility(View.GONE);
                buyText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                
                // Cases are checked in the order hidden, archived, createdAt of 0, otherwise; the
                // first match wins, so an archived family never shows a price.
                if(family.isHidden()) {
                    downloadIcon.setVisibility(View.VISIBLE);
                    downloadIcon.setImageResource(R.drawable.ic_action_downloaded);
                    downloadIcon.setBackgroundResource(UiUtils.getStyledResourceId(getActivity(), R.attr.selectableItemBackgroundBorderless, 0));
                    downloadIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getDialog().dismiss();
                        }
                    });
                } else {
                    if(family.isArchived()) {
                        // Only the progress bar is shown and no visible view has a click handler
                        // in this state.
                        progressBar.setVisibility(View.VISIBLE);
                    } else {
                        if(family.getCreatedAt() == 0) {
                            buyText.setVisibility(View.VISIBLE);
                            
                            // A scale of 0 shows the free label; any other value is put as text
                            // into the price string, for example 2 fills it with "2".
                            if(family.getScale() == 0) {
                                buyText.setText(R.string.sticker_shop_price_free);
                            } else {
                                buyText.setText(getString(R.string.sticker_shop_price_euro, String.valueOf(family.getScale())));
                            }
                            buyText.setOnClickListener(new View.OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    // Reads the family field at click time, not at bind time, so
                                    // it uses whatever copy the receiver last stored.
                                    StickerManager.getInstance().purchaseFamily(family);
                                }
                            });
                        } else {
                            downloadIcon.setVisibility(View.VISIBLE);
                            downloadIcon.setImageResource(R.drawable.ic_action_download_inverse);
                            downloadIcon.setBackgroundResource(UiUtils.getStyledResourceId(getActivity(), R.attr.selectableItemBackgroundBorderless, 0));
                            downloadIcon.setOnClickListener(new View.OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    StickerManager.getInstance().downloadFamily(family, 0L);
                                }
                            });
                        }
                    }
                }
            }
        }
    }
}
