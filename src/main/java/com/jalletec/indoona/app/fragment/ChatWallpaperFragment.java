/*
 * Lets the user pick a chat wallpaper from five built-in drawables and hands the choice back to
 * the hosting activity. onCreate restores the selected drawable's entry name and index from saved
 * state or, on first creation, reads the entry name from the arguments, and onSaveInstanceState
 * writes them back under the same keys. onCreateView builds one thumbnail item per drawable, shows
 * the selected drawable in the preview and shows its checkmark when the index is known. Each
 * thumbnail's click handler updates the shared selection fields, the preview and the checkmarks.
 * The done menu item passes the selection to finishWithResult, which sets the activity result and
 * finishes the activity.
 */
package com.jalletec.indoona.app.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to show and manage new custom background.
 */
public class ChatWallpaperFragment extends BaseFragment {

	/**
	 * The canonical class name prefixes both extra keys, so they are tied to this class.
	 */
	private static final String TAG = ChatWallpaperFragment.class.getCanonicalName();

	private View rootView;

	public static final String EXTRA_BACKGROUND_RES = TAG + ".EXTRA_BACKGROUND_RES";
	public static final String EXTRA_BACKGROUND_INDEX = TAG + ".EXTRA_BACKGROUND_INDEX";

	/**
	 * Holds a drawable resource entry name from getResourceEntryName, not a numeric id;
	 * onCreateView turns it back into an id with getIdentifier.
	 */
	private String selectedBackgroundId = null;
	/**
	 * Index into checkmarkViews and backgroundNames, set by a thumbnail click or by restored
	 * state; -1 means no thumbnail was picked, even when selectedBackgroundId came from the
	 * arguments.
	 */
	private int selectedIndex = -1;

	private ImageView previewImage;

	String[] backgroundNames = null;

	LinearLayout galleryContainer;
	/**
	 * One entry per wallpaper item in creation order, so position i in checkmarkViews belongs to
	 * the i-th drawable added in onCreateView.
	 */
	List<ImageView> checkmarkViews = new ArrayList<ImageView>();
	List<ImageView> thumbnailViews = new ArrayList<ImageView>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Saved state takes priority over the arguments. The index is read only when present,
		// because onSaveInstanceState writes it only when it is not -1.
		if (savedInstanceState != null) {
			selectedBackgroundId = savedInstanceState.getString(EXTRA_BACKGROUND_RES);
			if (savedInstanceState.containsKey(EXTRA_BACKGROUND_INDEX)) {
				selectedIndex = savedInstanceState.getInt(EXTRA_BACKGROUND_INDEX);
			}
		} else if (getArguments().containsKey(EXTRA_BACKGROUND_RES)) {
			// The arguments carry only the entry name, so selectedIndex stays -1 and no checkmark
			// shows until a thumbnail is clicked.
			selectedBackgroundId = getArguments().getString(EXTRA_BACKGROUND_RES);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A key is left out when its value is unset, and onCreate reads that back as null or,
		// through containsKey, as -1.
		if (selectedBackgroundId != null) {
			outState.putString(EXTRA_BACKGROUND_RES, selectedBackgroundId);
		}
		if (selectedIndex != -1) {
			outState.putInt(EXTRA_BACKGROUND_INDEX, selectedIndex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_gallery_background, container, false);

		getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getMainActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
		getMainActivity().getSupportActionBar().setTitle(getResources().getString(R.string.settings_wallpapers_choosing_title));

		galleryContainer = (LinearLayout) rootView.findViewById(R.id.gallery_background);
		// Cleared before the items are added, so checkmark indexes start at 0 each time the view
		// is rebuilt.
		checkmarkViews.clear();
		// The order of these five calls fixes the indexes: the third item is chat_wallpaper_15, so
		// clicking it sets selectedIndex to 2, and finishWithResult reads backgroundNames[2] for
		// its name.
		galleryContainer.addView(createWallpaperItem(R.drawable.chat_wallpaper_02));
		galleryContainer.addView(createWallpaperItem(R.drawable.chat_wallpaper_09));
		galleryContainer.addView(createWallpaperItem(R.drawable.chat_wallpaper_15));
		galleryContainer.addView(createWallpaperItem(R.drawable.chat_wallpaper_27));
		galleryContainer.addView(createWallpaperItem(R.drawable.chat_wallpaper_30));

		// Localized names for chat wallpapers
		backgroundNames = getMainActivity().getResources().getStringArray(R.array.ListBackgroundsChat);

		previewImage = (ImageView) rootView.findViewById(R.id.sfondo_preview);

		if (selectedBackgroundId != null && previewImage != null) {
			// Maps the stored entry name back to a drawable id within the app's package.
			int currentResourceId = Indoona.getAppContext().getResources().getIdentifier(
					selectedBackgroundId, "drawable", getMainActivity().getPackageName());

			previewImage.setImageResource(currentResourceId);
			// The checkmark is shown only when the index is known. A selection that came only from
			// the arguments updates the preview but shows no checkmark.
			if (selectedIndex != -1) {
				checkmarkViews.get(selectedIndex).setVisibility(View.VISIBLE);
			}
		}

		return rootView;
	}

	/**
	 * Builds a fixed-size LinearLayout around a RelativeLayout that stacks the thumbnail and an
	 * initially invisible checkmark. It appends both views to the lists, so the order of calls
	 * sets each item's index.
	 */
	public View createWallpaperItem(final int resourceId) {
		LinearLayout layout = new LinearLayout(getMainActivity().getApplicationContext());
		ViewGroup.LayoutParams paramsLayout = new ViewGroup.LayoutParams(
				(int) (getResources().getDimension(R.dimen.background_chat_layout_width)),
				(int) (getResources().getDimension(R.dimen.background_chat_layout_height)));

		layout.setLayoutParams(paramsLayout);
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setGravity(Gravity.CENTER);

		RelativeLayout imageContainerLayout = new RelativeLayout(getMainActivity().getApplicationContext());
		ViewGroup.LayoutParams resultContainerParams = new ViewGroup.LayoutParams(
				(int) (getResources().getDimension(R.dimen.background_chat_layout_width)),
				(int) (getResources().getDimension(R.dimen.background_chat_layout_height)));
		imageContainerLayout.setLayoutParams(resultContainerParams);

		imageContainerLayout.setBackgroundColor(Color.TRANSPARENT);
		imageContainerLayout.setGravity(Gravity.CENTER);

		ViewGroup.LayoutParams checkmarkParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		final ImageView checkmark = new ImageView(getMainActivity().getApplicationContext());
		checkmark.setLayoutParams(checkmarkParams);
		checkmark.setScaleType(ImageView.ScaleType.CENTER_CROP);
		checkmark.setImageResource(R.drawable.ic_action_check);

		int margins = (int) getResources().getDimension(R.dimen.margin_standard_4dp);
		checkmark.setPadding(margins, margins, margins, margins);
		checkmark.setVisibility(View.INVISIBLE);

		ViewGroup.LayoutParams paramsImage = new ViewGroup.LayoutParams(
				(int) (getResources().getDimension(R.dimen.background_chat_image_width)),
				(int) (getResources().getDimension(R.dimen.background_chat_image_height)));

		ImageView picture = new ImageView(getMainActivity().getApplicationContext());
		picture.setLayoutParams(paramsImage);
		picture.setScaleType(ImageView.ScaleType.CENTER_CROP);

		picture.setPadding(margins, margins, margins, margins);
		picture.setBackgroundColor(getResources().getColor(R.color.black_text_hint_disabled));

		Bitmap bitmap = null;
		// Decoding a full-size drawable can exhaust memory. On OutOfMemoryError the thumbnail
		// keeps only its background colour, but it stays clickable.
		try {
			bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
		} catch (OutOfMemoryError e) {
			// nothing to do
		}
		if (bitmap != null) {
			picture.setImageBitmap(bitmap);
		}

		picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the entry name rather than the id, so the value can be saved in the
				// Bundle and resolved again with getIdentifier.
				selectedBackgroundId = Indoona.getAppContext().getResources().getResourceEntryName(resourceId);
				previewImage.setImageResource(resourceId);
				checkmark.setVisibility(View.VISIBLE);
				// Hides every other checkmark and records this one's position, so at most one
				// checkmark is visible and selectedIndex points at it.
				for (int i = 0; i < checkmarkViews.size(); i++) {
					if(!checkmark.equals(checkmarkViews.get(i))) {
						checkmarkViews.get(i).setVisibility(View.INVISIBLE);
					} else {
						selectedIndex = i;
					}
				}
			}
		});

		thumbnailViews.add(picture);
		// The picture is added before the checkmark, so the RelativeLayout draws the checkmark on
		// top of it.
		imageContainerLayout.addView(thumbnailViews.get(thumbnailViews.size() - 1));
		checkmarkViews.add(checkmark);
		imageContainerLayout.addView(checkmarkViews.get(checkmarkViews.size() - 1));
		layout.addView(imageContainerLayout);
		return layout;
	}

	@Override
	public void onReady() {
		if (getMainActivity() != null) {
		}
	}

	/**
	 * Sets RESULT_OK only when both an entry name and an index exist. With a selection that came
	 * only from the arguments, the index is -1 and the activity finishes without a result. The
	 * extra keys are literal strings, not the EXTRA_ constants.
	 */
	public void finishWithResult(String resourceId) {
		Intent intent = new Intent();
		if (resourceId != null && selectedIndex != -1) {
			intent.putExtra("EXTRA_BACKGROUND_ID", resourceId);
			if (backgroundNames != null) {
				intent.putExtra("EXTRA_BACKGROUND_NAME", backgroundNames[selectedIndex]);
			}
			getMainActivity().setResult(BaseActivity.RESULT_OK, intent);
			getMainActivity().finish();
		} else {
			getMainActivity().finish();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.gallery_background_fragment, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean handled;
		// Up finishes the activity without setting a result.
		if (item.getItemId() == android.R.id.home) {
			getMainActivity().finish();
			handled = true;
		} else {
			// Done calls finishWithResult and still falls through to the superclass handler for
			// the return value.
			if (item.getItemId() == R.id.done) {
				finishWithResult(selectedBackgroundId);
			}
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
