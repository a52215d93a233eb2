/*
 * Lets the user pick up to a limit of gallery images and return their URIs. GalleryFragment drives
 * the selection through addImage, removeImage and containsImage, and this activity keeps the list,
 * a strip of 60dp thumbnails and the selected count in a custom action bar. Done returns the URIs
 * as a Uri array under EXTRA_IMAGE_URI_LIST, which getImageUris turns back into a Uri array. The
 * selection is saved in the instance state and rebuilt on recreation.
 */
package com.jalletec.indoona.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.giljulio.imagepicker.utils.ImageInternalFetcher;
import com.giljulio.imagepicker.model.Image;
import com.giljulio.imagepicker.ui.GalleryFragment;
import com.jalletec.indoona.R;

import java.util.ArrayList;
import java.util.List;

public class MultiImagePickerGalleryActivity extends BaseActivity implements
		View.OnClickListener, GalleryFragment.Callback {
	private static final String CLASS_NAME = MultiImagePickerGalleryActivity.class.getCanonicalName();

	@Override
	protected String getLogTag() {
		return CLASS_NAME;
	}

	public ImageInternalFetcher imageLoader;
	private List<Image> selectedImages;
	private LinearLayout selectedContainer;
	private TextView emptyView;
	private ImageButton upButton;
	private TextView titleView;
	private ActionBar actionBar;
	private MenuItem doneItem;
	private int maxSelection = 10;

	/**
	 * The caller must pass an intent that carries the extra; arraycopy fails if any element is not
	 * a Uri.
	 */
	public static Uri[] getImageUris(Intent extras) {
		Parcelable[] parcelableArrayExtra = extras.getParcelableArrayExtra("EXTRA_IMAGE_URI_LIST");
		Uri[] uris = new Uri[parcelableArrayExtra.length];
		System.arraycopy(parcelableArrayExtra, 0, uris, 0, parcelableArrayExtra.length);
		return uris;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multy_image_picker_gallery);
		selectedContainer = (LinearLayout) findViewById(R.id.selected_photos_container);
		emptyView = (TextView) findViewById(R.id.selected_photos_empty);
		emptyView.setVisibility(View.GONE);
		imageLoader = new ImageInternalFetcher(this, 500);
		if (getIntent() != null) {
			// The limit defaults to 10; a value of 0 or less removes the limit, because addImage
			// only enforces positive limits.
			maxSelection = getIntent().getIntExtra("EXTRA_MAX_SELECTION_COUNT", 10);
		}
		// The action bar views must exist before the restore below, because that path writes to
		// titleView.
		onRefresh();

		if (savedInstanceState != null) {
			selectedImages = savedInstanceState.<Image>getParcelableArrayList("EXTRA_IMAGES");
			// On restore the count and thumbnails are rebuilt and the gallery is refreshed; the
			// done item is usually still null here and gets enabled later in onPrepareOptionsMenu.
			if (selectedImages.size() > 0) {
				registerReadyReceiver();
				fireQueueServiceReady();
				for (Image selectedImage : selectedImages) {
					addThumbnail(selectedImage);
				}
			}
		} else {
			selectedImages = new ArrayList<>();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The raw cast holds because selectedImages is always an ArrayList, either created in
		// onCreate or restored from this same key.
		outState.putParcelableArrayList("EXTRA_IMAGES", (ArrayList)selectedImages);
	}

	private void onRefresh() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.view_actionbar_multiselect_view);
		View customActionView = actionBar.getCustomView();
		customActionView.setClickable(false);
		actionBar.setCustomView(customActionView);
		actionBar.setIcon(android.R.color.transparent);
		upButton = (ImageButton) customActionView.findViewById(R.id.ib_up_action_bar);
		upButton.setOnClickListener(this);
		titleView = (TextView) customActionView.findViewById(R.id.action_bar_title);
		titleView.setTextColor(getResources().getColor(R.color.white));
		customActionView.findViewById(R.id.llActionBar).setOnClickListener(this);
	}

	private void clearCurrentActivity() {
		titleView.setText(getText(R.string.attachment_savedphotosalbum_title));
		if (doneItem != null) {
			doneItem.setEnabled(false);
		}
	}

	/**
	 * Shows the current count as the title and enables the done item when it already exists.
	 */
	private void registerReadyReceiver() {
		if (selectedImages != null) {
			titleView.setText("" + selectedImages.size());
		}
		if (doneItem != null) {
			doneItem.setEnabled(true);
		}
	}

	@Override
	public boolean addImage(Image imageUri) {
		boolean ret = false;
		// With a limit of 1 and one image picked, the old image is removed and the gallery
		// refreshed before the new one is added. With a limit of 3 and three picked, a toast
		// appears and false is returned.
		if (maxSelection == 1 && maxSelection == selectedImages.size()) {
			// single selection: replace the current image
			if (selectedImages.contains(selectedImages.get(0))) {
				removeImage(selectedImages.get(0));
				fireQueueServiceReady();
			}
		} else if (maxSelection > 0 && maxSelection == selectedImages.size()) {
			Toast.makeText(this, R.string.image_picker_too_many_selected_images_alert, Toast.LENGTH_SHORT).show();
			return false;
		}
		if (selectedImages.add(imageUri)) {
			// The first selection also enables the done item.
			if (selectedImages.size() == 1) {
				registerReadyReceiver();
			}
			titleView.setText("" + selectedImages.size());
			addThumbnail(imageUri);
			ret = true;
		}
		return ret;
	}

	private void addThumbnail(Image imageUri) {
		View selectedThumb = LayoutInflater.from(this).inflate(R.layout.list_item_selected_thumbnail, null);
		ImageView thumb = (ImageView) selectedThumb.findViewById(R.id.selected_photo);
		// The tag holds the image's mUri value, so removeImage can find this view again when the image
		// is deselected.
		selectedThumb.setTag(imageUri.mUri);
		imageLoader.loadImage(imageUri.mUri, thumb);
		// Index 0 puts the newest thumbnail first.
		selectedContainer.addView(selectedThumb, 0);
		// Converts 60dp to pixels for the current density, for example 120px at density 2.0.
		int dpSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
		thumb.setLayoutParams(new FrameLayout.LayoutParams(dpSize, dpSize));
		if (selectedImages.size() > 0)
			selectedContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean removeImage(Image imageUri) {
		// Removal depends on Image equality, and only an image that was actually in the list
		// updates the title and the strip.
		if (selectedImages.remove(imageUri)) {
			if (selectedImages.size() == 0) {
				clearCurrentActivity();
			} else {
				titleView.setText("" + selectedImages.size());
			}

			// Only the first view whose tag equals the image's mUri is removed.
			for (int i = 0; i < selectedContainer.getChildCount(); i++) {
				if (selectedContainer.getChildAt(i).getTag().equals(imageUri.mUri)) {
					selectedContainer.removeViewAt(i);
					break;
				}
			}

			if (selectedImages.size() == 0) {
				selectedContainer.setVisibility(View.GONE);
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean containsImage(Image imageUri) {
		return selectedImages.contains(imageUri);
	}

	@Override
	public void loadImage(final Object image, ImageView imageView) {
		imageLoader.loadImage(image, imageView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.multi_image_picker_gallery_activity, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The done item is captured here so later selection changes can toggle it directly.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getItemId() == R.id.action_done) {
				doneItem = item;
				if (selectedImages != null && selectedImages.size() > 0) {
					doneItem.setEnabled(true);
				} else {
					doneItem.setEnabled(false);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_done) {
			// Done with nothing selected consumes the tap without finishing.
			if (selectedImages.size() == 0) {
				return true;

			} else {
				Uri[] imageUris = new Uri[selectedImages.size()];
				int i = 0;
				for (Image photoUri : selectedImages) {
					imageUris[i++] = photoUri.mUri;
				}
				Intent data = new Intent();
				data.putExtra("EXTRA_IMAGE_URI_LIST", imageUris);
				setResult(Activity.RESULT_OK, data);
				finish();
				return true;
			}
		} else if (id == android.R.id.home) {
			// Home finishes with RESULT_CANCELED and no data.
			setResult(Activity.RESULT_CANCELED, null);
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// With no selection, the up button or the title area goes back. With a selection, the up
		// button clears it instead of leaving, and the title area does nothing.
		if (selectedImages.size() == 0) {
			if (v.getId() == R.id.ib_up_action_bar) {
				onBackPressed();
			} else if (v.getId() == R.id.llActionBar) {
				onBackPressed();
			}
		} else {
			if (v.getId() == R.id.ib_up_action_bar) {
				clearCurrentActivity();
				selectedContainer.removeAllViews();
				fireQueueServiceReady();
				selectedImages.clear();
			}
		}
	}

	/**
	 * Asks the gallery fragment to refresh so its display follows the current selection.
	 */
	private void fireQueueServiceReady() {
		((GalleryFragment) getSupportFragmentManager().findFragmentById(R.id.gallery_fragment)).refresh();
	}
}
