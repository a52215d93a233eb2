/*
 * Shows an ongoing call as a draggable floating bubble in its own phone-type window, which the
 * constructor adds to the WindowManager. showCall binds a call session as an Observer, fills in
 * the avatar and duration, and starts a 30 ms Timer whose SnapTask eases the bubble toward a side
 * edge. Touches drag the bubble: a tap fires the DismissListener, and a release elsewhere starts a
 * new snap. Touch handling, snap ticks and snapToEdge all change the one shared layoutParams, and
 * snapStopped halts ticks that are still pending. removeFromWindow detaches the window and nulls
 * rootView, so it must be the last call.
 */
package com.jalletec.indoona.app.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.helpers.DateUtils;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.core.call.CallSession2;
import com.jalletec.indoona.core.util.MediaUtils;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class MinimizedCallView extends RelativeLayout implements View.OnTouchListener, Observer {

	public interface DismissListener {
		void onDismiss();
	}

	private static final String TAG = MinimizedCallView.class.getCanonicalName();

	private DismissListener dismissListener;

	/**
	 * Window position shared by dragging, snap ticks and snapToEdge; x and y count from the
	 * top-left corner because of the gravity set in the constructor.
	 */
	private WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;
	private RelativeLayout rootView;
	private RelativeLayout contentView;
	private ImageView avatarView;
	private TextView durationView;

	private CallSession2 activeCall;

	/**
	 * Both handlers bind to the looper of the thread that builds the view, so snap ticks and call
	 * updates posted to them run there and not on the Timer or observer thread.
	 */
	private Handler snapHandler = new Handler();
	private Handler updateHandler = new Handler();

	private int lastTouchX;
	private int lastTouchY;
	private int touchDownX;
	private int touchDownY;
	private SnapTask snapTask;
	private Timer timer;
	/**
	 * Set by cancelSnap and cleared on a drag release; it is checked both before and after posting
	 * a tick, because a tick may already be queued when the snap is cancelled.
	 */
	private boolean snapStopped;

	public MinimizedCallView(Context c) {
		super(c);
		windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		rootView = this;
		LayoutInflater inflater = LayoutInflater.from(c);
		contentView = (RelativeLayout) inflater.inflate(R.layout.view_call_minimized, null);
		addView(contentView);
		avatarView = (ImageView) contentView.findViewById(R.id.iv_avatar);
		durationView = (TextView) contentView.findViewById(R.id.tv_call_duration);

		// An 80 dp square overlay that is not focusable, so key input still goes to the windows
		// behind it; FLAG_LAYOUT_NO_LIMITS lets the bubble be dragged partly off screen, which the
		// negative-x fade in updateAlpha depends on.
		layoutParams = new WindowManager.LayoutParams(MediaUtils.dpToPx(80, getResources()), MediaUtils.dpToPx(80, getResources()), WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		layoutParams.x = 20;
		layoutParams.y = 40;
		windowManager.addView(rootView, layoutParams);
		windowManager.updateViewLayout(rootView, layoutParams);
	}

	public void showCall(CallSession2 call) {
		rootView.setVisibility(VISIBLE);
		activeCall = call;
		activeCall.addObserver(this);
		avatarView.setContentDescription(getContext().getString(R.string.chat_action_open_chat, activeCall.getRemoteDisplayName()));

		new AvatarBuilder(getContext()).setFullName(activeCall.getLocalId(),
				activeCall.getRemoteDisplayName())
				.setSizeResource(R.dimen.minimize_call_avatar_side)
				.setImageUrl(activeCall.getRemoteId())
				.loadInto(avatarView);

		contentView.setBackgroundResource(R.drawable.call_minimized);
		contentView.setOnTouchListener(this);

		// The first call animates the bubble toward the left edge; later calls, when a task
		// already exists, jump straight to the nearest edge instead.
		if (snapTask == null) {
			snapTask = new SnapTask();
			timer = new Timer();
			timer.schedule(snapTask, 0, 30);
		} else {
			snapToEdge();
		}

		// A duration of zero or less leaves the label empty until a CallDuration update arrives.
		if (activeCall.getDuration() > 0) {
			updateDuration(activeCall.getDuration());
		} else
			durationView.setText("");
	}

	/**
	 * Cancels the Timer thread as well as the task, so each new snap must create a fresh Timer, as
	 * the drag-release branch does.
	 */
	private void cancelSnap() {
		snapStopped = true;
		if (snapTask != null) {
			snapTask.cancel();
			timer.cancel();
		}
	}

	/**
	 * Only hides the bubble and unregisters the observer; the window stays added, so showCall can
	 * reuse it.
	 */
	public void hideCall() {
		if (rootView != null) {
			rootView.setVisibility(GONE);
		}
		if (activeCall != null) {
			activeCall.removeObserver(this);
			activeCall = null;
		}
	}

	public void removeFromWindow() {
		if (rootView != null) {
			// Nulling rootView afterwards makes a second call do nothing.
			windowManager.removeView(rootView);
			cancelSnap();
			rootView = null;
		}
	}

	private void notifyDismiss() {
		Log.d(TAG, "dismiss()");
		if(dismissListener != null)
			dismissListener.onDismiss();
	}

	/**
	 * Any running snap is cancelled and the bubble jumps to an edge using the new display size,
	 * for example after a rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		cancelSnap();
		snapToEdge();
	}

	/**
	 * Picks the left margin (20) when the bubble's centre is at or left of the screen centre, else
	 * the right margin; y is kept unless it lies below height - 80 - bubble height. Example: width
	 * 1080, bubble 200 and x 500 give 500 + 100 = 600 > 540, so x becomes 1080 - 20 - 200 = 860.
	 */
	private void snapToEdge() {
		int x = layoutParams.x;
		int y = layoutParams.y;
		int width = getContext().getResources().getDisplayMetrics().widthPixels;
		int height = getContext().getResources().getDisplayMetrics().heightPixels;

		int maxX = -1;
		if (x + rootView.getWidth() / 2 <= width / 2) {
			maxX = 20;
		} else {
			maxX = width - 20 - rootView.getWidth();
		}
		int maxY = height - 80 - rootView.getHeight();
		if (y <= maxY) {
			maxY = y;
		}
		layoutParams.x = maxX;
		layoutParams.y = maxY;
		windowManager.updateViewLayout(rootView, layoutParams);

	}

	/**
	 * Called by the observed call objects; updates the UI on the handler's thread
	 */
	@Override
	public void update(final Observable observable, Object data) {
		// Observable callbacks may arrive on another thread, so view changes are posted; both type
		// checks run because each holder type is tested independently.
		updateHandler.post(new Runnable() {
			@Override
			public void run() {
				if (observable instanceof CallSession2.CallStateHolder) {
					onCallStateChanged(((CallSession2.CallStateHolder)observable).getState());
				}
				if (observable instanceof CallSession2.CallDuration) {
					updateDuration(((CallSession2.CallDuration)observable).getDurationMillis());
				}
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Raw screen coordinates are used because the window itself moves during a drag,
				// so coordinates relative to the view would shift along with it.
				handleTouch(event.getActionMasked(), (int)event.getRawX(), (int)event.getRawY());
				handled = true;
			default:
				break;
		}
		return handled;
	}

	private void onCallStateChanged(CallSession2.CallStateHolder.CallState state) {
		// The state argument is not read; the ended background depends only on whether the bound
		// call is still active.
		if (activeCall != null && !activeCall.isActive()) {
			contentView.setBackgroundResource(R.drawable.call_minimized_end);
		}
	}

	/**
	 * Called when widget is touched
	 */
	private void handleTouch(int action, int x, int y) {
		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				// A new touch halts any snap in progress so the animation does not fight the
				// finger.
				cancelSnap();
				touchDownX = x;
				touchDownY = y;
				lastTouchX = x;
				lastTouchY = y;
				break;
			}

			case MotionEvent.ACTION_UP: {
				// A release within 15 px of the down point on both axes counts as a tap; removing
				// the touch listener stops further taps from reaching it until showCall sets it
				// again.
				if (isWithinTapSlop(x, touchDownX) && isWithinTapSlop(y, touchDownY)) {
					contentView.setOnTouchListener(null);
					notifyDismiss();
				} else {
					snapStopped = false;
					// Any other release eases the bubble from where it was dropped to the nearest
					// side edge.
					snapTask = new SnapTask(layoutParams.x, layoutParams.y);
					timer = new Timer();
					timer.schedule(snapTask, 0, 30);
				}
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				// Moves by the change since the previous event, not since the down point, so
				// lastTouch must be updated on every move.
				float dx = x - lastTouchX;
				float dy = y - lastTouchY;
				layoutParams.x += dx;
				layoutParams.y += dy;
				lastTouchX = x;
				lastTouchY = y;
				updateAlpha();
				if (rootView != null && windowManager != null) {
					windowManager.updateViewLayout(rootView, layoutParams);
				}
			}
			default:
				break;
		}
	}

	/**
	 * The comparison is strict: a 14 px move is still a tap, but 15 px is not.
	 */
	private boolean isWithinTapSlop(int x, int anchor) {
		int tapSlop = 15;
		return Math.abs(x - anchor) < tapSlop;
	}

	/**
	 * Timer task that eases the bubble toward a fixed target. Every 30 ms it posts a step to
	 * snapHandler that shrinks the remaining distance to two thirds, using integer division. It
	 * cancels the snap once both axes are within 2 px. Example: x 320 moving toward 20 goes to
	 * 220, then 153, then 108, and so on.
	 */
	private class SnapTask extends TimerTask {

		int translateX;
		int translateY;

		// snap to the nearest side edge, near the drag point
		public SnapTask(int x, int y) {
			// Same left/right choice as snapToEdge, but y is clamped into 40..height - 80 - bubble
			// height. With height 1920 and bubble 200, a y of 10 becomes 40 and a y of 1700
			// becomes 1640.
			if (rootView.getWidth() / 2 + x <= getContext().getResources().getDisplayMetrics().widthPixels / 2) {
				translateX = 20;
			} else {
				translateX = getContext().getResources().getDisplayMetrics().widthPixels - 20 - rootView.getWidth();
			}
			int maxY = getContext().getResources().getDisplayMetrics().heightPixels - 80 - rootView.getHeight();
			if (y <= 40) {
				translateY = 40;
			} else if (y > maxY) {
				translateY = maxY;
			} else {
				translateY = y;
			}
		}

		// snap to the left edge, within the middle of the screen height
		public SnapTask() {
			// y is clamped between a sixth of the screen height and five sixths of it minus the
			// bubble's width; height 1920 and width 200 give the range 320..1400.
			translateX = 20;
			int height = getResources().getDisplayMetrics().heightPixels;
			translateY = Math.max(height / 6, layoutParams.y);
			translateY = Math.min(height * 5 / 6 - rootView.getWidth(), translateY);
		}

		@Override public void run() {
			if (!snapStopped) {
				snapHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!snapStopped) {

							// Integer division truncates toward zero, so a remaining distance of 1
							// px becomes 0 and the steps always reach the 2 px stop check.
							layoutParams.x = (layoutParams.x - translateX) * 2 / 3 + translateX;
							layoutParams.y = (layoutParams.y - translateY) * 2 / 3 + translateY;
							windowManager.updateViewLayout(rootView, layoutParams);

							updateAlpha();

							if (Math.abs(layoutParams.x - translateX) < 2 && Math.abs(layoutParams.y - translateY) < 2) {
								cancelSnap();
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Once more than a sixth of its width is off the left edge, the bubble fades and shrinks
	 * together with alpha = (x + w) / (w - w/6), clamped to 0..1. With w 180, x -90 gives 90 / 150
	 * = 0.6, and x = -w gives 0. setFillAfter keeps the final look applied.
	 */
	private void updateAlpha() {
		if (rootView != null) {
			if (layoutParams.x < -rootView.getWidth() / 6) {
				float alpha = Math.min(Math.max(
						(float)(layoutParams.x + rootView.getWidth()) / (-rootView.getWidth() / 6 + rootView.getWidth()), 0), 1);
				AnimationSet as = new AnimationSet(true);
				as.setFillAfter(true);
				as.addAnimation(new AlphaAnimation(alpha, alpha));
				as.addAnimation(new ScaleAnimation(alpha, alpha, alpha, alpha));
				contentView.startAnimation(as);
			} else {
				contentView.clearAnimation();
			}
		}
	}

	/**
	 * Durations are in milliseconds. Below one hour (3,600,000 ms) the minute-second format is
	 * used, otherwise the elapsed clock format. Nothing is shown once hideCall has cleared the
	 * call.
	 */
	private void updateDuration(long duration) {
		if (activeCall != null) {
			String durationString;
			if (duration < 1000l * 60 * 60) {
				durationString = DateUtils.formatMinuteSecond(duration);
			} else {
				durationString = DateUtils.formatElapsedClock(duration);
			}
			durationView.setText(durationString);
		}
	}

	public void setDismissTrayListener(DismissListener l) {
		this.dismissListener = l;
	}
}
