/*
 * Shows a single image, loaded by Picasso from the Uri stored in the arguments under
 * MEDIA_URI_KEY, with the action bar hidden.
 */
package com.jalletec.indoona.app.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.jalletec.indoona.R;

public class PhotoViewerFragment extends BaseFragment {

	private static final String TAG = PhotoViewerFragment.class.getCanonicalName();
	// Uri of the media to show
	public static final String MEDIA_URI_KEY = TAG + ".EXTRA_MEDIA_URI";

	@Override
	public void onReady() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Hiding is skipped when getMainActivity() or its support action bar is null.
		if ((getMainActivity() != null)
				&& (getMainActivity().getSupportActionBar() != null)) {
			getMainActivity().getSupportActionBar()
					.hide();

		}

		View mView = inflater.inflate(R.layout.fragment_photo_viewer, container, false);
		ImageView imageView = (ImageView) mView.findViewById(R.id.photo_iv);
		// Arguments must be set. A missing key gives null and leaves the image view empty, and
		// otherwise Picasso fills it asynchronously.
		Uri mediaUri = (Uri) getArguments().get(MEDIA_URI_KEY);
		if (mediaUri != null) {
			Picasso.with(getActivity()).load(mediaUri).into(imageView);
			
		}

		return mView;
	}




}
