/*
 * Shows a just-captured photo or video so the user can send or discard it. onCreateView reads the
 * file path and media type from the arguments. A photo is decoded, rotated and shown as the
 * background. A video gets a thumbnail, and playback toggles by tapping it or by the play and stop
 * buttons, while a one-second ticker shows the elapsed time. isPlaying, elapsedSeconds and timer
 * are shared by the click handlers, startPlayback, pausePlayback and onCompletion. Send returns
 * the file's URI as RESULT_OK and finishes the activity; delete hands control back to
 * CameraRecorderActivity.
 */
package com.jalletec.indoona.app.fragment;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.CameraRecorderActivity;
import com.jalletec.indoona.app.media_recorder.BroadcasterIntentFilter;
import com.jalletec.indoona.app.media_recorder.ImageOrientationHelper;
import com.jalletec.indoona.app.media_recorder.camera.AudioProfile;
import com.jalletec.indoona.app.media_recorder.camera.RecordingSession;
import com.jalletec.indoona.core.util.Logger;

import java.io.File;

public class CameraConfirmationFragment extends Fragment implements OnCompletionListener {

	private String path;
	private int mediaType;
	private VideoView videoView;
	private ImageView playIcon, previewBackground;
	private ImageView audioPreview;
	private RelativeLayout selectionBar;
	private ImageButton sendButton;
	private ImageButton playButton;
	private ImageButton stopButton;
	RelativeLayout qualityDisplay;
	private ImageButton deleteButton;
	private TextView qualityText;
	private CountDownTimer timer;
	/**
	 * Seconds shown by the playback ticker; reset only in onCreateView and onCompletion, so
	 * pausing and resuming continues the count.
	 */
	private int elapsedSeconds;
	
	boolean isInitialized = false;
	
	protected AudioProfile recorderSession = new AudioProfile();
	boolean isStreaming = false;
	

	private String[] cameraIds = new String[Camera.getNumberOfCameras()];
	private boolean isConfirmed = false;
	
	public static final String TAG = CameraConfirmationFragment.class.getCanonicalName();

	private IntentFilter broadcastFilter = new BroadcasterIntentFilter();
	private boolean isReceiverRegistered = false;

	private boolean isPaused = false;
	private BroadcastReceiver receiver;
	private boolean isPlaying;
	private boolean isMuted = false;

	private boolean isStarted = false;

	final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			Logger.d(TAG, "onCancel(DialogInterface dialog)");
		}
	};

	final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			Logger.d(TAG, "onDismiss(DialogInterface dialog)");
		}
	};

	protected RecordingSession recordingSession = new RecordingSession();

	/**
	 * Called from onPause, so the receiver is unregistered every time the fragment leaves the
	 * foreground.
	 */
	public void unregisterReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;
		// Without arguments, path stays null and mediaType keeps its default of 0, so the video
		// branch below is taken.
		if (getArguments() != null ) {
			path = getArguments().getString("PATH");
			mediaType = getArguments().getInt(CameraRecorderActivity.EXTRA_TYPE);
			
		}
	
		v = inflater.inflate(R.layout.fragment_camera_confirmation, container, false);
	
		videoView = (VideoView) v.findViewById(R.id.broadcaster_video_pv);
		playIcon = (ImageView) v.findViewById(R.id.play_video);
		previewBackground = (ImageView) v.findViewById(R.id.broadcaster_video_preview_background_iv);
		// media type 1: image
		if (mediaType == 1) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// decodeFile returns null for a missing or undecodable file; the background then keeps
			// its layout state.
			Bitmap preview = BitmapFactory.decodeFile(path, options);
			if (preview != null) {
				// The rotated bitmap returned by ImageOrientationHelper for this path replaces the
				// decoded one before display.
				preview = ImageOrientationHelper.rotateBitmapByPath(path, preview);
				previewBackground.setImageBitmap(preview);
				previewBackground.setVisibility(View.VISIBLE);

			}
		}
		// media type 0: video
		if (mediaType == 0) {
			// MINI_KIND asks for a small thumbnail; the result is null when no frame can be
			// extracted, and then the tap-to-toggle listener is not installed.
			Bitmap preview = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
			if (preview != null) {

				previewBackground.setImageBitmap(preview);
				previewBackground.setVisibility(View.VISIBLE);
				isPlaying = false;
				playIcon.setVisibility(View.GONE);
				previewBackground.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isPlaying) {
							pausePlayback();
						}
						else {
							startPlayback();
						}
						// Flipped after acting, so the next tap does the opposite: a tap while
						// stopped starts playback, the next one pauses it.
						isPlaying = !isPlaying;
						

					}
				});
				
			}
			// The path is set even without a thumbnail, so the play button can still start
			// playback.
			videoView.setVideoPath(path);
			qualityDisplay = (RelativeLayout) v.findViewById(R.id.broadcaster_quality_display_rl);
			qualityText = (TextView) qualityDisplay.findViewById(R.id.broadcaster_quality_display_tv);
			elapsedSeconds = 0;
			
			// A Long.MAX_VALUE duration with a 1000 ms interval turns the CountDownTimer into an
			// open-ended one-second ticker, so onFinish is in practice never reached.
			timer = new CountDownTimer(Long.MAX_VALUE, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					elapsedSeconds++;

					Integer elapsed = new Integer(elapsedSeconds);
					String seconds = elapsed.toString();
					long time = elapsedSeconds;
					// Example: elapsedSeconds 3725 gives minutes 62, hours 1, then minutes 2 and
					// seconds 5, shown as "1:02:05".
					int minutes = (int) (time / 60);
					int hours = minutes / 60;
					minutes = minutes % 60;
					seconds = String.format("%d:%02d:%02d", hours, minutes, time % 60);
					qualityText.setText(seconds);

				}

				@Override
				public void onFinish() {

				}
			};
		}
		audioPreview = (ImageView) v.findViewById(R.id.broadcaster_audio_preview_iv);
		
		
		selectionBar = (RelativeLayout) v.findViewById(R.id.broadcaster_selection_bar_rl);
		
		
		
		selectionBar.setVisibility(View.VISIBLE);
		
		sendButton = (ImageButton) v.findViewById(R.id.broadcaster_send_bt);
		sendButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The captured file's URI is the result data the calling activity receives.
				final Uri source = Uri.fromFile(new File(path));
				Intent resultIntent = new Intent();
				resultIntent.setData(source);
				getActivity().setResult(getActivity().RESULT_OK, resultIntent);
				getActivity().finish();

			
				

				
			}
		});
		
		deleteButton = (ImageButton) v.findViewById(R.id.broadcaster_delete_bt);
		deleteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Guards against clicks arriving after the fragment has been detached from its
				// activity.
				if (getActivity() != null) {
					((CameraRecorderActivity) getActivity()).onRefresh();
				}
				
			}
		});
		playButton = (ImageButton) v.findViewById(R.id.broadcaster_play_bt);
		stopButton = (ImageButton) v.findViewById(R.id.broadcaster_stop_bt);
		// Only videos get play and stop handlers; for photos both buttons keep whatever visibility
		// the layout gives them.
		if (mediaType == 0){
			playButton.setVisibility(View.VISIBLE);
			playButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startPlayback();
					isPlaying = true;
					
				}
			});
			
			stopButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pausePlayback();
					isPlaying = false;
	
					
				}
			});

		}
		
		return v;
	}

	/**
	 * Reached from the play button or a background tap. timer.start restarts the tick schedule but
	 * not elapsedSeconds, so a resumed video keeps counting from where it paused.
	 */
	private void startPlayback() {
		videoView.setVisibility(View.VISIBLE);
		playIcon.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);
		stopButton.setVisibility(View.VISIBLE);
		videoView.setOnCompletionListener(this);
		// Replaces the thumbnail with a fixed drawable so the video surface, not the still frame,
		// is what the user sees.
		previewBackground.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.com_jalletec_libstreaming_broadcaster_video_preview_background, null) );
		videoView.start();
		qualityDisplay.setVisibility(View.VISIBLE);
		timer.start();
	}

	

	/**
	 * Cancelling the timer stops the ticks but keeps elapsedSeconds, matching videoView.pause
	 * keeping its position.
	 */
	private void pausePlayback() {
		playIcon.setVisibility(View.GONE);
		playButton.setVisibility(View.VISIBLE);
		stopButton.setVisibility(View.GONE);
		videoView.pause();
		qualityDisplay.setVisibility(View.GONE);
		timer.cancel();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Portrait is requested only while resumed; onPause releases the lock again.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		

	}

	@Override
	public void onPause() {
		unregisterReceiver();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		super.onPause();

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// The timer exists only for videos; cancelling it here stops ticks from writing to
		// qualityText after the views are torn down.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroyView();
	}

	/**
	 * Registered in startPlayback. Resetting elapsedSeconds and isPlaying returns the screen to
	 * its stopped state, so the next tap or play press starts again from 0:00:00.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		qualityDisplay.setVisibility(View.GONE);
		timer.cancel();
		videoView.pause();
		elapsedSeconds = 0;
		isPlaying = false;
		stopButton.setVisibility(View.GONE);
		playButton.setVisibility(View.VISIBLE);

		

		
	}

	

}
