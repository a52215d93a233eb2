/*
 * Shows the screen for a voice or video call and keeps it in step with the call's state. It either
 * starts a call from a contacts-app intent, or registers as an observer on the call held by
 * CallService. State changes are reposted to the handler and choose the incoming, enlarged or
 * video fragment. While an audio call is in progress or outgoing, a proximity sensor listener and
 * a wake lock run together, and covered changes go to CallService. The lifecycle methods tell
 * CallService whether the screen is shown and release the sensor and lock on minimize or destroy.
 */
package com.jalletec.indoona.app.activity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.WindowManager;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.fragment.EnlargedCallFragment;
import com.jalletec.indoona.app.fragment.IncomingCallFragment;
import com.jalletec.indoona.app.fragment.VideoCallFragment;
import com.jalletec.indoona.app.helpers.NotificationSoundUtils;
import com.jalletec.indoona.app.service.CallService;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.core.call.CallSession2;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.operation.MessageSender;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.sync.ContactSyncHelper;
import com.jalletec.indoona.core.sync.SyncTarget;
import com.jalletec.indoona.core.util.XmppUtils;
import com.jalletec.indoona.core.roster.RosterContact;

import java.util.Observable;
import java.util.Observer;

@SuppressLint({"NewApi", "FindViewByIdCast"})
@SuppressWarnings("deprecation")
public class CallActivity extends TrackedActivity implements Observer {
	private static final String TAG = CallActivity.class.getCanonicalName();

	private CallSession2 call;

	private CallService callService;

	private ProximityListener proximityListener;
	private android.os.PowerManager.WakeLock proximityWakeLock;
	// Set in onDestroy and read by onRefresh.
	private boolean destroyed;
	private String currentFragmentTag;
	
	// True when onCreate started a call from the intent; call and proximityListener then stay
	// null, and onStart does not finish the activity for lack of an active call.
	private boolean launchedFromIntent;
	// Set only by clearCurrentActivity. It makes onStop release proximity even while the sensor is
	// covered, and makes onDestroy report an explicit minimize.
	private boolean explicitMinimize = false;

	@Override
	protected void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
		// With an active call, the fragment is chosen again on each start, but proximity is
		// re-enabled only when the sensor is not covered.
		if (call != null && call.isActive()) {
			updateCallState();
			if (proximityListener != null && !proximityListener.isCovered()){
				if (callService!=null)
					callService.onCallActivityShown(this, true);
				enableProximity();
			}
		}
		else if (!launchedFromIntent)
			finish();
	}

	@Override
	protected void onStop() {
		// When the sensor is covered and the minimize was not explicit, CallService is not told
		// the screen is hidden, and the sensor and wake lock keep running through the stop.
		if ((proximityListener!=null && !proximityListener.isCovered()) || explicitMinimize) {
			if (callService!=null){
				callService.onCallActivityShown(this, false);
			}
			disableProximity();
		}
		
		if (callService!=null){
			callService.setScreenAlwaysOn(false);
		}
		
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
		// These flags let the call screen appear over the keyguard and dismiss it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		setContentView(R.layout.activity_call);

		// handleIntent is skipped on recreation, so a restored activity never starts a second
		// call; it attaches to whatever call CallService holds instead.
		if (savedInstanceState != null || !handleIntent(getIntent())) {
			proximityListener = new ProximityListener();
			callService = CallService.getInstance();
			if (callService != null) {
				call = callService.getCall();
				if (call!=null)
				    call.addObserver(this);
			}
		} else {
			launchedFromIntent = true;
		}
	}

	private boolean handleIntent(Intent intent) {
		boolean didStartCall = false;
		// Only the two indoona contact MIME types are handled; any other intent, or one without a
		// type, returns false.
		if (intent != null && intent.getType() != null) {
			final String type = intent.getType();
			if (type.equals("vnd.android.cursor.item/vnd.com.indoona.number_call")
					|| type.equals("vnd.android.cursor.item/vnd.com.indoona.number_out_call")) {
				if (type.equals("vnd.android.cursor.item/vnd.com.indoona.number_call"))
					AnalyticsFacade.getInstance().sendEvent("External", "Contact", "Call_indoona");
				else if (type.equals("vnd.android.cursor.item/vnd.com.indoona.number_out_call"))
					AnalyticsFacade.getInstance().sendEvent("External", "Contact", "Call_mobile");

				String idString = intent.getData().getLastPathSegment();
				// A null last path segment gives id 0; a non-numeric one makes Long.valueOf throw
				// NumberFormatException.
				long id = idString != null ? Long.valueOf(idString) : 0;
				ContentResolver content = getContentResolver();
				SyncTarget syncTarget = ContactSyncHelper.readNameData(content, id, type);

				// A count of 1 calls the number in getAccountName directly, and 2 calls by name
				// through CallService. Any other count starts nothing, yet the method still
				// returns true.
				if (syncTarget.getCount() == 1) {
					final String phoneNumber = syncTarget.getAccountName();
					if (isServiceReady()) {
						startCall(phoneNumber);
					} else {
						// When services are not ready yet, the call waits. The listener removes
						// itself first, so it fires only once.
						addServiceReadyListener(new BaseActivity.ServiceReadyListener() {

							@Override
							public void onReady() {
								removeServiceReadyListener(this);
								startCall(phoneNumber);
							}
						});
					}
				} else if (syncTarget.getCount() == 2) {
					CallService.callByName(CallActivity.this, syncTarget.getAccountName(), null);
				}

				didStartCall = true;
			}
		}

		return didStartCall;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		if (call != null){
			// Only a call that is still active counts as minimized. The observer is removed so the
			// closed screen gets no further state changes.
			if(call.isActive()) {
		        Log.d(TAG, "onDestroy() minimize " + (explicitMinimize ? "explicit" : "implicit"));
				AnalyticsFacade.getInstance().sendEvent("Calls", "Minimize", explicitMinimize ? "Explicit" : "Implicit");
			}
			call.removeObserver(this);
		}
		disableProximity();
		destroyed = true;
		super.onDestroy();
	}
	
	@Override
	public void finish() {
        // On Lollipop and later, finishAndRemoveTask also removes the task from the recent apps
        // list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            super.finish();
        }
    }

	@Override
	protected String getLogTag() {
		return TAG;
	}

	@Override
	public void update(final Observable observable, Object arg) {
		// Reposted to the activity handler so fragment changes run on its thread rather than the
		// notifier's; only CallStateHolder notifications are acted on.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
                if (call != null && observable instanceof CallSession2.CallStateHolder) {
                    onCallStateChanged(((CallSession2.CallStateHolder) observable).getState());
                }
			}
		});
	}

	// Returns true only while the activity is neither destroyed nor finishing.
	public boolean onRefresh(){
		return !destroyed && !isFinishing();
	}

	public void clearCurrentActivity() {
		// The flag must be set before finish so that onStop and onDestroy treat this as an
		// explicit minimize.
		this.explicitMinimize = true;
		finish(); 
	}
	
	private void updateCallState() {
		// For example, an outgoing audio call shows EnlargedCallFragment, and a video call shows
		// VideoCallFragment through registerReadyReceiver.
		if (call.getState() == CallSession2.CallStateHolder.CallState.CallStateIncoming) {
			showIncomingFragment();
		} else {
            if (call.isVideoEnabled()) {
                registerReadyReceiver();
            } else {
                showOutgoingFragment();
            }
		}
	}

	private void onCallStateChanged(CallSession2.CallStateHolder.CallState state) {
        // Runs before the switch, so a dropped call releases the sensor and lock whatever state it
        // reports.
        if (!call.isActive())
            // call dropped, disable proximity
            disableProximity();

        switch (state) {
            case CallStateInCall:
                updateCallState();
                enableProximity();
                break;
            case CallStateUpgradeToVideo:
                // disable proximity
                disableProximity();
                updateCallState();
                break;
            default:
                break;
        }
	}

	/**
	 * Enable proximity if call is in progress or outgoing, and not video
	 */
	private void enableProximity() {
        if (proximityListener != null && call != null
                && (call.getState() == CallSession2.CallStateHolder.CallState.CallStateInCall || call.isOutgoing())
                && !call.isVideoEnabled()) {
            acquireWakeLock();
			proximityListener.start();
		}
	}

	private void disableProximity() {
		if (proximityListener != null) {
			releaseWakeLock();
			proximityListener.stop();
		}
	}

	private void acquireWakeLock() {
		// Reuses a lock that was already created. If creation throws, the failure is only logged
		// and the lock stays null, so nothing is acquired.
		if (proximityWakeLock == null || !proximityWakeLock.isHeld()) {
			PowerManager powerManager = Indoona.getPowerManager();
			if (powerManager != null && proximityWakeLock == null) {
				try {
					proximityWakeLock = powerManager.newWakeLock(0x20, TAG);
					Log.d(TAG, "acquireProximityWakeLock() proximity screen wake lock");
				} catch (Exception e) {
					Log.d(TAG, "acquireProximityWakeLock() error taking proximity wake lock");
				}
			}
			if (proximityWakeLock != null)
				proximityWakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
			Log.d(TAG, "releaseProximityWakeLock()");
			proximityWakeLock.release();
			// Cleared so the next acquireWakeLock creates a fresh lock.
			proximityWakeLock = null;
		}
	}

	private void showFragment(String fragmentClass, Bundle b) {
        if (!isActive()) {
			return;
		}

		if ( currentFragmentTag!= fragmentClass ) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			Fragment f = Fragment.instantiate(this, fragmentClass, b);

			// The fragment is tagged with its class name, the same string kept in
			// currentFragmentTag.
			ft.replace(R.id.content_frame, f, fragmentClass);
			ft.commit();
			currentFragmentTag = fragmentClass; 
		}
	}

	private void showIncomingFragment() {
		// Volume keys control the ringer while ringing, and the screen is kept on.
		setVolumeControlStream(AudioManager.STREAM_RING);
		callService.setScreenAlwaysOn(true);
		
		Bundle args = null;
		showFragment(IncomingCallFragment.class.getCanonicalName(), args );
	}

	private void showOutgoingFragment() {
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		// An audio call uses the voice call stream and does not force the screen on, leaving it to
		// proximity.
		callService.setScreenAlwaysOn(false);

		Bundle args = null;
		showFragment(EnlargedCallFragment.class.getCanonicalName(), args);
	}
	
	public void registerReadyReceiver(){
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		callService.setScreenAlwaysOn(true);
		
		Bundle args = null;
		showFragment(VideoCallFragment.class.getCanonicalName(), args);
		
	}
	
	public void fireQueueServiceReady() {
		if (call.getLocalId() != null) {
			// Looks up the call's peer, getLocalId, in the roster first. The analytics event is
			// sent before the lookup, even if no chat opens.
			RosterContact rc = XmppGeneralManager.trimCompleted().getEntryByBareJid(
					call.getLocalId());

			AnalyticsFacade.getInstance().sendEvent("Chat", "Enter", "FromCall");

			if (rc != null) {
				ChatActivity.startChatWithXmppUser(this, rc.getRosterEntry(), null, null);
			} else {
				// Falls back to the contacts service; if neither lookup finds the peer, no chat is
				// opened.
				ContactsService contactsService = ContactsService.getInstance();
				if (contactsService != null) {
					UserAddress ua = contactsService.findContact(call.getLocalId());
					if (ua != null) {
						ChatActivity.startChat(this, ua);
					}
				}
			}
		}
	}

	public void sendCourtesyMessage(final String courtesyMessage) {
		if (XmppGeneralManager.trimCompleted().isConnected()) {
			NotificationSoundUtils.playMessageOutSound();

			String uuid = XmppUtils.randomUuid();
			// A random uuid identifies the message. On success the call is hung up; on failure an
			// error is shown and the call continues.
			MessageSender.SendMessageOperation xsmo = MessageSender.SendMessageOperation.createTextMessage(uuid,
					call.getLocalId(), courtesyMessage, false);
			OperationQueue.enqueueOn(MessageSender.trimCompleted(), xsmo, getHandler(), new Runnable() {
				@Override
				public void run() {
					callService.hangupCall();
				}
			}, new Runnable() {
				@Override
				public void run() {
					showErrorDialog(getString(R.string.courtesy_message_failed));
				}
			}, 0L);
		} else {
			// Without an XMPP connection, only the error is shown and the call is not hung up.
			Log.d(TAG, "sendCourtesyMessage() no xmpp connection");
			showErrorDialog(getString(R.string.courtesy_message_failed));
		}
	}

	private void startCall(String phoneNumber) {
		// Nothing happens when no indoona contact matches the number.
		Person contact = getContactsService().getIndoonaContactByMsisdn(phoneNumber);
		if (contact != null)
			CallService.callContact(this, contact);
	}

	// Turns proximity sensor readings into a covered flag and reports each change to CallService.
	static class ProximityListener implements SensorEventListener {

        @Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

        @Override
		public void onSensorChanged(SensorEvent event) {
			boolean covered = false;
			if (event.values != null && event.values.length > 0) {
				// The threshold is half the sensor's range: with maxRange 5.0, a reading of 0
				// counts as covered and 5.0 does not, since 5.0 is not below 2.5.
				covered = event.values[0] < (maxRange / 2.0f);
			}
			// Only changes are logged and forwarded, so repeated readings on the same side of the
			// threshold are ignored.
			if (covered != this.covered) {
				Log.w(TAG, "Proximity sensor isCovered=" + covered);
				this.covered = covered;
				if (CallService.getInstance() != null)
					CallService.getInstance().onProximitySensor(this.covered);
			}
		}

		private final SensorManager sensorManager = Indoona.getSensorManager();
		private Sensor sensor;
		private boolean covered;
		private float maxRange;

		boolean isCovered() {
			return covered;
		}

		void start() {
			// Does nothing when proximity is disabled app-wide, when there is no sensor manager,
			// or when already started (sensor is non-null).
			if (!Indoona.isProximityDisabled() && sensorManager != null && sensor == null) {
				sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				if (sensor != null) {
					Log.d(TAG, "Proximity sensor start");
					sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
					maxRange = sensor.getMaximumRange();
				}
			}
		}

		void stop() {
			if (sensorManager != null && sensor != null) {
				Log.d(TAG, "Proximity sensor stop");
				sensorManager.unregisterListener(this);
				sensor = null;
			}
			// Reset so a stopped listener reports uncovered, which lets onStart and onStop treat
			// it as uncovered.
			covered = false;
		}
	}

}
