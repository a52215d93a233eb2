/*
 * RecyclerView adapter that shows chat media transfers as grid cells and routes taps and long
 * presses to the owning media list fragment. setItems copies the list and refreshes the grid.
 * onCreateViewHolder builds holders wired to listeners that call back into the fragment, and
 * bindItem fills a holder from the transfer at its position. The layout inflater must be supplied
 * through setInflater before the first holder is created.
 */
package com.jalletec.indoona.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.fragment.ChatMediaListFragment;
import com.jalletec.indoona.core.util.LinkUtils;
import com.jalletec.indoona.core.message.Message2;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<BaseGalleryHolder> {

    List<Message2.TransferInfo> items = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    ChatMediaListFragment listener;

    /**
     * The fragment receives this adapter, the clicked view, the position and the item id on each
     * tap or long press.
     */
    public GalleryAdapter(ChatMediaListFragment listener, Context ctx) {
        this.context = ctx;
        this.listener = listener;
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setItems(List<Message2.TransferInfo> allItems) {
        items.clear();
        items.addAll(allItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Every item uses the single view type 0, which is the case onCreateViewHolder handles.
        int type = 0;
        return type;
    }
    @Override
    public BaseGalleryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseGalleryHolder.OnItemClickListener onClickListener = new BaseGalleryHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (listener != null)
                    listener.onItemClick(GalleryAdapter.this, v, position, getItemId(position));
            }
        };

        BaseGalleryHolder.OnItemLongClickListener onLongClickListener = new BaseGalleryHolder.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v, int position) {
                if (listener != null)
                    return listener.onItemLongClick(GalleryAdapter.this, v, position, getItemId(position));
                else return false;
            }
        };

        // Only view type 0 produces a holder, and getItemViewType always returns 0, so that case
        // is always the one taken.
        BaseGalleryHolder holder = null;
        View view;
        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.chat_gallery_item, parent,false);
                holder = new GalleryItemHolder(view, onClickListener, onLongClickListener);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseGalleryHolder holder, int position) {
        if (holder instanceof GalleryItemHolder) {
            bindItem(((GalleryItemHolder)holder), position);
        }
    }

    private void bindItem(GalleryItemHolder holder, int position) {
        // Drop any image load still pending for this recycled view
        Picasso.with(context).cancelRequest(holder.thumbnail);
        // Every visual part is reset first because holders are recycled and would otherwise keep
        // the previous item's image, video badge or caption.
        holder.thumbnail.setImageDrawable(null);
        holder.videoIcon.setVisibility(View.INVISIBLE);
        holder.description.setVisibility(View.INVISIBLE);
        // The transfer's url field holds the media kind here. Movie and picture load the
        // thumbnail's name through Picasso, and movie also shows the video badge. Sound and any
        // other kind use a fixed icon plus a caption built from the local path.
        if ("movie".equals(items.get(position).url)) {
            holder.videoIcon.setVisibility(View.VISIBLE);
            // Without a thumbnail name the cell stays blank after the reset.
            if(items.get(position).thumb!= null && !TextUtils.isEmpty(items.get(position).thumb.name))
                Picasso.with(context).load(items.get(position).thumb.name).into(holder.thumbnail);

        }else if("picture".equals(items.get(position).url)){
            if(items.get(position).thumb!= null && !TextUtils.isEmpty(items.get(position).thumb.name))
                Picasso.with(context).load(items.get(position).thumb.name).into(holder.thumbnail);
        }else if("sound".equals(items.get(position).url)){
            holder.thumbnail.setImageResource(R.drawable.ic_gallery_audiofile);
            if (!LinkUtils.isEmpty(items.get(position).localPath)){
                String name =stripExtension(items.get(position).localPath);
                holder.description.setText(name);
                holder.description.setVisibility(View.VISIBLE);

            }
        }else{
            holder.thumbnail.setImageResource(R.drawable.ic_gallery_otherfile);
            if (!LinkUtils.isEmpty(items.get(position).localPath)){
                String name =stripExtension(items.get(position).localPath);
                holder.description.setText(name);
                holder.description.setVisibility(View.VISIBLE);

            }
        }
        holder.itemView.setTag(0);
    }

    /**
     * Removes everything from the last dot on. For example, "clip.mp3" becomes "clip" and
     * "a.tar.gz" becomes "a.tar". "notes" and ".hidden" come back unchanged, because the dot must
     * be past index 0.
     */
    public String stripExtension (String str) {
        int pos = str.lastIndexOf(".");
        if (pos > 0) {
            str = str.substring(0, pos);
        }
        return str;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
