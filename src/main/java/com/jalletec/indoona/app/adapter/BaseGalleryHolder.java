/*
 * Base view holder for gallery cells that catches taps and long presses on the whole item view. It
 * forwards each one, with the holder's current adapter position, to listeners that a subclass
 * assigns after construction.
 */
package com.jalletec.indoona.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

abstract class BaseGalleryHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    protected OnItemClickListener clickListener;
    protected OnItemLongClickListener longClickListener;

    public BaseGalleryHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null)
            clickListener.onItemClick(v, getAdapterPosition());
    }

    @Override
    public boolean onLongClick(View v) {
        // With no long-click listener this returns false, so the long press is not consumed.
        return (longClickListener != null) ? longClickListener.onItemLongClick(v, getAdapterPosition()) : false;
    }

    interface OnItemClickListener {
        void onItemClick(View v, int pos);
    }

    interface OnItemLongClickListener {
        boolean onItemLongClick(View v, int pos);
    }
}
