package com.jalletec.indoona.app.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Row holder of the roster lists: taps and long taps on the row go to the listeners with the
 * row's adapter position.
 */
public abstract class ClickableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    protected OnItemClickListener clickListener;
    protected OnItemLongClickListener longClickListener;

    public ClickableViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (clickListener != null) {
            clickListener.onItemClick(view, getAdapterPosition());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Without a listener the long click is not consumed.
        if (longClickListener != null) {
            return longClickListener.onItemLongClick(view, getAdapterPosition());
        }
        return false;
    }
}
