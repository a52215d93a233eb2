/*
 * Shows one item of a swipe gallery described by a TransferInfo, choosing the layout from the
 * descriptor's url field. The layouts are a zoomable picture, a video thumbnail, or an audio or
 * generic file icon with its name and size. The descriptor arrives in newInstance's arguments and
 * is saved again under the same key. onCreate copies its fields into plain fields, which
 * onCreateView then uses. When the host activity implements GalleryItemListener, taps are reported
 * to it: the picture asks for a refresh, the play icon for playback and the generic icon for
 * opening the file.
 */
package com.jalletec.indoona.app.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.widget.ZoomableImageView;
import com.jalletec.indoona.core.message.Message2.TransferInfo;
import com.jalletec.indoona.core.util.Logger;
import org.apache.commons.io.FileUtils;

import java.util.ArrayList;

public class SwipeGalleryItemFragment extends Fragment {
	
	private String pictureUrl;
	private String mediaType;
	private long fileSize;
	private String fileName;
	private String thumbnailUrl;
    private ZoomableImageView imageView;
    /**
     * Set through newInstance and kept only in this field, not in the saved state. A fragment
     * recreated by the system has no zoom listener until setZoomListener is called again.
     */
    ZoomableImageView.ZoomListener zoomListener; 
    /**
     * Set in onAttach only when the activity implements GalleryItemListener. Every use is
     * null-checked, so without it taps do nothing.
     */
    private GalleryItemListener galleryListener;
    private TransferInfo descriptor;
    
    /**
     * Keeps each Picasso Target started for the current view, including the thumbnail fallback, so
     * a pending load keeps its callback until it finishes.
     */
    ArrayList<Target> pendingTargets = new ArrayList<Target>();
	
    /**
     * Return a new, properly initialized instance of this class
     */
    public static SwipeGalleryItemFragment newInstance(TransferInfo remoteFileDescriptor, ZoomableImageView.ZoomListener listener) {

    	SwipeGalleryItemFragment fragment = new SwipeGalleryItemFragment();
		Bundle args = new Bundle();
		// Uses the same key that onSaveInstanceState writes, so onCreate reads either bundle the
		// same way.
		args.putSerializable("EXTRA_REMOTE_FILE_DESCRIPTOR", remoteFileDescriptor);
		fragment.setArguments(args);
		fragment.setZoomListener(listener);
		return fragment;
    }
    
    
    
    /**
     * onFileClicked receives the original name and the local path; onPlayMedia receives the media
     * type string and the original name.
     */
    public interface GalleryItemListener {
    	public void onRefresh();
    	public void onFileClicked(String originalUrl, String localPath);
    	public void onPlayMedia(String mediaType, String originalUrl);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putSerializable("EXTRA_REMOTE_FILE_DESCRIPTOR", descriptor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        
        // Saved state wins over arguments. The descriptor and its original must be non-null, or
        // the reads below throw.
        if(savedInstanceState != null) {
        	descriptor = (TransferInfo) savedInstanceState.getSerializable("EXTRA_REMOTE_FILE_DESCRIPTOR");
        }
        else {
        	descriptor = (TransferInfo) getArguments().getSerializable("EXTRA_REMOTE_FILE_DESCRIPTOR");
        }
        
    	// pictureUrl takes original.name, mediaType takes the descriptor's url, fileSize takes
    	// original.size and fileName takes localPath. thumbnailUrl stays null unless a thumb with
    	// a name exists.
    	this.pictureUrl = descriptor.original.name;
    	this.mediaType = descriptor.url;
    	this.fileSize = descriptor.original.size;
    	this.fileName = descriptor.localPath;
    	
    	if (descriptor.thumb != null && descriptor.thumb.name != null)
    		this.thumbnailUrl = descriptor.thumb.name;
    }
    
    @Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		
		// A host that does not implement the interface leaves galleryListener null.
		if (activity instanceof GalleryItemListener) {
			galleryListener = (GalleryItemListener) activity;
		}
	}
    
    public TransferInfo getDescriptor() {

    	return this.descriptor;
    }
    
	public void setZoomListener(ZoomableImageView.ZoomListener listener) {

		zoomListener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.swipe_gallery_item, container, false);
		
        imageView = (ZoomableImageView) rootView.findViewById(R.id.gallery_image);		
        imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (galleryListener != null)
            		galleryListener.onRefresh();
			}
		});
    	// Targets from an earlier view are dropped before this view starts its own loads.
    	pendingTargets.clear();
		
		ImageView videoImageView = (ImageView) rootView.findViewById(R.id.gallery_image_video);	
    	ImageView otherImageView = (ImageView) rootView.findViewById(R.id.gallery_image_other);
    	// These locals shadow the fileName and fileSize fields, which is why the code below reads
    	// the fields through this or SwipeGalleryItemFragment.this.
    	TextView fileName = (TextView) rootView.findViewById(R.id.file_description);
    	TextView fileSize = (TextView) rootView.findViewById(R.id.file_description_size);
    	
    	// allow up to three lines for the file name
    	fileName.setEllipsize(TextUtils.TruncateAt.END);
    	fileName.setMaxLines(3);
		
        if (zoomListener != null)
        	imageView.setListner(zoomListener);	
	    
        // String.matches tests the whole string as a regular expression, so only a mediaType of
        // exactly "picture" takes this branch. A value such as "pictures" matches none of the
        // three names and falls through to the generic file branch.
        if (mediaType != null && mediaType.matches("picture")) {
        	
        	otherImageView.setVisibility(View.INVISIBLE);
        	videoImageView.setVisibility(View.INVISIBLE);
        	imageView.setVisibility(View.VISIBLE);
        	
        	// set picture
        	if (pictureUrl != null) {
        		
        	    Target picassoTarget = new Target() {
        			
        			@Override
        			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        				
        				// set the resource
        				imageView.setImageBitmap(bitmap);
        				Logger.log("PICASSO", "ok loading");
        			}
        			// When the full picture fails, the thumbnail is loaded into a second target,
        			// which is also kept in pendingTargets.
        			@Override
        			public void onBitmapFailed(Drawable errorDrawable) {

        				Logger.log("PICASSO", "error loading");
        				
						// fall back to the thumbnail
		        		Target thumbTarget = new Target() {
							
							@Override
							public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
								
		        				imageView.setImageBitmap(bitmap);	
		        				Logger.log("PICASSO", "ok loading");
							}
							@Override
							public void onBitmapFailed(Drawable errorDrawable) {
								Log.w("PICASSO", "error loading");
							}
							@Override
							public void onPrepareLoad(Drawable placeHolderDrawable) {
							}
						};
						
						// save latest target, to avoid making it collected
						pendingTargets.add(thumbTarget);
	        			
	        			Picasso.with(Indoona.getAppContext())
	        				.load(thumbnailUrl)
	        				.into(thumbTarget);	
        			}
        			@Override
        			public void onPrepareLoad(Drawable placeHolderDrawable) {
        			}
        		};
        		
				// save latest target, to avoid making it collected
				pendingTargets.add(picassoTarget);
        		
        		Picasso.with(Indoona.getAppContext())
        			.load(pictureUrl).into(picassoTarget);	
        	}
        	
        	// no picture url: load the thumbnail
        	else {
        		Target picassoTarget = new Target() {
        			
        			@Override
        			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        				
        				// set the resource
        				imageView.setImageBitmap(bitmap);
        				Logger.log("PICASSO", "ok loading");
        			}
        			@Override
        			public void onBitmapFailed(Drawable errorDrawable) {
        				Log.w("PICASSO", "error loading");
        			}
        			@Override
        			public void onPrepareLoad(Drawable placeHolderDrawable) {
        			}
        		};
        		
				// save latest target, to avoid making it collected
				pendingTargets.add(picassoTarget);
        		
        		Picasso.with(Indoona.getAppContext())
        			.load(thumbnailUrl)
        			.into(picassoTarget);
        	}
        }
        else if (mediaType != null && mediaType.matches("movie")) {

        	// Movie items show only the thumbnail in the plain video view; the play icon set up
        	// below reports playback to the listener.
        	otherImageView.setVisibility(View.INVISIBLE);
        	videoImageView.setVisibility(View.VISIBLE);
        	imageView.setVisibility(View.INVISIBLE);
        	
        	// set the resource
        	Picasso.with(Indoona.getAppContext()).load(thumbnailUrl).into(videoImageView);	
        }
        else if (mediaType != null && mediaType.matches("sound")) {
        	
        	otherImageView.setImageResource(R.drawable.ic_gallery_audio_big);
        	otherImageView.setScaleType(ImageView.ScaleType.CENTER);
        	imageView.setVisibility(View.INVISIBLE);
        	videoImageView.setVisibility(View.INVISIBLE);
        	otherImageView.setVisibility(View.VISIBLE);
        	
        	// commons-io rounds the size down to whole units: 2,500,000 bytes shows as "2 MB", and
        	// 1,023 bytes as "1023 bytes".
        	Long size = this.fileSize;
        	
        	rootView.setBackgroundColor(getResources().getColor(R.color.back_media_gallery_sounds));
        	
        	// set file description
        	fileName.setText(this.fileName);
        	fileSize.setText(FileUtils.byteCountToDisplaySize(size.longValue()));
        }
        else {
        	
        	rootView.setBackgroundColor(getResources().getColor(R.color.back_media_gallery_others));
        	
        	otherImageView.setImageResource(R.drawable.ic_gallery_other_big);
        	otherImageView.setScaleType(ImageView.ScaleType.CENTER);
        	imageView.setVisibility(View.INVISIBLE);
        	videoImageView.setVisibility(View.INVISIBLE);
        	otherImageView.setVisibility(View.VISIBLE);
        	
        	Long size = this.fileSize;
        	
        	// set file description
        	fileName.setText(this.fileName != null ? this.fileName : "");
        	fileSize.setText(FileUtils.byteCountToDisplaySize(size.longValue()));
        	
        	// set click listener
        	otherImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// A click needs both an original name and a listener; the listener gets that
					// name together with the local path.
					if (pictureUrl != null && galleryListener != null)
						galleryListener.onFileClicked(pictureUrl, SwipeGalleryItemFragment.this.fileName);
				}
			});
        }
	      
        ImageView videoIcon = (ImageView) rootView.findViewById(R.id.video_icon);
        
        // The play icon appears only for movie and sound items, and it hands the listener the
        // media type and the original name.
        if (mediaType != null && (mediaType.matches("movie") || mediaType.matches("sound"))) {
        	videoIcon.setVisibility(View.VISIBLE);
        	videoIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					if (galleryListener != null)
	            		galleryListener.onPlayMedia(mediaType, pictureUrl);
				}
			});
        }
        else
        	videoIcon.setVisibility(View.INVISIBLE);

        return rootView;
	}

}
