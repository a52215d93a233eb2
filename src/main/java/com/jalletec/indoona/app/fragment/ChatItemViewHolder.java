/*
 * Holds the views of one chat row and hands the click listeners to ClickableViewHolder.
 */
package com.jalletec.indoona.app.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalletec.indoona.R;

/**
 * A roster row (view_chat_list_item): avatar, unread badge, name, last message preview and date.
 */
public class ChatItemViewHolder extends ClickableViewHolder {
    public ImageView avatarView;
    public ImageView badgeView;
    public TextView nameView;
    public TextView previewView;
    public TextView dateView;

    /**
     * The base constructor registers this holder for taps and long taps. It reads the listeners
     * only when a tap happens, so assigning them after super still takes effect.
     */
    public ChatItemViewHolder(View itemView, OnItemClickListener clickListener, OnItemLongClickListener longClickListener) {
        super(itemView);
        avatarView = (ImageView) itemView.findViewById(R.id.avatar_iv);
        badgeView = (ImageView) itemView.findViewById(R.id.ivBadge);
        nameView = (TextView) itemView.findViewById(R.id.name_tv);
        previewView = (TextView) itemView.findViewById(R.id.message_preview_tv);
        dateView = (TextView) itemView.findViewById(R.id.date_tv);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }
}
