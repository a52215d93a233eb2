/*
 * Concrete gallery cell holder that looks up the thumbnail image, the video badge and the caption
 * view once. It also stores the click and long-click listeners that the base class forwards to.
 */
package com.jalletec.indoona.app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalletec.indoona.R;

class GalleryItemHolder extends BaseGalleryHolder {

    ImageView thumbnail;
    ImageView videoIcon;

    TextView description = (TextView) itemView.findViewById(R.id.file_description);

    public GalleryItemHolder(View itemView,
                          OnItemClickListener onClickListener,
                          OnItemLongClickListener onLongClickListener) {
        super(itemView);
        thumbnail = (ImageView) itemView.findViewById(R.id.grid_item_image);
        videoIcon = (ImageView) itemView.findViewById(R.id.video_icon);
        description = (TextView) itemView.findViewById(R.id.file_description);
        // Assigned here because the base constructor registers the item view for clicks but leaves
        // these listener fields empty.
        this.clickListener = onClickListener;
        this.longClickListener = onLongClickListener;
    }

}
