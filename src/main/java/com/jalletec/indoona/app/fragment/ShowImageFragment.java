/*
 * Shows one image full screen: hides the activity's action bar and loads the URL passed under
 * EXTRA_MEDIA_URL into the image view with Picasso.
 */
package com.jalletec.indoona.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.jalletec.indoona.R;

public class ShowImageFragment extends BaseFragment {
    /**
     * The key is prefixed with PhotoViewerFragment's canonical name, not this class's, so callers
     * must build it from this constant.
     */
    private static final String OWNER_CLASS_NAME = PhotoViewerFragment.class.getCanonicalName();
    public static final String EXTRA_MEDIA_URL = OWNER_CLASS_NAME+".EXTRA_MEDIA_URL";

    @Override
    public void onReady() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Nothing in this fragment shows the action bar again.
        getMainActivity().getSupportActionBar().hide();

        View rootView = inflater.inflate(R.layout.fragment_show_image, container, false);
        ImageView showImageImageView = (ImageView) rootView.findViewById(R.id.photo_iv);

        // Arguments must be set before the view is created, since the URL is read without a null
        // check.
        final String url = (String) this.getArguments().get(EXTRA_MEDIA_URL);
        Picasso.with(getActivity()).load(url).into(showImageImageView);

        return rootView;
    }

}
