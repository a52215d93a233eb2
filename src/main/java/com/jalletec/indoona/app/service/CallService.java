/*
 * Runs one VoIP call as an Android service. The static request methods build an outgoing or
 * incoming CallSession2, make it the SipController's current call and start the service with an
 * action intent. onStartCommand then picks up that current call, observes it and binds the queue
 * service; once bound, it registers with SIP and starts the call. State changes from update() and
 * the SipController callbacks drive ring, ringback and busy tones, the speakerphone and the
 * incoming-call receiver, while local and device broadcasts feed credit, headset, media-failure
 * and screen handling. onCallFinished closes the call activity and tray, releases the wake lock
 * and stops the service.
 */
package com.jalletec.indoona.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.AlertActivity;
import com.jalletec.indoona.app.activity.CallActivity;
import com.jalletec.indoona.app.ui.BluetoothHeadsetManager;
import com.jalletec.indoona.app.ui.RingtonePlayer;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.app.ui.analytics.ExceptionLogger;
import com.jalletec.indoona.app.helpers.DateUtils;
import com.jalletec.indoona.app.helpers.NotificationSoundUtils;
import com.jalletec.indoona.app.widget.MinimizedCallView;
import com.jalletec.indoona.core.analytics.CallResultTracker;
import com.jalletec.indoona.core.analytics.NetworkMonitor;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.SipTaskManager;
import com.jalletec.indoona.core.call.CallSession2;
import com.jalletec.indoona.core.call.CallSession2.CallStateHolder;
import com.jalletec.indoona.core.call.CallSession2.CallStateHolder.CallState;
import com.jalletec.indoona.core.call.SipController;
import com.jalletec.indoona.core.util.VoipConfig;
import com.jalletec.indoona.core.util.XmppUtils;
import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.service.QueueManagementService;

import java.util.Observable;
import java.util.Observer;

/**
 * Call Service.
 * <p>
 * Manages an in call process.
 * <p>
 * <b>SIP</b>
 * <ul>
 * <li>Registers SIP account.
 * <li>Initiates SIP call.
 * </ul>
 * <p>
 * <b>Resources System</b>
 * <ul>
 * <li>Plays ringback tone.
 * <li>Plays busy tone.
 * <li>Plays ring tone.
 * <li>Listens to bluetooth headset events.
 * <li>Controls speaker phone.
 * </ul>
 * 
 * <b>Other</b>
 * <ul>
 * <li>Collect call metrics.
 * </ul>
 */
public class CallService extends Service implements MinimizedCallView.DismissListener, SipController.CallListener, Observer {

	/**
	 * Log tag, also passed as the wake lock tag in acquireWakeLock.
	 */
	private static final String tag = CallService.class.getCanonicalName();

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service
	 * is not running. Callers reach the running call through this field, since onBind returns
	 * null.
	 */
	private static CallService instance;
	
	/**
	 * Created in onCreate, so it belongs to the thread that runs onCreate. SIP queue callbacks,
	 * the free-seconds timer and credit handling all run through it.
	 */
	private Handler handler;
	
	/**
	 * Obtained in onCreate; isMobileCallActive and the phone state listener check it for null
	 * before use.
	 */
	private TelephonyManager telephonyManager;
	private PhoneStateListener phoneStateListener;
	private BroadcastReceiver localReceiver;
	private BroadcastReceiver deviceReceiver;
	private BroadcastReceiver incomingCallReceiver;
	/**
	 * Last known wired headset state, compared with each new headset broadcast so that speaker and
	 * ring changes happen only when the state actually flips.
	 */
	private boolean headsetPlugged;
	
	/**
	 * Created once per service instance. Later start commands reuse the existing binding and
	 * register and start the call at once, without waiting for onServiceConnected.
	 */
	private ServiceConnection queueConnection;
	
	/**
	 * Set when the activity reports itself shown, and finished and cleared in onCallFinished.
	 */
	private CallActivity callActivity;
	/**
	 * Created lazily when the call activity is hidden during an active call, and removed from the
	 * window in onCallFinished.
	 */
	private MinimizedCallView callTray;
	
	/**
	 * Acquired only through setScreenAlwaysOn, and released either there before a re-acquire or in
	 * onCallFinished.
	 */
	private PowerManager.WakeLock wakeLock;
	private boolean screenAlwaysOn;
	
	/**
	 * Taken from SipController in onStartCommand. Most instance methods dereference it without a
	 * null check, so they assume a start command has already run.
	 */
	private CallSession2 call;
	
	/**
	 * Counts down to the warning shown before the free seconds run out. It is cancelled and
	 * replaced on each restart and cancelled when the call reaches a terminal state.
	 */
	private CountDownTimer freeSecondsTimer;
	/**
	 * Derived in creditInfoChanged for unpaid calls that have credit info, and cleared when the
	 * user confirms payment from the expiry dialog.
	 */
	private boolean freeSecondsExpiring;
	private boolean payingCredit;
	
	/**
	 * Both toggles flip these flags only when the underlying audio call reports success, so the
	 * flags follow the last confirmed state.
	 */
	private boolean microphoneMuted;
	private boolean speakerOn;
	
	/**
	 * Set by upgradeToVideo and read in the CallStateUpgradeToVideo branch to decide whether this
	 * side starts sending video.
	 */
	private boolean videoUpgradeRequested;
	private boolean videoSending;
	
	/*
	 * Call request methods
	 */
	
	public static CallService getInstance() {
		// Returns null while no CallService is running, so callers must check the result.
		return instance;
	}
	
	/**
	 * Attempts to call an Indoona contact.
	 * @param caller the caller requesting to open a call
	 * @param person the contact to call
	 * @return true if a CallService has been started, false otherwise
	 */
	public static boolean callContact(Object caller, Person person) {
		// Same as callContactWithOptions with the restricted flag off.
		return callContactWithOptions(caller, person, false);
	}
	
	/**
	 * Attempts to call an Indoona contact.
	 * @param caller the caller requesting to open a call
	 * @param person the contact to call
	 * @param restricted restricted
	 * @return true if a CallService has been started, false otherwise
	 */
	public static boolean callContactWithOptions(Object caller, Person person, boolean restricted) {
		// A null person yields false with no toast and no service start.
		if (person == null) {
			return false;
		}
		
		// Unlike callContactDirect, this passes the contact's xid, the configured domain and the
		// restricted flag into the session.
		final CallSession2 callSession = CallSession2.createOutgoing(person.getFirstName(),
																	person.getName(), 
																	person.getIdentifier(),
																	person.getXid(),
																	XmppUtils.getConfigDomain(true),
																	restricted,
																	true);
		return processCallRequest(caller, callSession);
	}

	/**
	 * Attempts to call a number with the given first and last name.
	 * @param caller the caller requesting to open a call
	 * @param number the location the user is trying to reach
	 * @param first_name first name
	 * @param last_name last name
	 * @return true if a CallService has been started, false otherwise
	 */
	public static boolean callNumberWithDetails(Object caller, String number, String first_name, String last_name) {
		// A null or empty number is rejected silently, and processCallRequest is not reached.
		if (!TextUtils.isEmpty(number)) {
			
			// Uses the configured group domain rather than the plain configured domain that the
			// contact-based variants use.
			final CallSession2 callSession = CallSession2.createOutgoing(null,
																		first_name,
																		last_name,
																		number,
																		XmppUtils.getConfigGroupDomain(true),
																		false,
																		false);
			return processCallRequest(caller, callSession);
		}
		return false;
	}

	/**
	 * Attempts to call a single device contact using one of his phones.
	 * @param caller the caller requesting to open a call
	 * @param contact the contact to call
	 * @param msisdn the phone number to call
	 * @return true if a CallService has been started, false otherwise
	 */
	public static boolean callDeviceContact(Object caller, DeviceContact contact, String msisdn) {
		// Only the contact is null-checked; msisdn is passed on as given, even when null.
		if (contact != null) {
					
			final CallSession2 callSession = CallSession2.createOutgoing(msisdn,
																		contact.getName(),
																		null,
																		null,
																		null,
																		false,
																		false);
			return processCallRequest(caller, callSession);
		}
		return false;
	}

	/**
	 * Attempts to call a single Indoona contact.
	 * @param caller the caller requesting to open a call
	 * @param contact (Indoona) the contact to call
	 * @return true if a CallService has been started, false otherwise
	 */
	public static boolean callContactDirect(Object caller, Person contact) {
		// Builds the session from the contact's first name, name and identifier, with no xid, no
		// domain and both flags off.
		if (contact != null) {
			final CallSession2 callSession = CallSession2.createOutgoing(contact.getFirstName(),
																		contact.getName(), 
																		contact.getIdentifier(),
																		null,
																		null,
																		false,
																		false);
			return processCallRequest(caller, callSession);
		}
		return false;
	}
	
	/**
	 * Attempts to call a msisdn, looking up the matching Indoona contact.
	 * @param caller the caller requesting to open a call
	 * @param msisdn the number to call
	 * @param displayName the name to display
	 * @param phoneKind the kind of phone
	 * @return true if a CallService has been started, false otherwise
	 */
	public static boolean callNumberWithLookup(Object caller, String msisdn, String displayName, String phoneKind) {
		// Contact lookup is optional: if ContactsService has no instance or no contact matches,
		// the identifier argument stays null and the call is still placed.
		if (!TextUtils.isEmpty(msisdn)) {
			ContactsService service = ContactsService.getInstance();
			Person contact = null;
			if (service != null)
				contact = service.getIndoonaContactByMsisdn(msisdn);
			String name = null;
			if (contact != null) {
				name = contact.getIdentifier();
			}
			
			final CallSession2 callSession = CallSession2.createOutgoing(msisdn,
					displayName,
					name,
					phoneKind,
					XmppUtils.getConfigDomain(true),
					false,
					true);

			return processCallRequest(caller, callSession);
		}
		return false;
	}

	/**
	 * Attempts to call an entity by a given name.
	 * @param caller the caller requesting to open a call
	 * @param msisdn the msisdn used if name is not available
	 * @param name the string to display in dialog
	 * @return true if a CallService has been started, false otherwise
	 */
	public static boolean callByName(Object caller, String msisdn, String name) {
		if (!TextUtils.isEmpty(msisdn)) {
			// An empty name is replaced by the matching contact's name, or else by the msisdn
			// itself. For example, callByName(x, "+391234", "") with no known contact shows
			// "+391234".
			if (TextUtils.isEmpty(name)) {
				ContactsService service = ContactsService.getInstance();
		    	Person contact = null;
				if (service != null) {
			    	contact = service.getIndoonaContactFromMap(msisdn);
				}
		    	if (contact != null) {
		    		name = contact.getName();					
		    	} else {
		    		name = msisdn;
		    	}
			}
						
			final CallSession2 callSession = CallSession2.createOutgoing(msisdn,
																		name,
																		null,
																		null,
																		null,
																		false,
																		false);
			return processCallRequest(caller, callSession);
		}
		
		return false;
	}
	
	/**
	 * Handles an incoming call.
	 * @param context application context
	 * @param caller_msisdn caller msisdn
	 * @param caller_id caller id
	 * @param caller_domain caller domain
	 * @return true if a CallService has been started, false otherwise
	 */
	public static boolean receiveIncomingCall(Context context, String caller_msisdn, String caller_id, String caller_domain) {
		// The contact lookup uses caller_id, not caller_msisdn; when nothing matches, the session
		// gets a null name.
		ContactsService service = ContactsService.getInstance();
		Person contact = null;
		if (service != null)
			contact = service.getIndoonaContactFromMap(caller_id);
		String name = null;
		if (contact != null) {
			name = contact.getIdentifier();
		}
		
		final CallSession2 callSession = CallSession2.createIncoming(caller_id,
																	caller_msisdn,
																	name,
																	caller_domain,
																	XmppUtils.getConfigDomain(true));
		// The context is passed as the caller argument of processIncomingCallRequest.
		return processIncomingCallRequest(context, callSession);
	}
	
	/**
	 * Shared gate for all outgoing requests. It refuses with a toast while a mobile call is in
	 * progress or another SIP call is active. Otherwise it attaches a MakeCallTask to the session,
	 * makes the session current and starts the service. It returns true only when the service
	 * start was issued.
	 */
	private static boolean processCallRequest(Object caller, CallSession2 callSession) {
		Log.d(tag, "processCallRequest()");
		
		Context app_context = Indoona.getAppContext();
		TelephonyManager telephony = (TelephonyManager)app_context.getSystemService(Context.TELEPHONY_SERVICE);
		// Both ringing and off-hook count as an ongoing mobile call; only CALL_STATE_IDLE lets the
		// request continue.
		boolean mobileCallActive = telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE;
		if (mobileCallActive) {
			Log.d(tag, "processCallRequest() ongoing mobile call");
			Toast.makeText(app_context, R.string.alert_ongoing_mobile_call, Toast.LENGTH_SHORT).show();
		
		} else {
			CallSession2 current_call = SipController.getInstance().getCurrentCall();
			if (current_call != null && current_call.isActive()) {
				Log.d(tag, "processCallRequest() ongoing sip call");
				Toast.makeText(app_context, R.string.alert_ongoing_call, Toast.LENGTH_SHORT).show();
				
			} else {
				SipTaskManager.MakeCallTask callOp;
				// With an account URI, the call targets the E.164-formatted number. The boolean
				// tells updateRemoteDisplayName whether the current display name is just the raw
				// URI. Without an account URI, the call targets the session's local id and domain.
				if (callSession.getAccountUri() != null) {
					String formattedMsisdn = VoipConfig.formatE164(callSession.getAccountUri());
					callSession.updateRemoteDisplayName(formattedMsisdn, callSession.getAccountUri().equals(callSession.getRemoteDisplayName()));
					callOp = new SipTaskManager.MakeCallTask(formattedMsisdn,
												callSession.isPaid(),
												callSession.isVideoEnabled(),
												false);
				
				} else {
					callOp = new SipTaskManager.MakeCallTask(callSession.getLocalId(),
												callSession.getLocalDomain(),
												false);	
				}
				// The task is stored on the session so that performSipCall can fetch it later,
				// possibly only after SIP registration has succeeded.
				callSession.setVideoSession(callOp);			
				// This must come before startService, because onStartCommand reads the current
				// call from SipController rather than from the intent.
				SipController.getInstance().setCurrentCall(callSession);

				Log.d(tag, "processCallRequest() start service");
				Intent serviceIntent = new Intent(app_context, CallService.class);
				serviceIntent.setAction("ACTION_MAKE_CALL");
				app_context.startService(serviceIntent);
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * An incoming call that arrives during an active call is dropped with only a log entry.
	 * Otherwise it becomes the current call and the service starts. The call activity is launched
	 * later, when the session reaches CallStateIncoming.
	 */
	private static boolean processIncomingCallRequest(Object caller, CallSession2 callSession) {
		CallSession2 current_call = SipController.getInstance().getCurrentCall();
		if (current_call != null && current_call.isActive()) {
			Log.d(tag, "processIncomingCallRequest() ongoing call");	
		
		} else {
			Log.d(tag, "processIncomingCallRequest()");
			SipController.getInstance().setCurrentCall(callSession);		
						
			Context app_context = Indoona.getAppContext();
			
			Intent intent = new Intent(app_context, CallService.class);
			intent.setAction("ACTION_RECEIVE_CALL");
			app_context.startService(intent);
			
			return true;
		}
		
		return false;
	}
	
	/*
	 * Service methods
	 */
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is start-only; clients reach it through getInstance instead of binding.
		return null;
	}

	/**
	 * Sets up state that lives for the whole service: the static instance, the main handler, the
	 * initial headset state, and two receivers that both feed handleBroadcast. Both receivers are
	 * unregistered in onDestroy.
	 */
	@Override
	public void onCreate() {
		Log.d(tag, "onCreate()");
		super.onCreate();
		
		instance = this;
		
		handler = new Handler();
		
		// Seeds the headset state so that the first headset broadcast is compared with the real
		// state rather than with false.
		headsetPlugged = RingtonePlayer.isWiredHeadsetConnected(this);
		
		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		// Receives in-process broadcasts about credit info, media failure and the bluetooth
		// headset button through LocalBroadcastManager.
		localReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				handleBroadcast(context, intent);
			}
		};
		
		IntentFilter localFilter = new IntentFilter();
		localFilter.addAction(CallSession2.actionCreditInfoChanged);
		localFilter.addAction(SipController.ACTION_MEDIA_FAILURE_DETECTED);
		localFilter.addAction(BluetoothHeadsetManager.ACTION_MAIN_BUTTON_PRESSED);
		
		LocalBroadcastManager.getInstance(this).registerReceiver(
				localReceiver,
				localFilter);
		
		// System broadcasts for headset plugging and screen on and off need a context-registered
		// receiver, not the local manager.
		deviceReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				handleBroadcast(context, intent);
			}
		};
		
		IntentFilter deviceFilter = new IntentFilter();
		deviceFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		deviceFilter.addAction(Intent.ACTION_SCREEN_ON);
		deviceFilter.addAction(Intent.ACTION_SCREEN_OFF);
		
		registerReceiver(deviceReceiver, deviceFilter);
	}
	
	/**
	 * Runs for each start intent, whether ACTION_MAKE_CALL or ACTION_RECEIVE_CALL. The action
	 * itself is not read; the direction comes from the current call.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(tag, "onStartCommand()");

		// Per-call flags are reset on every start because the same service instance may serve more
		// than one start command.
		microphoneMuted = false;
		speakerOn = false;
		freeSecondsExpiring = false;
		payingCredit = false;
		videoUpgradeRequested = false;
		videoSending = false;
		
		screenAlwaysOn = false;
		
		// Makes the front camera the default for any video in this call.
		org.doubango.ngn.media.NgnCameraProducer.useFrontFacingCamera();
		
	    // When there is no current call, nothing is observed, bound or started, and the service
	    // just stays started.
	    call = SipController.getInstance().getCurrentCall();
	    if (call != null) {
	    	
	    	// Session state changes arrive in update() and are routed to updateCallState.
	    	call.addObserver(this);
	    	
	    	// Outgoing calls show the call screen at once; incoming calls wait for the
	    	// CallStateIncoming transition.
	    	if (call.isOutgoing()) {
	    		launchCallActivity();
	    	}
	    	
	    	startPhoneStateListener();
	    	
	    	// On the first start, registration and call start are deferred until the queue service
	    	// connects. BIND_AUTO_CREATE creates that service if needed, and BIND_IMPORTANT raises
	    	// its priority to the foreground level.
	    	if (queueConnection == null) { 
	    		queueConnection = new ServiceConnection() {
	    			
	    			public void onServiceConnected(ComponentName name, IBinder service) {	    		
	    				registerSip();
	    				call.start();
	    			}
	             
	    			public void onServiceDisconnected(ComponentName name) {
	    			}
	    		};
	    		
	    		bindService(new Intent(this, QueueManagementService.class), queueConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
	    	} else {
	    		registerSip();
				call.start();
	    	}
	    }
		
		// START_NOT_STICKY keeps the system from recreating the service after it is killed,
		// because a recreated service would have no call to resume.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Log.d(tag, "onDestroy()");
		
		// Mirrors the registrations made in onCreate; unregistering a receiver that was never
		// registered would throw.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
		unregisterReceiver(deviceReceiver);
		
		stopPhoneStateListener();
		
		// Undoes the addListener call made in registerSip.
		SipController.getInstance().removeListener(this);
		
		if (queueConnection != null) {
			unbindService(queueConnection);
			queueConnection = null;
		}
		
		instance = null;
	}
	
	public void launchCallActivity() {
		Log.d(tag, "launchCallActivity()");
		
		Intent callIntent = new Intent(this, CallActivity.class);
		// NEW_TASK is required to start an activity from a service. CLEAR_TOP with SINGLE_TOP
		// reuses a running CallActivity instead of stacking a second one.
		callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
				Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_NEW_TASK);
		
		startActivity(callIntent);
	}
	
	public boolean isMobileCallActive() {
		// Any non-idle telephony state counts as an active mobile call; the result is false before
		// onCreate has set the manager.
		return telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}
	
	/**
	 * Chooses between registering first and calling at once, then subscribes this service to
	 * SipController call callbacks and connects the bluetooth headset on supported devices.
	 */
	private void registerSip() {
		// When not yet registered, registration comes first and its success callback places the
		// call, but only for outgoing calls. An incoming call always registers, so that a queued
		// unregister of the previous call can't leave it unregistered.
		if (!SipController.getInstance().isConnected() || !call.isOutgoing()) {
			performSipRegistration();
		
		} else {
			performSipCall();
		}
		
		// Added after the task is enqueued; onCallFinished and onCallUpdated arrive through this
		// listener until onDestroy removes it.
		SipController.getInstance().addListener(this);
		
        if (Indoona.isSupportedDevice()) {
        	BluetoothHeadsetManager.getInstance().connectHeadset();
        }
	}
	
	private void performSipRegistration() {
		Log.d(tag, "performSipRegistration()");
		// The register task is stored on the session through setAudioSession before it is queued.
		final SipTaskManager.RegisterTask task = new SipTaskManager.RegisterTask(false);
		call.setAudioSession(task);
		// The success and failure runnables run on the service handler.
		OperationQueue.enqueueOn(SipTaskManager.trimCompleted(),
				task,
				handler,
				new Runnable() {
					public void run() {
						// After registration, only outgoing calls go on to place the call;
						// incoming calls are already set up by this point.
						if (call.isOutgoing()) {
							performSipCall();
						}
					}
				},
				new Runnable() {
					// A registration failure marks the session failed and ends the call through
					// SipController; the task error is only logged.
					public void run() {
						call.setState(CallState.CallStateFailed);
						SipController.getInstance().endCall();
						Log.d(tag, "performSipRegistration() failed with error: " + task.getError());
					}				
				},
				0);
	}
	
	private void performSipCall() {
		Log.d(tag, "performSipCall()");
		// The task comes from the session, where processCallRequest or requestPaidCall stored it.
		final SipTaskManager.MakeCallTask task = call.getVideoSession();
		if (task == null) {
			Log.d(tag, "performSipCall() no call operation");
		}
		
		OperationQueue.enqueueOn(SipTaskManager.trimCompleted(),
				task,
				handler,
				new Runnable() {
					public void run() {
						// The task result is the numeric SIP session id. Mute, video, orientation
						// and video lookups all depend on it, so they only work after this step.
						call.setSessionId(((Long) task.getResult()).longValue());
					}
				},
				new Runnable() {
					// A failure to place the call marks the session failed and ends it, in the
					// same way as a registration failure.
					public void run() {
						call.setState(CallState.CallStateFailed);
						SipController.getInstance().endCall();
						Log.d(tag, "performSipCall() failed with error: " + task.getError());
					}				
				},
				0);
	}
	
	public void acceptCall() {
		// Only a call in the incoming state can be accepted, so repeated accepts are ignored.
		if (call.getState() == CallState.CallStateIncoming) {
			Log.d(tag, "acceptCall()");
			if (SipController.getInstance().acceptCall()) {
	        	// Plays an alert only if SipController accepted the call and bluetooth voice
	        	// recognition is active.
	        	if (BluetoothHeadsetManager.getInstance().isVoiceRecognitionActive()) {
	        		RingtonePlayer.playAlert105(Indoona.getAppContext());
	        	}
			}	
		}	
	}
	
	public void hangupCall() {
		// Hang-up is sent only for an active call, so a repeated hang-up after termination does
		// nothing.
		if (call.isActive()) {
			Log.d(tag, "hangupCall()");
			SipController.getInstance().hangUp();
		}
	}
	
	public CallSession2 getCall() {
		return call;
	}
	
	public String getPeerName() {
		return call.getRemoteDisplayName();
	}

	/**
	 * Returns the session's local id, not the numeric SIP session id stored by performSipCall.
	 */
	public String getSessionId() {
		return call.getLocalId();
	}
	
	/**
	 * Returns the remote id; getPeerName returns the remote display name.
	 */
	public String getDisplayName() {
		return call.getRemoteId();
	}
	
	public boolean isPaid() {
		return call.isPaid();
	}
	
	public boolean isFreeSecondsExpiring() {
		return freeSecondsExpiring;
	}
	
	public boolean isPayingCredit() {
		return payingCredit;
	}
	
	public boolean isMicrophoneMuted() {
		return microphoneMuted;
	}
	
	public boolean isSpeakerOn() {
		return speakerOn;
	}
	
	public boolean isVideoSending() {
		return videoSending;
	}
	
	public void setVideoSending(boolean sending) {
		// Records the flag only; requestSetVideoSending is what changes the media.
		videoSending = sending;
	}
	
	/**
	 * The request flag is set before the task is queued so that the later CallStateUpgradeToVideo
	 * transition starts local video. The callbacks run on the caller's handler.
	 */
	public void upgradeToVideo(Handler tHandler, Runnable tSuccess, Runnable tError) {
		Log.d(tag, "upgradeToVideo()");
		videoUpgradeRequested = true;
		SipTaskManager.SetMediaTypeTask setMediaTypeTask = new SipTaskManager.SetMediaTypeTask(call.getSessionId());
		OperationQueue.enqueueOn(SipTaskManager.trimCompleted(), setMediaTypeTask, tHandler, tSuccess, tError, 0);
	}
	
	public void requestSetVideoSending(boolean sending, Handler tHandler, Runnable tSuccess, Runnable tError) {
		Log.d(tag, "requestSetVideoSending() " + sending);
		// When there is no video session for this SIP session id, neither tSuccess nor tError
		// runs.
		org.doubango.ngn.sip.NgnAVSession videoSession = SipController.getInstance().getVideoCall(call.getSessionId());
		if (videoSession != null) {
			videoSession.setSendingVideo(sending);
			// The orientation is always reported as portrait, together with the new sending flag.
			sendSipInfo(org.doubango.ngn.model.NgnDeviceInfo.Orientation.PORTRAIT, sending, tHandler, tSuccess, tError);
		}
	}
	
	private void sendSipInfo(final org.doubango.ngn.model.NgnDeviceInfo.Orientation orientation, final boolean sending, Handler tHandler, Runnable tSuccess, Runnable tError) {
		Log.d(tag, "sendSipInfo()");
		SipTaskManager.SetOrientationTask setOrientationTask = new SipTaskManager.SetOrientationTask(call.getSessionId(), orientation, sending);
		OperationQueue.enqueueOn(SipTaskManager.trimCompleted(), setOrientationTask, tHandler, tSuccess, tError, 0);
	}
	
	private void mediaFailureNotification() {
		Log.d(tag, "mediaFailureNotification()");
		// Hangs up before showing the error, then logs the peer, direction, network and weekday
		// under the "Calls" category.
		hangupCall();
		AlertActivity.showError((Context) this,
				getString(R.string.alert_media_failure_in_call),
				(Runnable) null);
		// report the failure details
        String exception = String.format("Got a media failure. Msisdn:%s, Peer:%s, Direction:%s, Network:'%s', Time:'%s'",
        		AccountApi.getMsisdn(),
        		call.getAccountUri(),
        		call.isOutgoing() ? "OUTGOING" : "INCOMING",
    			NetworkMonitor.getInstance().getNetworkName(),
    			DateUtils.formatWeekday(System.currentTimeMillis()));
        ExceptionLogger.getInstance().logException("Calls", exception, null);
	}
	
	private void startPhoneStateListener() {
		if (telephonyManager != null) {
			// The listener is created once and reused across restarts. Each mobile call state
			// change is forwarded to the CallResultTracker of the current call.
			if (phoneStateListener == null) {
				phoneStateListener = new PhoneStateListener() {
					@Override
					public void onCallStateChanged(int state, String incomingNumber) {
						super.onCallStateChanged(state, incomingNumber);
						if (call != null)
							CallResultTracker.forCall(call).onCallAction(state);
					}
				};
			}
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}
	
	private void stopPhoneStateListener() {
		// LISTEN_NONE detaches the listener; it stays allocated for a later
		// startPhoneStateListener.
		if (telephonyManager != null && phoneStateListener != null)
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}
	
	/**
	 * Warns the user when the free seconds are about to end. The work is posted to the handler so
	 * that the timer is created and cancelled on the handler's thread.
	 */
	private void startFreeSecondsExpirationTimer(final int seconds) {		
		Log.d(tag, "startFreeSecondsExpirationTimer() " + seconds);
		handler.post(new Runnable() {
			
			public void run() {
				// Cancels any earlier countdown so that only one runs at a time.
				cancelFreeSecondsTimer();
				
				// For example, 100 free seconds minus the 45-second margin from creditInfoChanged
				// gives 55 seconds, so this timer finishes after 55000 ms. The one-second ticks do
				// nothing.
				freeSecondsTimer = new CountDownTimer(seconds * 1000,
						1000) {
					
					public void onTick(long millisUntilFinished) {
						// do nothing
					}
					
					public void onFinish() {
						RingtonePlayer.playNoCreditTone(CallService.this);
						
						// Proceed confirms payment and switches the flags to paying. No passes a
						// null runnable, so nothing changes.
						final String debitCost = String.valueOf(call.getMinuteCost());
						
						String message = getString(R.string.credit_info_free_minutes_expiring, debitCost, call.getCurrencySymbol());
						AlertActivity.showAlertDialog(CallService.this,
								null,
								message,
								getString(R.string.credit_info_action_proceed),
								new Runnable() {
									public void run() {
										if (call != null) {
											call.confirmPayment();
											payingCredit = true;
											freeSecondsExpiring = false;
										}
									}
								},
								getString(R.string.word_no),
								null);
					}
				}.start();
			}
		});
	}
	
	private void cancelFreeSecondsTimer() {
		if (freeSecondsTimer != null) {
			freeSecondsTimer.cancel();
			freeSecondsTimer = null;
		}
	}
	
	/**
	 * Before the call is in progress, for example while ringing, the speaker is switched through
	 * RingtonePlayer, which always reports success. During the call it is switched through
	 * SipController, which may fail. The result is false when there is no call.
	 */
	public boolean toggleSpeakerPhone() {
		Log.d(tag, "toggleSpeakerPhone()");
		boolean result = false;
		if (call != null) {
			if (call.getState() == CallState.CallStateInCall) {
				result = SipController.getInstance().setLoudspeaker(!speakerOn);
			
			} else {
				RingtonePlayer.toggleSpeakerphone();
				result = true;
			}
			// The stored flag flips only on success. For example, with speakerOn false,
			// setLoudspeaker(true) returns true and speakerOn becomes true.
			if (result) {
				boolean speaker_on = !speakerOn;
				speakerOn = speaker_on;
			}
		}
		return result;
	}
	
	public boolean toggleMicrophoneMute() {
		Log.d(tag, "toggleMicrophoneMute()");
		boolean result = false;
		if (call != null) {
			// Muting goes through the numeric SIP session id. With no call, or if SipController
			// refuses, the flag stays unchanged and false is returned.
			result = SipController.getInstance().setMuted(call.getSessionId(), !microphoneMuted);
		}
		if (result) {
			boolean mic_muted = !microphoneMuted;
			microphoneMuted = mic_muted;
		}
		return result;
	}
	
	/**
	 * Reacts to a SIP status code from the credit broadcast: it schedules warnings, confirms
	 * payment, or asks the user through one dialog. It runs as a post on the service handler.
	 */
	private void creditInfoChanged(final short code) {
		Log.d(tag, "creditInfoChangedNotification()");
		handler.post(new Runnable() {
			
			public void run() {
				if (call != null) {
					boolean showCreditAlert = false;
					boolean showMinuteAlert = false;
					boolean showRecharge = false;
					
					switch ((int)code) {
					// For 200 with free seconds, the warning is scheduled 45 seconds before they
					// run out; with 45 or fewer free seconds, payment is confirmed at once. For
					// example, 100 free seconds start a 55-second timer, while 30 confirm payment.
					case 200:
						if (call.getFreeSeconds() > 0) {
							int secondsLeft = call.getFreeSeconds() - 45;
							if (secondsLeft > 0) {
								startFreeSecondsExpirationTimer(secondsLeft);
					
							} else {
								call.confirmPayment();
							}
						}
						break;
						
					// For 402 with a reachable peer and no free seconds: a balance below the
					// required amount leads to the recharge prompt, and a sufficient balance
					// confirms payment. With free seconds left and a reachable peer, nothing is
					// shown.
					case 402:
						if (!call.isPeerUnreachable()) {
							if (call.getWalletBalance() < call.getRequiredBalance() && call.getFreeSeconds() <= 0) {
								showRecharge = true;
					
							} else if (call.getWalletBalance() >= call.getRequiredBalance() && call.getFreeSeconds() <= 0) {
								call.confirmPayment();
							}
						
						} else if (call.getFreeSeconds() > 0) {
							// For an unreachable peer with free seconds left, the
							// minute-consumption alert is chosen.
							int secondsLeft = call.getFreeSeconds() - 45;
							
							if (call.getFreeSeconds() > secondsLeft) {
								showMinuteAlert = true;
					
							} else if (call.getWalletBalance() >= call.getRequiredBalance()) {
								showCreditAlert = true;
					
							} else {
								Log.d(tag, "creditInfoChangedNotification() CallStatePaymentRequired hangup");
								hangupCall();
							}
						} else {
							// For an unreachable peer with no free seconds, the credit alert is
							// shown if the balance covers the required amount; otherwise the call
							// is hung up.
							if (call.getWalletBalance() >= call.getRequiredBalance()) {
								showCreditAlert = true;
					
							} else {
								Log.d(tag, "creditInfoChangedNotification() CallStatePaymentRequired hangup");
								hangupCall();
							}
						}
						break;
					}
					
					// Runs for every code, including the -1 default. Unpaid calls with more than
					// 45 free seconds count as expiring, and all others as paying. For example, 60
					// free seconds make it expiring, and 45 make it paying.
					if (!isPaid() && call.hasCreditInfo()) {
						freeSecondsExpiring = call.getFreeSeconds() > 45;
						payingCredit = !freeSecondsExpiring;
					}
					
					// At most one dialog is shown, in the order recharge, minute alert, credit
					// alert.
					if (showRecharge) {
						final String debitCost = String.valueOf(call.getMinuteCost());
						final String currencySymbol = call.getCurrencySymbol();
						final String phone = VoipConfig.formatNational(call.getAccountUri());
						final String fund = String.valueOf(call.getWalletBalance());
						
						String message = getString(R.string.credit_info_prompt_for_recharge, debitCost, currencySymbol, phone, fund, currencySymbol);
						AlertActivity.showAlertDialog(CallService.this,
								null,
								message,
								getString(R.string.credit_info_action_recharge),
								new Runnable() {
									// Both recharge choices end the call; Recharge also opens the
									// recharge page.
									public void run() {
										hangupCall();
										NotificationSoundUtils.openRechargePage(getBaseContext(), handler);
									}
								},
								getString(R.string.word_cancel),
								new Runnable() {
									public void run() {
										hangupCall();
									}
								});
					
					} else if (showMinuteAlert) {
						final String phone = VoipConfig.formatNational(call.getAccountUri());
						String message = getString(R.string.user_unreachable_call_alert_consuming_minutes, phone);
						final String title = getString(R.string.user_unreachable_call_alert_title);
						AlertActivity.showAlertDialog(CallService.this, title,
								message,
								getString(R.string.word_ok),
								new Runnable() {
									// Accepting the minute alert places the call again as paid
									// with alwaysPaid false; the credit alert below passes true.
									public void run() {
										requestPaidCall(false);
									}
								},
								getString(R.string.word_cancel),
								new Runnable() {
									public void run() {
										hangupCall();
									}
								});
					
					} else if (showCreditAlert) {
						final String debitCost = String.valueOf(call.getMinuteCost());
						final String currencySymbol = call.getCurrencySymbol();
						final String phone = VoipConfig.formatNational(call.getAccountUri());
						String message = getString(R.string.user_unreachable_call_alert_consuming_credit, debitCost, currencySymbol, phone);
						final String title = getString(R.string.user_unreachable_call_alert_title);
						AlertActivity.showAlertDialog(CallService.this, title,
								message,
								getString(R.string.word_ok),
								new Runnable() {
									public void run() {
										requestPaidCall(true);
									}
								},
								getString(R.string.word_cancel),
								new Runnable() {
									public void run() {
										hangupCall();
									}
								});		
					}
				}
			}
		});
	}
	
	/**
	 * Replaces the session's call task with a paid one for the same account URI and queues it
	 * again. On success, performSipCall stores the new SIP session id.
	 */
	private void requestPaidCall(boolean alwaysPaid) {
		Log.d(tag, "requestPaidCall() " + alwaysPaid);
		SipTaskManager.MakeCallTask callOp = new SipTaskManager.MakeCallTask(call.getAccountUri(), false, false, alwaysPaid);
		call.setVideoSession(callOp);
		performSipCall();
	}
	
	/**
	 * Single entry point for both receivers. Every broadcast, screen events included, is ignored
	 * unless there is an active call.
	 */
	private void handleBroadcast(Context context, Intent intent) {
		if (call != null && call.isActive()) {
			String action = intent.getAction();
			if (CallSession2.actionCreditInfoChanged.equals(action)) {
				// A missing extra becomes -1, which matches no case in creditInfoChanged.
				short   code = intent.getShortExtra(CallSession2.extraCreditInfoSipCode,(short)-1);
				creditInfoChanged(code);
				
			} else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
				boolean wasPlugged = headsetPlugged;
				// Reads the real headset state instead of trusting the intent extras.
				headsetPlugged = RingtonePlayer.isWiredHeadsetConnected(this);
				if (headsetPlugged) {
					// track the kind of headset plugged in
					AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
					// The analytics label is Local for a wired headset and Remote for bluetooth
					// A2DP.
					if (am.isWiredHeadsetOn()) {
						AnalyticsFacade.getInstance().sendEvent("Calls", "Headphones", "Local");
					
					} else if (am.isBluetoothA2dpOn()) {
						AnalyticsFacade.getInstance().sendEvent("Calls", "Headphones", "Remote");
					}
				}
				
				// For example, plugging in during a video call turns the loudspeaker off, and
				// unplugging turns it on. During an incoming call, the ring loop is restarted with
				// the new headset flag. Voice calls keep their route.
				if (headsetPlugged != wasPlugged) {
					if (call.getState() == CallState.CallStateIncoming) {
						RingtonePlayer.playRingLoop(this, headsetPlugged);
						
					} else if (call.isVideoEnabled()){
						speakerOn = !headsetPlugged;
						SipController.getInstance().setLoudspeaker(speakerOn);
					}
				}
				
			} else if (SipController.ACTION_MEDIA_FAILURE_DETECTED.equals(action)) {
				mediaFailureNotification();
			
			} else if (BluetoothHeadsetManager.ACTION_MAIN_BUTTON_PRESSED.equals(action)) {
				// The headset button answers while the call is incoming, connecting headset audio
				// first; in any other active state it hangs up.
				if (call.getState() == CallState.CallStateIncoming) {
					BluetoothHeadsetManager.getInstance().connectHeadset();
					SipController.getInstance().acceptCall();
					
				} else {
					SipController.getInstance().hangUp();
				}
			
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// Both screen events go to setScreenOn, which only acts when the screen turns off.
				setScreenOn(true);
			
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				setScreenOn(false);
			}
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Only state holder notifications are handled; notifications from any other Observable are
		// ignored.
		if (observable instanceof CallStateHolder) {
			updateCallState(((CallStateHolder)observable).getState());
		}
	}
	
	private void startIncomingRinging() {
		final BluetoothHeadsetManager headset = BluetoothHeadsetManager.getInstance();
		// With a bluetooth headset that has voice recognition active, the ring is replaced at once
		// by a notification sound. Otherwise a receiver waits for audio connection changes and
		// makes the same switch when that condition becomes true.
		if (headset.isHeadsetConnected() && headset.isVoiceRecognitionActive()) {
			RingtonePlayer.stopRing();
			RingtonePlayer.playNotificationSound(this);
	    	
		} else {
			incomingCallReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// The receiver stays registered while the call is incoming and the condition
					// is not met. It unregisters itself after switching sounds or once the call
					// has left the incoming state.
					boolean unregister = true;
					if (call != null && call.getState() == CallState.CallStateIncoming) {
						if (headset.isHeadsetConnected() && headset.isVoiceRecognitionActive()) {
							RingtonePlayer.stopRing();
							RingtonePlayer.playNotificationSound(CallService.this);
						} else {
							unregister = false;
						}
					}
					
					if (unregister) {
						unregisterIncomingReceiver();
					}
				}
			};
			
			IntentFilter audioConnectionFilter = new IntentFilter(BluetoothHeadsetManager.ACTION_AUDIO_CONNECTION_CHANGED);		
			registerReceiver(incomingCallReceiver, audioConnectionFilter);
		}
	}
	
	/**
	 * Called from several places: state changes, onCallUpdated and the receiver itself. The null
	 * check plus clearing the field keeps repeated calls from unregistering twice, which would
	 * throw IllegalArgumentException.
	 */
	private synchronized void unregisterIncomingReceiver() {
		if (incomingCallReceiver != null) {
			unregisterReceiver(incomingCallReceiver);
			incomingCallReceiver = null;
		}
	}
		
	private void updateCallState(CallState callState) {
		Log.d(tag, "updateCallState() " + callState);
		switch (callState) {
		// Incoming calls get the call screen here, then the ring, then the bluetooth ring
		// handling.
		case CallStateIncoming:
        	launchCallActivity();
        	
        	RingtonePlayer.playIncomingRing(this, headsetPlugged);
        	
        	startIncomingRinging();
            break;
            
		// Any move to early media or an answered call silences every ringing source and drops the
		// incoming receiver.
		case CallStateEarlyMedia:
		case CallStateInCall:
            RingtonePlayer.stopRing();
            RingtonePlayer.stopNotification();
            
            unregisterIncomingReceiver();
            RingtonePlayer.stopRingback();
            
            // apply the current speaker setting to the call
            speakerOn = RingtonePlayer.isSpeakerphoneOn();
            SipController.getInstance().setLoudspeaker(speakerOn);
            break;
		
		// Payment-required calls only stop the ringback; the credit dialogs decide what happens
		// next.
		case CallStatePaymentRequired:
			RingtonePlayer.stopRingback();
			break;
		
		// Brings the SIP audio route in line with RingtonePlayer's speakerphone state before the
		// ringback starts.
		case CallStateRemoteRinging:
			speakerOn = RingtonePlayer.isSpeakerphoneOn();
			SipController.getInstance().setLoudspeaker(speakerOn);
			RingtonePlayer.playRingback(this);
			break;
		
		case CallStateBusy:
			RingtonePlayer.stopRingback();
			RingtonePlayer.playBusyTone(this);
			break;
			
		// Terminal states reset the speaker in both SIP and RingtonePlayer, stop all tones, play
		// the end alert and cancel the free-seconds timer. The service itself stops in
		// onCallFinished.
		case CallStateNotAllowed:
        case CallStateCanceled:
        case CallStateFailed:
        case CallStateTerminating:
        case CallStateTerminated:
        	SipController.getInstance().setLoudspeaker(false);
        	RingtonePlayer.setSpeakerphoneOn(false);
        	speakerOn = false;
        	
        	RingtonePlayer.stopRing();
        	
            unregisterIncomingReceiver();
            RingtonePlayer.stopBusyTone();
            RingtonePlayer.stopRingback();
            
            RingtonePlayer.playAlert098(Indoona.getAppContext());
            
            cancelFreeSecondsTimer();
        	break;
        
        case CallStateUpgradeToVideo:
        	final org.doubango.ngn.sip.NgnAVSession videoSession = SipController.getInstance().getVideoCall(call.getSessionId());
			if (videoSession != null) {
				// Video uses the loudspeaker unless a wired headset is plugged in.
				speakerOn = !headsetPlugged;
				SipController.getInstance().setLoudspeaker(speakerOn);
				
				// This side sends video only if it requested the upgrade. Otherwise the remote
				// device info is marked as sending.
				videoSession.setSendingVideo(videoUpgradeRequested);
				
				if (!videoSession.isSendingVideo())
					videoSession.getRemoteDeviceInfo().setSending(true);
			}

			break;
		}
	}
	
	public void setScreenAlwaysOn(boolean alwaysOn) {
		// Acts only on a real change during an active call. The lock is released and rebuilt
		// because the lock type, screen-bright or partial, is fixed when it is created.
		if (screenAlwaysOn != alwaysOn && call.isActive()) {
			screenAlwaysOn = alwaysOn;
			
			releaseWakeLock();
			acquireWakeLock();
		}
	}
	
	private void acquireWakeLock() {
		// A new lock is created and acquired only when no lock object exists.
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
		if (wakeLock == null || !wakeLock.isHeld()) {
			
			PowerManager powerManager = Indoona.getPowerManager();
			if (powerManager != null && wakeLock == null) {
				Log.v(tag, "acquireWakeLock() acquiring wake lock, screenAlwaysOn: " + screenAlwaysOn);
				wakeLock = powerManager.newWakeLock((screenAlwaysOn ?
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK :
							PowerManager.PARTIAL_WAKE_LOCK) | PowerManager.ACQUIRE_CAUSES_WAKEUP, tag);
				if (wakeLock != null)
					wakeLock.acquire();
			}
		}
	}
	
	private void releaseWakeLock() {
		// Clearing the reference after release lets the next acquire build a lock of the current
		// type.
		if (wakeLock != null && wakeLock.isHeld()) {
			Log.d(tag, "releaseWakeLock()");
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	public void onCallFinished(CallSession2 callSession) {
		// Teardown and stopSelf run only when the finished session is this service's call.
		// Observer removal and session release run for any finished session.
		if (callSession == call) {
			Log.d(tag, "stopCall()");

            RingtonePlayer.stopBusyTone();
            
            if (callActivity != null) {
            	callActivity.finish();
            	callActivity = null;
            }
            
            if (callTray != null) {
            	callTray.removeFromWindow();
            	callTray= null;
            }
            
            releaseWakeLock();
            
            // stopSelf leads to onDestroy, which unregisters the receivers, removes the listener
            // and unbinds the queue service.
            stopSelf();
        }
        
		callSession.removeObserver(this);
		callSession.releaseSession();
	}

	@Override
	public void onCallUpdated(CallSession2 callSession) {
		Log.d(tag, "stopRingtone()");
		// Stops ringing and returns the speaker to earpiece when it was on, but only for this
		// service's call.
		if (callSession == call) {
			RingtonePlayer.stopRing();
            RingtonePlayer.stopRingback();
            
            unregisterIncomingReceiver();
            
            if (speakerOn) {
            	SipController.getInstance().setLoudspeaker(false);
            	RingtonePlayer.setSpeakerphoneOn(false);
            	speakerOn = false;
            }
        }
	}

	@Override
	public void onDismiss() {
		Log.d(tag, "onCallTrayDismissed()");
		
		// Dismissing the tray during an active call brings back the full call screen.
		if (call != null && call.isActive()) {
			launchCallActivity();
		}
	}
	
	public void onCallActivityShown(CallActivity tCallActivity, boolean activityShown) {
		Log.d(tag, "onCallActivityShown() " + activityShown);
		// When the activity is shown, the tray is hidden. When it is hidden while a call is active
		// and the screen is on, the tray is created once, reused and shown instead.
		if (activityShown) {
			callActivity = tCallActivity;
			if (callTray != null)
				callTray.hideCall();
			
		} else if (call != null && call.isActive() && Indoona.getPowerManager().isScreenOn()) {
			if (callTray == null) {
				callTray = new MinimizedCallView(this);
				callTray.setDismissTrayListener(this);
			}
			callTray.showCall(call);
		}
	}

	public void onProximitySensor(boolean near) {
		Log.d(tag, "onProximitySensor() " + near);
		// Hides the tray when the proximity sensor reports near, but only if the call activity
		// exists and its onRefresh returns true.
		if (near) {
			if (callActivity != null && callActivity.onRefresh() && callTray != null)
				callTray.hideCall();
		}
	}
	
	private void setScreenOn(boolean screenOn) {
		Log.d(tag, "setScreenOn() " + screenOn);
		// Screen-on events do nothing. Screen-off hides the tray under the same condition as the
		// proximity handler.
		if (!screenOn) {
			if (callActivity != null && callActivity.onRefresh() && callTray != null) {
				callTray.hideCall();
			}
		}
	}
	
}
