/*
 * Pages through a list of remote picture URLs in a ViewPager, starting at a chosen index. The
 * index and the list come from saved state, or else from arguments built with newArguments.
 * onSaveInstanceState writes the same keys back, using the pager's current page as the index. The
 * inner adapter inflates one page per URL and loads its bitmap with Picasso into a target that
 * sets it on a zoomable image view.
 */
package com.jalletec.indoona.app.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.widget.ZoomableImageView;

import java.util.ArrayList;

public class RemotePicturesGalleryFragment extends BaseFragment {

	private static final String TAG = RemotePicturesGalleryFragment.class.getCanonicalName();
	// Integer value representing the index to show first
	public static final String SHOWN_INDEX_KEY = TAG + ".EXTRA_SHOWN_INDEX";
	// ArrayList of String representing the urls of the pictures to show
	public static final String URL_LIST_KEY = TAG + ".EXTRA_URL_LIST";
	
	/**
	 * The page to open first; it is refreshed from the pager only when state is saved.
	 */
	private int shownIndex = 0;
	private ArrayList<String> urlList = new ArrayList<String>();
	private PicturesPagerAdapter adapter;
	private ViewPager viewPager;

	
	/**
	 * Builds the bundle that onCreate reads; for example, newArguments(2, urls) opens on the third
	 * URL.
	 */
	public static Bundle newArguments(int shownIndex, ArrayList<String> urls) {
		Bundle args = new Bundle();
		args.putInt(SHOWN_INDEX_KEY, shownIndex);
		args.putStringArrayList(URL_LIST_KEY, urls);
		return args;
	}
	
	@Override
	public void onReady() {
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Saved state takes precedence: the arguments are read only when there is no saved
        // state.
        if (savedInstanceState != null) {
        	shownIndex = savedInstanceState.getInt(SHOWN_INDEX_KEY);
        	urlList = savedInstanceState.getStringArrayList(URL_LIST_KEY);
        }
        else if (getArguments() != null) {
        	shownIndex = getArguments().getInt(SHOWN_INDEX_KEY);
        	urlList = getArguments().getStringArrayList(URL_LIST_KEY);
        }
        
        // The adapter reads the urlList field on every call rather than a copy, so it sees
        // whichever list onCreate assigned.
        adapter = new PicturesPagerAdapter();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view =  inflater.inflate(getLayoutResId(), container, false);
    	viewPager = (ViewPager) view.findViewById(R.id.view_pager);
    	viewPager.setAdapter(adapter);
    	// Passing false jumps straight to the page without a scroll animation.
    	viewPager.setCurrentItem(shownIndex, false);
    	return view;
    }
    
    /**
     * A subclass may return another layout, provided it has a ViewPager with id view_pager.
     */
    protected int getLayoutResId() {
        return R.layout.fragment_remote_pictures_gallery;
    }

    /**
     * Storing the page the user is on means a recreated gallery reopens there instead of at the
     * original index.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // put current item position
    	shownIndex = viewPager.getCurrentItem();
    	outState.putInt(SHOWN_INDEX_KEY, shownIndex);
    	outState.putStringArrayList(URL_LIST_KEY, urlList);
        super.onSaveInstanceState(outState);
    }

	private class PicturesPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return urlList.size();
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			// Each page is inflated without a parent and then added to the container by hand.
			LayoutInflater inflater = getLayoutInflater(getArguments()); 
			View slideView = inflater.inflate(R.layout.view_remote_pictures_gallery_item, null, false);
			final ZoomableImageView imageView = (ZoomableImageView) slideView.findViewById(R.id.image);
			
			String pictureUri = urlList.get(position);
			
			// set picture
			Target picassoTarget = new Target() {
				
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					
					// set the resource
					imageView.setImageBitmap(bitmap);
				}
				// A failed load leaves the page blank.
				@Override
				public void onBitmapFailed(Drawable errorDrawable) {
					
				}
				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
					
				}
			};
			
			// save latest target, to avoid making it collected
			imageView.setTag(picassoTarget);
			
			Picasso.with(Indoona.getAppContext())
				.load(pictureUri)
				.into(picassoTarget);	
			
			container.addView(slideView);
			// The page view itself is the key object given to the pager. That is why
			// isViewFromObject compares by identity and destroyItem casts the object back to a
			// View.
			return slideView;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
