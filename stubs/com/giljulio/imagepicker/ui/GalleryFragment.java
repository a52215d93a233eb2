// Stands in for the image picker's com.giljulio.imagepicker.ui.GalleryFragment (a modified copy of
// an image-picker library that no registry serves): a grid of the device's images, newest first,
// read from MediaStore. A tap selects or deselects an image through the hosting activity, which
// keeps the selection and loads the thumbnails.
package com.giljulio.imagepicker.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.giljulio.imagepicker.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends Fragment {

    /**
     * Implemented by the activity that hosts the gallery: it holds the selection.
     */
    public interface Callback {
        /** Returns whether the image was added to the selection. */
        boolean addImage(Image image);

        /** Returns whether the image was in the selection and has left it. */
        boolean removeImage(Image image);

        boolean containsImage(Image image);

        void loadImage(Object image, ImageView imageView);
    }

    private Callback host;
    private final List<Image> images = new ArrayList<Image>();
    private BaseAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (Callback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loadImages();
        final int cellSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
        GridView grid = new GridView(getActivity());
        grid.setColumnWidth(cellSize);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Image getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = new ImageView(parent.getContext());
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellSize));
                }
                Image image = getItem(position);
                // A selected image is shown faded.
                view.setAlpha(host.containsImage(image) ? 0.5f : 1f);
                host.loadImage(image.mUri, view);
                return view;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Image image = images.get(position);
                if (host.containsImage(image)) {
                    host.removeImage(image);
                } else {
                    host.addImage(image);
                }
                adapter.notifyDataSetChanged();
            }
        });
        return grid;
    }

    /**
     * Redraws the grid after the host has changed its selection by itself.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void loadImages() {
        images.clear();
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                images.add(new Image(Uri.fromFile(new File(cursor.getString(0)))));
            }
        } finally {
            cursor.close();
        }
    }
}
