/*
 * Drives the in-call screen of a video call for the session held by CallService, wiring the local
 * camera preview, the remote video and the call controls. onCreate registers the fragment as an
 * observer of the call and records its session id, and update posts state and duration changes to
 * the handler before touching views. onCreateView binds the controls and fetches the video
 * session. onStart then registers a local broadcast receiver for peer device info and attaches the
 * local preview, whose first surfaceChanged sizes it and enables the video button. onStop undoes
 * this, pausing outgoing video and flagging it for resumption, and onDestroy removes the observer
 * and releases the video. The controls fade out five seconds after the last touch.
 */
package com.jalletec.indoona.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.helpers.DateUtils;
import com.jalletec.indoona.app.service.CallService;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.core.call.CallSession2;
import com.jalletec.indoona.core.call.SipController;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment shown during a video call
 */
public class VideoCallFragment extends BaseFragment implements Observer {

	private static final String TAG = VideoCallFragment.class.getCanonicalName();

	/**
	 * Null when SipController has no video call for sessionId; every use checks for null.
	 */
	private org.doubango.ngn.sip.NgnAVSession videoSession;

	private CallService callService;
	private ImageButton muteButton;
	private ImageButton videoCallButton;

	private BroadcastReceiver peerInfoReceiver;

	private RelativeLayout keybPanel;
	private Timer hideTimer;
	private Animation currentAnimation;

	// video player
	private FrameLayout localVideoContainer;
	private View localVideoView;
	private SurfaceHolder.Callback surfaceCallback;
	private FrameLayout localVideoOverlay;
	private FrameLayout remoteVideoContainer;
	private View remoteVideoView;

	private TextView callStatusText;
	private ImageView backgroundPic;
	/**
	 * Captured once in onCreate; used to filter peer broadcasts and to look up the video session.
	 */
	private long sessionId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		callService = CallService.getInstance();
		// Registered in onCreate and removed in onDestroy, so updates can arrive while no view
		// exists; update checks getActivity before using views.
		callService.getCall().addObserver(this);

		sessionId = callService.getCall().getSessionId();
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart()");
		super.onStart();

		peerInfoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts for other sessions are ignored; a missing session id defaults to -1.
				if (SipController.ACTION_PEER_DEVICE_INFO_CHANGED.equals(intent.getAction()) &&
						intent.getLongExtra(SipController.EXTRA_PEER_DEVICE_INFO_SESSION_ID, -1) == sessionId) {
					getHandler().post(new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, "ACTION_PEER_DEVICE_INFO_CHANGED");
							updateRemoteVideo();
						}
					});
				}
			}
		};
		IntentFilter filter = new IntentFilter(SipController.ACTION_PEER_DEVICE_INFO_CHANGED);
		// A new receiver is registered in each onStart and unregistered in the matching onStop.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(peerInfoReceiver, filter);

		showControls();
		updateLocalOverlay();

		// Runs after onCreateView, which has already set videoSession through initVideoSession.
		initLocalVideo();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop()");
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(peerInfoReceiver);

		// stop sending video, in case of backgrounded conversation
		if (callService.getCall().isActive()) {
			if (videoSession != null && videoSession.isSendingVideo()) {
				// The second call records a flag read back through isVideoSending in
				// surfaceChanged, which clears it and requests sending again once the preview is
				// sized.
				callService.requestSetVideoSending(false,null,null,null);

				// remember: this was automatically stopped, so at restart it
				// should be automatically resumed
				callService.setVideoSending(true);
			}
		}

		// The callback is detached and the field nulled, so a later surfaceChanged skips its work
		// instead of resizing a stopped view.
		if (localVideoView != null) {
			localVideoContainer.removeView(localVideoView);
			SurfaceView sv = (SurfaceView) localVideoView;
			sv.getHolder().removeCallback(surfaceCallback);
			localVideoView = null;
		}

		// remote video view has to be removed, and anyway reloaded when we go back to foreground
		if (remoteVideoView != null) {
			remoteVideoContainer.removeView(remoteVideoView);
			remoteVideoView = null;
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Balances the addObserver in onCreate.
		callService.getCall().removeObserver(this);

		if (videoSession != null) {
			videoSession.releaseVideo();
		}

		super.onDestroy();
	}

	@Override
	public void onReady() {
		// not used
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_video_call, container, false);

		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming ACTION_DOWN shows the controls and restarts the five-second hide
				// timer; every other action returns false.
				boolean used = false;
				switch(MotionEventCompat.getActionMasked(event)) {
					case MotionEvent.ACTION_DOWN:
						showControls();
						used = true;
						break;
					case MotionEvent.ACTION_UP:
						break;
				}
				return used;
			}

		});

		keybPanel = (RelativeLayout) layout.findViewById(R.id.keyb_panel);

		((TextView)(layout.findViewById(R.id.display_name_tv))).setText(callService.getPeerName());
		callStatusText = (TextView) layout.findViewById(R.id.call_status_tv);
		// Show the current state once the view is set. Later changes arrive through update().
		final CallSession2 callState = callService.getCall();
		if (callState != null) {
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					// The posted runnable can run after the view is gone, and updateCallState
					// calls getView().findViewById, so it checks for the view first.
					if (getView() != null) {
						updateCallState(callState.getState());
					}
				}
			});
		}

		localVideoContainer = (FrameLayout) layout.findViewById(R.id.view_call_incall_video_FrameLayout_local_video);
		localVideoContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the local preview switches the camera.
				if (videoSession != null) {
					videoSession.toggleCamera();
				}
			}
		});

		localVideoOverlay = (FrameLayout) layout.findViewById(R.id.local_video_overlay);
		localVideoOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The overlay is visible only while not sending, so tapping it requests video
				// sending.
				setVideoEnabled(true);
			}
		});

		remoteVideoContainer = (FrameLayout) layout.findViewById(R.id.view_call_incall_video_FrameLayout_remote_video);

		backgroundPic = (ImageView) layout.findViewById(R.id.bkg_pic);
		new AvatarBuilder(getActivity())
				.setFullName(callService.getSessionId(), callService.getPeerName())
				.setSizeResource(R.dimen.user_avatar_blurred_background)
				.setImageUrl(callService.getDisplayName())
				.setShape(AvatarBuilder.AvatarShape.NONE, 0)
				.setDefaultSize()
				.setShowInitials(false)
				.loadInto(backgroundPic);

		layout.findViewById(R.id.hangup_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callService.hangupCall();
			}
		});

		muteButton = (ImageButton) layout.findViewById(R.id.mute_btn);
		muteButton.setEnabled(true);
		muteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The selection flips only when the toggle reports success, so the button tracks
				// the mute state.
				if (callService.toggleMicrophoneMute()) {
					muteButton.setSelected(!muteButton.isSelected());
				}
			}
		});

		// Restores the mute indicator when the view is rebuilt during a muted call.
		if (callService.isMicrophoneMuted()) {
			muteButton.setSelected(true);
		}

		videoCallButton = (ImageButton) layout.findViewById(R.id.videocall_btn);
		videoCallButton.setEnabled(true);
		videoCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleVideo();
			}
		});

		// Must run here, before onStart's initLocalVideo reads videoSession.
		initVideoSession();
		return layout;
	}

	private void toggleVideo() {
		// The button's selected state stands for sending video, so a toggle requests the opposite
		// state.
		setVideoEnabled(!videoCallButton.isSelected());
	}

	private void setVideoEnabled(final boolean enabled) {
		// The button selection and overlay change only when the runnable runs on the handler after
		// the request, not at the click.
		callService.requestSetVideoSending(enabled, getHandler(), new Runnable() {
			@Override
			public void run() {
				videoCallButton.setSelected(enabled);
				updateLocalOverlay();
			}
		}, null);
	}

	/**
	 * Initialize the video session, if needed
	 */
	private void initVideoSession() {
		Log.d(TAG, "initVideoSession()");
		// Null when this session has no video call; the preview and camera controls then do
		// nothing.
		videoSession = SipController.getInstance().getVideoCall(sessionId);
		if (videoSession != null) {
			videoSession.setContext(getActivity());
			videoSession.prepareVideo();
		}
	}

	/**
	 * Update remote video. Shows the remote video view when available, the background picture otherwise.
	 */
	private void updateRemoteVideo() {
		Log.d(TAG, "updateRemoteVideo()");
		// The remote view is created once while the peer sends. It is detached from any old parent
		// because addView throws IllegalStateException for a child that already has one.
		if (videoSession != null && videoSession.getRemoteDeviceInfo().isSending()) {
			if (remoteVideoView == null) {
				remoteVideoView = videoSession.startVideoConsumerPreview();
				if (remoteVideoView != null) {
					ViewParent parent = remoteVideoView.getParent();
					if (parent != null && parent instanceof ViewGroup) {
						((ViewGroup)parent).removeView(remoteVideoView);
					}
					remoteVideoContainer.addView(remoteVideoView);
					backgroundPic.setVisibility(View.GONE);
				}
			}
		} else {
			// When the peer stops sending, the avatar background returns and the remote view is
			// dropped, so it is created again if sending resumes.
			backgroundPic.setVisibility(View.VISIBLE);
			if (remoteVideoView != null) {
				remoteVideoContainer.removeView(remoteVideoView);
				remoteVideoView = null;
			}
		}
	}

	/**
	 * Initialize the local video. After view creation.
	 */
	private void initLocalVideo() {
		Log.d(TAG, "initLocalVideo()");
		if (videoSession != null) {
			// Disabled until the first surfaceChanged has sized the preview. It is re-enabled
			// there, or at once when there is no preview.
			videoCallButton.setEnabled(false);

			localVideoView = videoSession.startVideoProducerPreview();
			if (localVideoView != null) {
				surfaceCallback =  new SurfaceHolder.Callback() {

					@Override
					public void surfaceCreated(SurfaceHolder holder) {
						Log.d(TAG,"surfaceCreated()");
					}

					@Override
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
						Log.d(TAG,"surfaceChanged()");
						// Null after onStop, so a late callback does nothing.
						if (localVideoView != null) {
							// Preview width comes from the container height and the session's
							// aspect ratio, inverted when videoSession.getCameraRotation() is 90 or 270. Example:
							// height 160 with a negotiated 640x480 gives 160*640/480 = 213
							// (truncated). Rotated, it gives 160*480/640 = 120. Multiplying first
							// keeps integer precision.
							int vh = localVideoContainer.getLayoutParams().height;
							int vw;
							if (videoSession.getCameraRotation() == 90 || videoSession.getCameraRotation() == 270) {
								vw = vh * videoSession.getVideoHeightNegotiated()/videoSession.getVideoWidthNegotiated();
							} else {
								vw = vh * videoSession.getVideoWidthNegotiated()/videoSession.getVideoHeightNegotiated();
							}

							// Keeps the container height and replaces only the width, so repeated
							// passes give the same size.
							localVideoContainer.setLayoutParams(new FrameLayout.LayoutParams(vw, vh));

							// enable button once both these are set
							if (!videoCallButton.isEnabled()) {
								videoCallButton.setEnabled(true);

								if (callService.isVideoSending()) {
									// resume video that was stopped automatically
									callService.setVideoSending(false);
									setVideoEnabled(true);
								} else {
									videoCallButton.setSelected(videoSession.isSendingVideo());
								}
							}

							// The remote video is shown only once the surface has the computed
							// size, for example 213x160 in the example above; a pass with other
							// dimensions skips it.
							if (vw == width && vh == height) {
								getHandler().post(new Runnable() {
									@Override
									public void run() {
										updateRemoteVideo();
									}
								});
							}
						}
					}

					@Override
					public void surfaceDestroyed(SurfaceHolder holder) {
						Log.d(TAG,"surfaceDestroyed()");
					}
				};
				SurfaceView sv = (SurfaceView) localVideoView;
				sv.getHolder().addCallback(surfaceCallback);
				// Detached first for the same reason as the remote view: the view can come back
				// still attached.
				ViewParent parent = localVideoView.getParent();
				if (parent != null && parent instanceof ViewGroup) {
					((ViewGroup)parent).removeView(localVideoView);
				}
				localVideoContainer.addView(localVideoView);
			} else {
				// Without a preview there is no surfaceChanged, so the button is enabled and the
				// remote video updated here.
				videoCallButton.setEnabled(true);
				videoCallButton.setSelected(videoSession.isSendingVideo());
				updateRemoteVideo();
			}
		}
	}

	private void updateLocalOverlay() {
		if (videoSession != null) {
			// Shown exactly when videoSession.isSendingVideo() is false. Tapping it requests video sending.
			localVideoOverlay.setVisibility(videoSession.isSendingVideo() ? View.GONE : View.VISIBLE);
		} else {
			// With no video session, the overlay stays hidden.
			localVideoOverlay.setVisibility(View.GONE);
		}
	}

	/**
	 * After observer call, for state change.
	 * @param state - The state of the call
	 */
	private void updateCallState(CallSession2.CallStateHolder.CallState state) {
		String status = null;

		// Only ending states set a status; any other state leaves the current text, such as the
		// duration clock, unchanged.
		switch (state) {
			case CallStateCanceled:
			case CallStateFailed:
			case CallStateTerminating:
			case CallStateTerminated: {
				// Terminating has its own string; canceled, failed and terminated all show the
				// terminated string.
				status = getString((state == CallSession2.CallStateHolder.CallState.CallStateTerminating)
						? R.string.call_state_terminating : R.string.call_state_terminated);
				// disable keyboard
				ViewGroup keypad = (ViewGroup) getView().findViewById(R.id.keyb_panel);
				// Disables every child of the control panel once the call ends.
				for (int i = 0; i < keypad.getChildCount(); i++) {
					View o = keypad.getChildAt(i);
					o.setEnabled(false);
				}

				// Hides the local video and shows the avatar background in place of the video.
				getView().findViewById(R.id.local_video_layout).setVisibility(View.GONE);
				backgroundPic.setVisibility(View.VISIBLE);

				if (remoteVideoView != null) {
					remoteVideoView.setVisibility(View.GONE);
				}
				break;
			}
		}

		// show status
		if (status != null) {
			callStatusText.setText(status);
		}
	}

	/**
	 * Convert the time elapsed in a conversation into a string and display it
	 *
	 * @param timeElapsed for the call, as long
	 */
	private void showCallDuration(long timeElapsed) {
		String text = DateUtils.formatElapsedClock(timeElapsed);

		callStatusText.setText(text);
	}
	@Override
	public void update(final Observable observable, Object data) {
		// Observable notifies on the caller's thread, so the work is posted to the handler before
		// any view is touched.
		getHandler().post(new Runnable() {

			@Override
			public void run() {
				if (getActivity() == null) {
					return;
				}
				// A state holder and a duration source both report through this callback; any
				// other observable is ignored.
				if (observable instanceof CallSession2.CallStateHolder) {
					updateCallState(((CallSession2.CallStateHolder) observable).getState());
				} else if (observable instanceof CallSession2.CallDuration) {
					showCallDuration(((CallSession2.CallDuration) observable).getDurationMillis());
				}
			}
		});
	}

	private void scheduleAutoHide(long milliSeconds) {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread, so onAutoHideTimeout posts back to the handler.
				onAutoHideTimeout();
			}
		};
		// A new Timer is created on each call. showControls cancels the previous one first, so at
		// most one hide is pending.
		hideTimer = new Timer();
		hideTimer.schedule(task, milliSeconds);
	}

	private void cancelAutoHide() {
		if (hideTimer != null) {
			hideTimer.cancel();
			hideTimer = null;
		}
	}

	private void onAutoHideTimeout() {
		// The fragment may have been detached when the timer fires.
		if (getActivity() != null && getHandler() != null) {
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					hideControls();
				}
			});
		}
	}

	private void showControls() {
		if (getActivity() != null) {
			cancelAutoHide();
			// A fade-out still running from hideControls is cancelled before deciding whether to
			// fade in.
			if (currentAnimation != null && !currentAnimation.hasEnded()) {
				currentAnimation.cancel();
				currentAnimation = null;
			}
			// Fades in only when the panel is hidden; the hide timer restarts on every call either
			// way.
			if (keybPanel.getVisibility() != View.VISIBLE) {
				Animation anim = AnimationUtils.loadAnimation(getMainActivity(), R.anim.abc_fade_in);
				anim.setDuration(500);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						keybPanel.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						// not used
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// not used
					}
				});
				keybPanel.startAnimation(anim);
			}
			scheduleAutoHide(5000);
		}
	}

	private void hideControls() {
		if (getActivity() != null) {
			cancelAutoHide();
			Animation anim = AnimationUtils.loadAnimation(getMainActivity(), R.anim.abc_fade_out);
			anim.setDuration(1000);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The panel is set to GONE only when the one-second fade ends, so it stays
					// visible while fading.
					keybPanel.setVisibility(View.GONE);
				}
			});
			keybPanel.startAnimation(anim);
			currentAnimation = anim;
		}
	}
}
