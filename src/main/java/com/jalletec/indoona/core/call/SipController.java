/*
 * Drives a doubango SIP stack for voice and video calls through one lazily created instance. The
 * constructor loads the native tinyWRAP library, registers audio and video plugins and sets media
 * defaults; register() then sets identity, codecs, STUN/TURN, proxy and local IP, starts the stack
 * and sends REGISTER. Call methods look sessions up by id through NgnAVSession, while currentCall,
 * session and sessionListener hold the state that the nested callback handler reads directly. The
 * handler turns native dialog, invite and stack events into connection and invite states and
 * forwards them to currentCall or sessionListener. Call end reaches CallListeners on the main
 * looper, first as an update and after a delay as finished.
 */
package com.jalletec.indoona.core.call;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.AlertActivity;
import com.jalletec.indoona.app.ui.analytics.ExceptionLogger;
import com.jalletec.indoona.core.analytics.ImsNodeRanking;
import com.jalletec.indoona.core.analytics.NetworkMonitor;
import com.jalletec.indoona.core.model.ImsServer;
import com.jalletec.indoona.core.operation.ApiAuthManager;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.SipTaskManager;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.VoipConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.media.NgnProxyPluginMgr;
import org.doubango.ngn.sip.NgnSipPrefrences;
import org.doubango.ngn.sip.NgnSipStack;
import org.doubango.tinyWRAP.CallSession;
import org.doubango.tinyWRAP.DDebugCallback;
import org.doubango.tinyWRAP.DialogEvent;
import org.doubango.tinyWRAP.InviteEvent;
import org.doubango.tinyWRAP.InviteSession;
import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.MessagingEvent;
import org.doubango.tinyWRAP.OptionsEvent;
import org.doubango.tinyWRAP.ProxyAudioConsumer;
import org.doubango.tinyWRAP.ProxyAudioProducer;
import org.doubango.tinyWRAP.ProxyVideoConsumer;
import org.doubango.tinyWRAP.ProxyVideoProducer;
import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.SipSession;
import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.StackEvent;
import org.doubango.tinyWRAP.SubscriptionEvent;
import org.doubango.tinyWRAP.tdav_codec_id_t;
import org.doubango.tinyWRAP.tmedia_mode_t;
import org.doubango.tinyWRAP.tmedia_pref_video_size_t;
import org.doubango.tinyWRAP.tsip_invite_event_type_t;
import org.doubango.tinyWRAP.tsip_request_type_t;
import org.doubango.tinyWRAP.twrap_media_type_t;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

public class SipController {

    /**
     * Local broadcast sent after a device-info INFO body has been parsed; prefixing with the
     * canonical class name keeps the action string distinct from other apps' actions.
     */
    public static final String ACTION_PEER_DEVICE_INFO_CHANGED = SipController.class.getCanonicalName() + ".ACTION_PEER_DEVICE_INFO_CHANGED";
    /**
     * Extra of that broadcast carrying the long id of the invite session whose remote device info
     * changed, so receivers can look that session up.
     */
    public static final String EXTRA_PEER_DEVICE_INFO_SESSION_ID = SipController.class.getCanonicalName() + ".EXTRA_PEER_DEVICE_INFO_SESSION_ID";

    /**
     * Local broadcast sent on every dialog event with code 760, after the TURN flags have been
     * adjusted; it carries no extras.
     */
    public static final String ACTION_MEDIA_FAILURE_DETECTED = SipController.class.getCanonicalName() + ".ACTION_MEDIA_FAILURE_DETECTED";

    private static final String TAG = SipController.class.getCanonicalName();


    /**
     * Created on the first register() and reused afterwards; its state, set by OnStackEvent, gates
     * isConnected() and unregister().
     */
    protected NgnSipStack stack;
    /**
     * Registration session, created once in register() unless setSession supplied one; dialog
     * events whose id matches it are routed to sessionListener rather than to call sessions.
     */
    private org.doubango.ngn.sip.NgnRegistrationSession session;
    /**
     * Receives connection states of the registration session and onCallReleased for code 944.
     */
    private CallEventListener sessionListener;
    /**
     * App-side call that receives invite states, credit info and media changes from the callback
     * handler and drives hangUp() and notifyCallState().
     */
    private CallSession2 currentCall;
    /**
     * Singleton slot filled by getInstance(); creating it triggers native loading, so the first
     * call does that work.
     */
    private static SipController instance = null;
    /**
     * Notified on the main looper by notifyCallState(); addListener keeps each listener at most
     * once.
     */
    private List<CallListener> listeners = new ArrayList<>();

    private final SipCallbackHandler callback;
    private final NgnSipPrefrences sipConfig;
    private final DDebugCallback debugCallback;
    /**
     * Main-looper handler; left null when the native library fails to load, which makes
     * notifyCallState() a no-op.
     */
    private Handler mainHandler;

    /**
     * Cached result of VoipConfig.isTurnEnabled from the last applyConfig(); false until
     * applyConfig runs.
     */
    private boolean configValid;


    public void removeListener(CallListener l) {
        listeners.remove(l);
    }

    /**
     * The contains check means a listener added twice is still called once per notification and
     * removed by a single removeListener.
     */
    public void addListener(CallListener l) {
        if (!listeners.contains(l))
            listeners.add(l);
    }

    /**
     * Callbacks are run on the main looper from notifyCallState: onCallUpdated right away,
     * onCallFinished after a 2 or 5 second delay.
     */
    public interface CallListener {

        /**
         * Receives the controller's current call as read when the posted task runs, which may be
         * null.
         */
        void onCallUpdated(CallSession2 call);
        /**
         * Receives the call captured when the end was reported, even if currentCall has changed
         * since.
         */
        void onCallFinished(CallSession2 call);


    }


    /**
     * Not synchronized, so concurrent first calls could each construct an instance and load native
     * code twice.
     */
    public static SipController getInstance() {
        if (instance == null) {
            instance = new SipController();
        }
        return instance;
    }


    /**
     * Order matters: the native library must be loaded and plugins registered before any
     * MediaSessionMgr or SipStack call, so configureMediaDefaults runs only after
     * loadNativeLibrary succeeds.
     */
    private SipController() {
        if (loadNativeLibrary()) {
            callback = new SipCallbackHandler(this);
            sipConfig = new NgnSipPrefrences();
            debugCallback = new DDebugCallback();
            configureMediaDefaults();
            mainHandler = new Handler(Looper.getMainLooper());
        } else {
            callback = null;
            sipConfig = null;
            debugCallback = null;
        }
    }


    /**
     * Returns true only when tinyWRAP loaded; plugins are registered and SipStack.initialize()
     * called strictly after the load, since both call into that library.
     */
    private boolean loadNativeLibrary() {
        boolean ok = false;
        // Native libraries are expected under the app's data directory lib folder, built from the
        // package name.
        String base = String.format("/data/data/%s/lib", org.doubango.ngn.NgnApplication.getContext().getPackageName());
        if (loadLibrary(base, false)) {
            registerPlugins(base);
            SipStack.initialize();
            ok = true;
        }
        return ok;
    }


    /**
     * Picks the audio driver and echo-cancellation mode, then registers video proxies and the
     * plugin manager. Example: API 13 with OpenSL loading returns aec false, so software echo
     * suppression with tail 100 and skew 0 is enabled; API 21 with AudioRecord proxies and
     * AcousticEchoCanceler available keeps aec true and turns library suppression off.
     */
    private void registerPlugins(String nativeLibPath) {
        boolean ok = false;
        boolean aec = true;
        // OpenSL ES is only tried when the device is known to work with it; otherwise, or if
        // loading fails, the Java proxy audio producer and consumer are registered.
        if (org.doubango.ngn.NgnApplication.isSLEs2KnownToWork()) {
            final String pluginPath = String.format("%s/%s",
                    nativeLibPath,
                    Build.VERSION.SDK_INT >= 14 ?
                            "libplugin_audio_opensles_14.so" :
                            "libplugin_audio_opensles.so");
            // A return of 2 from the registration is treated as success; any other value leads to
            // the proxy fallback below.
            if (MediaSessionMgr.registerAudioPluginFromFile(pluginPath) == 2) {
                // Below API 14 the OpenSL path has no voice-communication mode, so hardware echo
                // cancellation is not relied on.
                if (Build.VERSION.SDK_INT < 14) {
                    Log.d(TAG,
                            "initializeAudioVideoPlugins() " +
                                    "native AEC disabled because VOICE_COMMUNICATION mode is not available in openSL " +
                                    "at api level " + Build.VERSION.SDK_INT);
                    aec = false;
                }
                Log.d(TAG, "initializeAudioVideoPlugins() Using OpenSL ES audio driver at " + pluginPath);
                ok = true;
            }
        }
        // Proxy fallback; below API 11 AudioRecord lacks the voice-communication source, so native
        // AEC is again ruled out.
        if (!ok) {
            ProxyAudioProducer.registerPlugin();
            ProxyAudioConsumer.registerPlugin();

            if (Build.VERSION.SDK_INT < 11) {
                Log.d(TAG, "initializeAudioVideoPlugins() native AEC disabled because VOICE_COMMUNICATION mode is " +
                        "not available in AudioRecord at api level " + Build.VERSION.SDK_INT);
                aec = false;
            }
        }
        // From API 16 the platform reports AEC availability; a false answer overrides the earlier
        // choices whichever driver was chosen.
        if (Build.VERSION.SDK_INT >= 16 && !android.media.audiofx.AcousticEchoCanceler.isAvailable()) {
            Log.d(TAG, "initializeAudioVideoPlugins() native AEC disabled because " +
                    "AcousticEchoCanceler.isAvailable() returned false");
            aec = false;
        }
        // Native and software echo handling are exclusive: with native AEC the library's
        // suppression is switched off so audio is not processed twice.
        if (aec) {
            Log.d(TAG, "initializeAudioVideoPlugins() using native AEC");
            MediaSessionMgr.defaultsSetEchoSuppEnabled(false);
        } else {
            Log.d(TAG, "initializeAudioVideoPlugins() using software AEC");
            MediaSessionMgr.defaultsSetEchoSuppEnabled(true);
            MediaSessionMgr.defaultsSetEchoTail(100);
            MediaSessionMgr.defaultsSetEchoSkew(0);
        }
        // Video always goes through the Java proxy plugins regardless of the audio driver chosen.
        ProxyVideoProducer.registerPlugin();
        ProxyVideoConsumer.registerPlugin();

        NgnProxyPluginMgr.Initialize();
    }


    /**
     * Tries at most two loads. With NEON and fallback false, fallbackForced becomes 1 and
     * libtinyWRAP_neon.so is loaded; on UnsatisfiedLinkError it recurses with fallback true,
     * loading libtinyWRAP.so and reporting a soft error on success. Without NEON only
     * libtinyWRAP.so is tried and a failure is reported with no retry.
     */
    private boolean loadLibrary(final String basePath, boolean fallback) {
        boolean loaded = false;
        int fallbackForced = 0;
        // fallbackForced set to 1 here marks the NEON attempt, not a fallback.
        if (Indoona.hasNeon() && !fallback) { // if the phone has neon and we didn't force fallback
            fallbackForced = 1;
        }
        String tinyWRAP = fallbackForced == 1 ? "libtinyWRAP_neon.so" : "libtinyWRAP.so";
        try {
            final String fullPath = String.format("%s/%s", basePath, tinyWRAP);
            System.load(fullPath);

            // A successful second attempt still logs a soft error so non-NEON loads can be
            // counted.
            if (fallback) { // report a soft error
                reportError("SipController initialized as fallback (non-neon).", tinyWRAP, null);
            }
            loaded = true;

        } catch (UnsatisfiedLinkError error) {
            if (fallback) { // we only try 2 times, and the second one is with non-neon version
                reportError("SipController initialization error (as fallback).", tinyWRAP, error);
            } else if (fallbackForced == 1) { // we had neon version, call this again to try the non-neon for fallback
                // Return value of the retry becomes the result; loaded stays false on this path
                // otherwise.
                return loadLibrary(basePath, true);
            } else { // non-neon but no fallback was done
                reportError("SipController initialization error.", tinyWRAP, error);
            }
        }
        return loaded;
    }


    /**
     * TargetApi only silences lint; the runtime SDK check below keeps SUPPORTED_ABIS from being
     * read before Lollipop.
     */
    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    private void reportError(String errorMsg, String tinyWRAP, Throwable ex) {
        // Message names the library file tried plus the primary CPU ABI and, on API 21 and later,
        // all supported ABIs, e.g. "... Lib:libtinyWRAP.so, Cpu Abi:armeabi-v7a, Supported
        // Abis:[...]".
        String msg = String.format("%s Lib:%s, Cpu Abi:%s, Supported Abis:%s",
                errorMsg,
                tinyWRAP,
                Build.CPU_ABI,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Arrays.toString(Build.SUPPORTED_ABIS) : "not available");
        ExceptionLogger.getInstance().logException("Calls", msg, ex);
    }


    /**
     * Library-wide defaults applied once in the constructor; they hold for every media session
     * created afterwards, so changing them here affects all calls.
     */
    private void configureMediaDefaults() {
        // CIF preferred video size with both bandwidth caps at 256 and 15 fps set below.
        MediaSessionMgr.defaultsSetPrefVideoSize(tmedia_pref_video_size_t.tmedia_pref_video_size_cif);
        MediaSessionMgr.defaultsSetCongestionCtrlEnabled(false);
        MediaSessionMgr.defaultsSetBandwidthVideoDownloadMax(256);
        MediaSessionMgr.defaultsSetBandwidthVideoUploadMax(256);
        MediaSessionMgr.defaultsSetVideoZeroArtifactsEnabled(true);
        MediaSessionMgr.defaultsSetVideoMotionRank(4);
        MediaSessionMgr.defaultsSetAvpfMode(tmedia_mode_t.tmedia_mode_mandatory);
        MediaSessionMgr.defaultsSetAgcEnabled(true);
        MediaSessionMgr.defaultsSetVadEnabled(false);
        MediaSessionMgr.defaultsSetNoiseSuppEnabled(true);
        // Jitter buffer margin 100 and a max late rate of 1, which the inline note reads as 1% of
        // frames.
        MediaSessionMgr.defaultsSetJbMargin(100);
        MediaSessionMgr.defaultsSetJbMaxLateRate(1); // up to 1% of late frames

        MediaSessionMgr.defaultsSetRtcpEnabled(true);
        MediaSessionMgr.defaultsSetRtcpMuxEnabled(true);

        // Opus capped at 16000 Hz each way with mono channels and 20 ms packet time.
        MediaSessionMgr.defaultsSetOpusMaxCaptureRate(16000);
        MediaSessionMgr.defaultsSetOpusMaxPlaybackRate(16000);
        MediaSessionMgr.defaultsSetAudioChannels(1, 1); // Mono
        MediaSessionMgr.defaultsSetAudioPtime(20);

        // AVPF tail bounds set to 30 and 160 alongside the mandatory AVPF mode above.
        MediaSessionMgr.defaultsSetAvpfTail(30, 160);

        MediaSessionMgr.defaultsSetVideoFps(15);
    }


    /**
     * Must run before register() for TURN to be considered there: it updates node ranking auth
     * data used to pick the STUN/TURN node and caches the TURN flag.
     */
    public void applyConfig(JSONObject config) {
        ImsNodeRanking.getInstance().updateAuthData(config);
        configValid = VoipConfig.isTurnEnabled(config);
    }


    public void setSession(org.doubango.ngn.sip.NgnRegistrationSession session) {
        this.session = session;
    }


    public void setSessionListener(CallEventListener callEventListener) {
        sessionListener = callEventListener;

    }


    public CallSession2 getCurrentCall() {
        return currentCall;
    }


    public void setCurrentCall(CallSession2 currentCall) {
        this.currentCall = currentCall;
    }


    /**
     * True only when the stack exists, its state is STARTED (set by OnStackEvent) and the
     * registration session exists and reports connected.
     */
    public boolean isConnected() {
        return stack != null && stack.getState() == NgnSipStack.STACK_STATE.STARTED && session != null && session.isConnected();
    }


    /**
     * Null when the native library failed to load; otherwise the IP set during the last
     * register(), or whatever sipConfig held before that.
     */
    public String getLocalIp() {
        return sipConfig != null ? sipConfig.getLocalIP() : null;
    }


    public boolean isTurnEnabled() {
        return configValid;
    }


    /**
     * Builds a codec bitmask and priorities from the auth result's codec lists; audio comes first,
     * video only on non-ARM CPUs. Example: audio ["PCMA/8000","opus/48000"] and video
     * ["VP8/90000"] give pcma priority 0, opus 1, vp8 2 and mask pcma|opus|vp8. Unrecognized names
     * are skipped without using a priority; null lists add nothing.
     */
    private void configureCodecs() {
        // configure codecs
        int codecs = tdav_codec_id_t.tdav_codec_id_none.swigValue();
        // Codec lists come from the stored auth result, not from the object passed to applyConfig.
        JSONObject config = ApiAuthManager.loadAuthResult(true);
        String[] audioCodecs = VoipConfig.getAudioCodecs(config);
        String[] videoCodecs = VoipConfig.getVideoCodecs(config);

        int priority = 0;
        if (audioCodecs != null) {
            for (String codec : audioCodecs) {
                // Names are matched exactly, case and rate included; "opus/16000" would not match.
                if (codec.equals("opus/48000")) {
                    codecs |= tdav_codec_id_t.tdav_codec_id_opus.swigValue();
                    // The growing mask is pushed before each priority is set, so every prioritized
                    // codec is already enabled in the stack.
                    SipStack.setCodecs_2(codecs);
                    SipStack.setCodecPriority_2(tdav_codec_id_t.tdav_codec_id_opus.swigValue(), priority++);
                } else if (codec.equals("PCMA/8000")) {
                    codecs |= tdav_codec_id_t.tdav_codec_id_pcma.swigValue();
                    SipStack.setCodecs_2(codecs);
                    SipStack.setCodecPriority_2(tdav_codec_id_t.tdav_codec_id_pcma.swigValue(), priority++);
                }
            }
        }

        // Video codecs are left out on ARM CPUs, matching OnInviteEvent, which ignores media
        // updates there.
        if (!Indoona.isArmCpu()) {
            if (videoCodecs != null) {
                for (String codec : videoCodecs) {
                    if (codec.equals("VP8/90000")) {
                        codecs |= tdav_codec_id_t.tdav_codec_id_vp8.swigValue();
                        SipStack.setCodecs_2(codecs);
                        SipStack.setCodecPriority_2(tdav_codec_id_t.tdav_codec_id_vp8.swigValue(), priority++);
                    }
                }
            }
        }
    }


    /**
     * Does nothing without a stack, so register() calls it only after the stack is created; the
     * same node serves as STUN server and the flag toggles TURN globally.
     */
    private void configureStun(String ip, int port, boolean enable) {
        if (stack != null) {
            stack.setSTUNServer(ip, port);
            MediaSessionMgr.defaultsSetTurnEnabled(enable);
        }
    }


    //region session

    public boolean unregister(boolean skipUnreg) {

        boolean unregistered = false;

        if (session != null) {
            // REGISTER teardown is sent synchronously and its result returned; without a session
            // the result is false, yet the stack is still stopped.
            unregistered = session.unregister();
        }

        // Stack stop runs off the calling thread and only from STARTING or STARTED; the return
        // value does not wait for it, and stack and session are kept for reuse by register().
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (stack != null) {
                    if (stack.getState() == NgnSipStack.STACK_STATE.STARTING || stack.getState() == NgnSipStack.STACK_STATE.STARTED) {
                        stack.stop();
                    }
                }
            }
        }).start();

        return unregistered;
    }


    /**
     * @param network            : private IMS realm
     * @param sipUserFrom        : private user identity used for the sip registration
     * @param authUser           : private user identity used for the sip authentication
     * @param authPassword       : sip password
     * @param serverHost         : proxy server host (IP)
     * @param serverPort         : proxy server port
     * @param registrationExpire : expire timer
     */
    public boolean register(
            String network, String sipUserFrom, String authUser, String authPassword,
            String serverHost, int serverPort, long registrationExpire) {
        // callback is null only when native loading failed, so no stack call is attempted then.
        if (callback == null) {
            return false;
        }

        // Identity goes into sipConfig first, since the stack is built or updated from sipConfig's
        // getters.
        sipConfig.setRealm(network); // realm
        sipConfig.setIMPI(authUser); // impi
        sipConfig.setIMPU(sipUserFrom); // from

        // An existing stack keeps its callback and user agent; only realm, IMPI and IMPU are
        // refreshed.
        if (stack == null) {
            stack = new NgnSipStack(callback,
                    sipConfig.getRealm(),
                    sipConfig.getIMPI(),
                    sipConfig.getIMPU(),
                    Indoona.getUserAgent());
        } else {
            stack.setRealm(sipConfig.getRealm());
            stack.setIMPI(sipConfig.getIMPI());
            stack.setIMPU(sipConfig.getIMPU());
        }
        stack.setDebugCallback(debugCallback);

        //region configure codecs
        // configure codecs
        configureCodecs();
        //endregion


        stack.setPassword(authPassword);
        // Each step below returns false at the first failure, leaving later steps undone; a stack
        // left started by an earlier register() stays started.
        if (!stack.isValid()) {
            Logger.error(TAG, "Trying to use invalid stack");
            return false;
        }
        // Network lock is taken before the STUN node and local IP are read.
        if (!NetworkMonitor.getInstance().acquireNetworkLock(true)) {
            Logger.error(TAG, "Failed to acquire network lock");
            return false;
        }

        // stun turn setup
        ImsServer ims = ImsNodeRanking.getInstance().getSecondaryNode();
        // TURN is enabled only when both the config flag and the cached network flag are true;
        // OnDialogEvent sets the network flag on code 760 and clears it on 960, so that affects
        // the next register().
        boolean turnActivated = NetworkMonitor.getInstance().getCachedFlag();
        configureStun(ims.getHost(), ims.getPort(), isTurnEnabled() && turnActivated);
        Logger.info(TAG,    String.format("- configured turn server: %s", ims));
        Logger.info(TAG, String.format("- turn enabled: %s, current network to turn: %s", isTurnEnabled(), turnActivated));


        // Proxy is always TCP over IPv4; setProxyCSCF receives the values back from sipConfig so
        // both stay in step.
        sipConfig.setPcscfHost(serverHost); // domain
        sipConfig.setPcscfPort(serverPort); // proxy port
        sipConfig.setTransport("TCP");
        sipConfig.setIPVersion("IPv4");
        if (!stack.setProxyCSCF(sipConfig.getPcscfHost(), sipConfig.getPcscfPort(), sipConfig.getTransport(), sipConfig.getIPVersion())) {
            Logger.error(TAG, "Failed to set Proxy-CSCF parameters");
            return false;
        }
        // Local IP is read per registration so a network change is picked up on the next
        // register().
        sipConfig.setLocalIP(NetworkMonitor.getInstance().getLocalIpAddress(false));
        if (!stack.setLocalIP(sipConfig.getLocalIP())) {
            Logger.error(TAG, "Failed to set the local IP");
            return false;
        }

        // start() only begins startup; the STARTED state arrives later through OnStackEvent code
        // 951, so isConnected() may still be false after this returns true.
        if (!stack.start()) {
            Logger.error(TAG, "Failed to start the SIP stack");
            return false;
        }

        // registrationExpire takes effect only when the session is created; later registrations
        // reuse the existing session and its expiry.
        if (session == null) {
            session = new org.doubango.ngn.sip.NgnRegistrationSession(stack, registrationExpire, Indoona.getDeviceInstanceId());
        }
        if (!session.register()) {
            Logger.error(TAG, "Failed to send REGISTER request");
            return false;
        }
        return true;
    }
    //endregion


    public long makeCall(String destinationUri, String callFlags, Map<String, String> extraHeaders, boolean video) {

        // -1 means no call id: either initiation failed or no active session was found afterwards.
        long id = -1;

        boolean initiated;

        if (video) {
            initiated = org.doubango.ngn.sip.NgnAVSession.makeAudioVideoCall(destinationUri, stack, callFlags, extraHeaders);
        } else {
            initiated = org.doubango.ngn.sip.NgnAVSession.makeAudioCall(destinationUri, stack, callFlags, extraHeaders);
        }

        // The new session's id is not returned by the make call, so it is read back from the first
        // active session reported.
        if (initiated) {
            org.doubango.ngn.sip.NgnAVSession current = org.doubango.ngn.sip.NgnAVSession.getFirstActiveCallAndNot(-1L);
            if (current != null) {
                id = current.getId();
            }
        }

        return id;

    }


    /**
     * True only when a session with this id exists and reports active; used by hasActiveCall().
     */
    public boolean isCallEstablished(long sessionId) {
        org.doubango.ngn.sip.NgnAVSession session = org.doubango.ngn.sip.NgnAVSession.getSession(sessionId);
        return session != null && session.isActive();
    }


    /**
     * Returns true when the hang-up was issued, not when the call has ended; the end arrives later
     * as dialog code 902/903.
     */
    public boolean terminateCall(long sessionId) {
        org.doubango.ngn.sip.NgnAVSession call = org.doubango.ngn.sip.NgnAVSession.getSession(sessionId);
        if (call != null) {
            call.hangUpCall();
            return true;
        }
        return false;
    }


    /**
     * Returns the session only when its media includes video (Video or AudioVideo); getAudioCall
     * covers pure Audio, so any other type matches neither.
     */
    public org.doubango.ngn.sip.NgnAVSession getVideoCall(long sessionId) {
        org.doubango.ngn.sip.NgnAVSession call = org.doubango.ngn.sip.NgnAVSession.getSession(sessionId);
        if (call != null) {
            NgnMediaType type = call.getMediaType();
            if (type == NgnMediaType.Video || type == NgnMediaType.AudioVideo) {
                return call;
            }
        }
        return null;
    }


    public org.doubango.ngn.sip.NgnAVSession getAudioCall(long sessionId) {
        org.doubango.ngn.sip.NgnAVSession call = org.doubango.ngn.sip.NgnAVSession.getSession(sessionId);
        if (call != null) {
            NgnMediaType type = call.getMediaType();
            if (type == NgnMediaType.Audio) {
                return call;
            }
        }
        return null;
    }


    /**
     * Answers the current call; false when it has no session yet.
     */
    public boolean acceptCall() {
        // Session id comes from currentCall, which OnInviteEvent notifies of INCOMING; without a
        // current call or matching session nothing is answered.
        org.doubango.ngn.sip.NgnAVSession call = currentCall != null ? org.doubango.ngn.sip.NgnAVSession.getSession(currentCall.getSessionId()) : null;
        return call != null && call.acceptCall();
    }


    /**
     * isChecked is passed straight through as the mute flag: true mutes the microphone.
     */
    public boolean setMuted(long sessionId, boolean isChecked) {
        org.doubango.ngn.sip.NgnAVSession call = org.doubango.ngn.sip.NgnAVSession.getSession(sessionId);
        if (call != null) {
            call.setMicrophoneMute(isChecked);
            return true;
        }
        return false;
    }


    /**
     * Flips on the session's local hold flag, which OnInviteEvent sets to true on
     * tsip_m_local_hold_ok.
     */
    public boolean toggleHold(long sessionId) {
        org.doubango.ngn.sip.NgnAVSession call = org.doubango.ngn.sip.NgnAVSession.getSession(sessionId);
        if (call != null) {
            call.setOnHold(!call.isLocalHeld());
            return true;
        }
        return false;
    }


    /**
     * Speakerphone is process-wide, not tied to a session id.
     */
    public boolean setLoudspeaker(boolean enabled) {
        return org.doubango.ngn.sip.NgnAVSession.setSpeakerphoneOn(enabled);
    }


    /**
     * Function utilized to understand if exists an active call.
     *
     * @return true if there is an active call
     */
    public boolean hasActiveCall() {
        // Relies on isCallEstablished, so a current call whose session has gone reports false.
        return currentCall == null ? false : isCallEstablished(currentCall.getSessionId());
    }


    //region call termination
    public void hangUp() {
        // With no call, listeners still get a Terminated update and finish.
        if (null == currentCall) {
            endCall();
        } else {
            // Separate from the branches below: a call in progress starts its retry timer before
            // being ended.
            if (currentCall.getState() == CallSession2.CallStateHolder.CallState.CallStateInCall) {
                currentCall.startRetryTimer();
            }
            // A call awaiting payment is marked Terminated and ended locally without any SIP
            // action.
            if (currentCall.getState() == CallSession2.CallStateHolder.CallState.CallStatePaymentRequired) {
                currentCall.setState(CallSession2.CallStateHolder.CallState.CallStateTerminated);
                endCall();
            } else if (!isConnected()) {
                currentCall.cancel();
                endCall();
            } else {
                // Connected case: ending goes through a queued session-state task on the main
                // handler with no delay, and endCall is not called here.
                SipTaskManager.SessionStateTask stateTask = new SipTaskManager.SessionStateTask(currentCall.getSessionId());
                OperationQueue.enqueueOn(SipTaskManager.obtainInstance(), stateTask, mainHandler, null, null, 0);
            }
        }
    }


    /**
     * For a call that has no SIP session left to end: with cancel, a call not yet connected is
     * cancelled first. The end is reported either way. Returns whether the call was cancelled.
     */
    public boolean hangUp(boolean cancel) {
        // Short-circuit means cancel() runs only when asked and a call exists; endCall is reached
        // in every case.
        boolean cancelled = cancel && currentCall != null && currentCall.cancel();
        endCall();
        return cancelled;
    }


    /**
     * Reports the call's own state so listeners see e.g. Busy or PaymentRequired rather than a
     * generic end.
     */
    public void endCall() {
        if (null != currentCall) {
            notifyCallState(currentCall.getState());
        } else {
            notifyCallState(CallSession2.CallStateHolder.CallState.CallStateTerminated);
        }
    }


    /**
     * callState only selects the delay; listeners read the state from the call itself.
     */
    public void notifyCallState(final CallSession2.CallStateHolder.CallState callState) {
        if (mainHandler != null) {
            // First task: onCallUpdated with currentCall as read when it runs, then a
            // ConnectTask(false) queued through SipTaskManager.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (CallListener l : listeners)
                        if (l != null)
                            l.onCallUpdated(currentCall);

                    SipTaskManager.ConnectTask t = new SipTaskManager.ConnectTask(false);
                    OperationQueue.enqueueOn(SipTaskManager.obtainInstance(), t, mainHandler, null, null, 0);
                }
            });

            // Busy keeps the finished notice back 5000 ms, every other state 2000 ms.
            int delay = callState == CallSession2.CallStateHolder.CallState.CallStateBusy ? 5000 : 2000;
            // Snapshot so onCallFinished gets the call that ended even if currentCall is replaced
            // during the delay.
            final CallSession2 call = currentCall;

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Queue service binding is requested before listeners hear of the finished
                    // call.
                    AlertActivity.bindQueueService();
                    for (CallListener l : listeners)
                        if (l != null)
                            l.onCallFinished(call);
                }
            }, delay);

        }
    }
    //endregion


    //region receive call termination other instance

    public boolean isCurrentPeer(String peer) {
        // Returns false when there is no current call. Otherwise the peer is passed through StringUtils.parseName
        // before being compared with the call's local id.
        if (null != currentCall) {
            String current = currentCall.getLocalId();
            if (StringUtils.parseName(peer).equals(current)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Same comparison as isCurrentPeer; on a match the full hangUp() path runs, including the
     * queued session-state task when connected.
     */
    public void hangUpPeer(String peer) {
        if (null != currentCall) {
            String current = currentCall.getLocalId();
            if (StringUtils.parseName(peer).equals(current)) {
                hangUp();
            }
        }
    }
    //endregion


    static class SipCallbackHandler extends SipCallback {

        /**
         * Gives access to the controller's private fields (session, sessionListener, currentCall,
         * stack), which the handlers read and update directly.
         */
        private final SipController controller;

        private SipCallbackHandler(SipController controller) {
            this.controller = controller;
        }

        /**
         * Events without a base session are ignored. Each case keys on the event code, while
         * resCode is only reported to listeners. Codes 900 to 903 share one pattern: the
         * registration session gets a connection state and sessionListener is told, otherwise the
         * AV session gets both a connection and an invite state and currentCall is told.
         */
        @Override
        public int OnDialogEvent(final DialogEvent e) {
            String phrase = e.getPhrase();
            short code = e.getCode();
            final long sessionId;
            org.doubango.ngn.sip.NgnSipSession session;
            SipSession baseSession = e.getBaseSession();
            if (baseSession != null) {
                SipMessage sipMessage = e.getSipMessage();
                // Prefers the response code carried by the SIP message, e.g. 200 for a reply, and
                // falls back to the event code when there is no message or it is a request.
                short resCode = (sipMessage != null && sipMessage.isResponse()) ? sipMessage.getResponseCode() : code;
                sessionId = baseSession.getId();
                Logger.debug(TAG, String.format("OnDialogEvent (%s, %d, %d)", phrase, resCode, sessionId));
                switch (code) {
                    // Only with TURN enabled by config: if the cached network flag is already set,
                    // node ranking is consulted; if not, the flag is set so the next register()
                    // enables TURN.
                    case 760:

                        if (controller.isTurnEnabled()) {
                            if (NetworkMonitor.getInstance().getCachedFlag()) {
                                if (!ImsNodeRanking.getInstance().isInboundAllowed()) {
                                    ImsNodeRanking.getInstance().isRelayAllowed();
                                }
                            } else {
                                NetworkMonitor.getInstance().setCachedFlag(true);
                            }
                        }


                        // Broadcast is sent whether or not TURN is enabled.
                        Intent nat = new Intent(ACTION_MEDIA_FAILURE_DETECTED);
                        LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(nat);
                        break;

                    case 900:

                        // Registration session match: state CONNECTING and sessionListener
                        // informed; other sessions move to INPROGRESS.
                        if (controller.session != null && controller.session.getId() == sessionId) {
                            controller.session.setConnectionState(org.doubango.ngn.sip.NgnSipSession.ConnectionState.CONNECTING);
                            if (controller.sessionListener != null) {
                                controller.sessionListener.onInviteState(org.doubango.ngn.sip.NgnSipSession.ConnectionState.CONNECTING, resCode);
                            }

                        } else {
                            // Cast assumes every NgnAVSession is an NgnInviteSession; currentCall
                            // receives the state only when one exists.
                            session = org.doubango.ngn.sip.NgnAVSession.getSession(sessionId);
                            if (session != null) {
                                session.setConnectionState(org.doubango.ngn.sip.NgnSipSession.ConnectionState.CONNECTING);
                                ((org.doubango.ngn.sip.NgnInviteSession) session).setState(org.doubango.ngn.sip.NgnInviteSession.InviteState.INPROGRESS);
                                if (controller.currentCall != null)
                                    controller.currentCall.onInviteState(org.doubango.ngn.sip.NgnInviteSession.InviteState.INPROGRESS, resCode, sessionId);
                            }
                        }

                        break;

                    // Same routing: CONNECTED for the registration session, INCALL for a call
                    // session.
                    case 901:

                        if (controller.session != null && controller.session.getId() == sessionId) {
                            controller.session.setConnectionState(org.doubango.ngn.sip.NgnSipSession.ConnectionState.CONNECTED);
                            if (controller.sessionListener != null) {
                                controller.sessionListener.onInviteState(org.doubango.ngn.sip.NgnSipSession.ConnectionState.CONNECTED, resCode);
                            }

                        } else {
                            session = org.doubango.ngn.sip.NgnAVSession.getSession(sessionId);
                            if (session != null) {
                                session.setConnectionState(org.doubango.ngn.sip.NgnSipSession.ConnectionState.CONNECTED);
                                ((org.doubango.ngn.sip.NgnInviteSession) session).setState(org.doubango.ngn.sip.NgnInviteSession.InviteState.INCALL);
                                if (controller.currentCall != null)
                                    controller.currentCall.onInviteState(org.doubango.ngn.sip.NgnInviteSession.InviteState.INCALL, resCode, sessionId);
                            }
                        }
                        break;

                    // Same routing: TERMINATING for both kinds of session.
                    case 902:

                        if (controller.session != null && controller.session.getId() == sessionId) {
                            controller.session.setConnectionState(org.doubango.ngn.sip.NgnSipSession.ConnectionState.TERMINATING);
                            if (controller.sessionListener != null) {
                                controller.sessionListener.onInviteState(org.doubango.ngn.sip.NgnSipSession.ConnectionState.TERMINATING, resCode);
                            }

                        } else {
                            session = org.doubango.ngn.sip.NgnAVSession.getSession(sessionId);
                            if (session != null) {
                                session.setConnectionState(org.doubango.ngn.sip.NgnSipSession.ConnectionState.TERMINATING);
                                ((org.doubango.ngn.sip.NgnInviteSession) session).setState(org.doubango.ngn.sip.NgnInviteSession.InviteState.TERMINATING);
                                if (controller.currentCall != null)
                                    controller.currentCall.onInviteState(org.doubango.ngn.sip.NgnInviteSession.InviteState.TERMINATING, resCode, sessionId);
                            }
                        }
                        break;

                    // Same routing: TERMINATED for both kinds of session; hangUp() and
                    // terminateCall() end up here.
                    case 903:

                        if (controller.session != null && controller.session.getId() == sessionId) {
                            controller.session.setConnectionState(org.doubango.ngn.sip.NgnSipSession.ConnectionState.TERMINATED);
                            if (controller.sessionListener != null) {
                                controller.sessionListener.onInviteState(org.doubango.ngn.sip.NgnSipSession.ConnectionState.TERMINATED, resCode);
                            }

                        } else {
                            session = org.doubango.ngn.sip.NgnAVSession.getSession(sessionId);
                            if (session != null) {
                                session.setConnectionState(org.doubango.ngn.sip.NgnSipSession.ConnectionState.TERMINATED);
                                ((org.doubango.ngn.sip.NgnInviteSession) session).setState(org.doubango.ngn.sip.NgnInviteSession.InviteState.TERMINATED);
                                if (controller.currentCall != null)
                                    controller.currentCall.onInviteState(org.doubango.ngn.sip.NgnInviteSession.InviteState.TERMINATED, resCode, sessionId);
                            }
                        }
                        break;
                    // Clears the cached network flag so the next register() leaves TURN off.
                    case 960:
                        if(NetworkMonitor.getInstance().getCachedFlag()) {
                            NetworkMonitor.getInstance().setCachedFlag(false);
                        }
                        break;
                    // Only for the registration session; call sessions ignore this code.
                    case 944:
                        if (controller.session != null && controller.session.getId() == sessionId) {
                            if (controller.sessionListener != null) {
                                controller.sessionListener.onCallReleased();
                            }
                        }
                        break;


                }
            }
            return 0;

        }


        /**
         * Credit information is parsed from every invite event's message first, whatever its type.
         * Returning -1 on a rejected incoming call is the only non-zero result.
         */
        @Override
        public int OnInviteEvent(InviteEvent e) {
            int ret = 0;
            org.doubango.ngn.sip.NgnSipSession session;

            tsip_invite_event_type_t type = e.getType();
            short resCode = e.getCode();
            InviteSession sessionInvite = e.getSession();
            SipMessage message;
            org.doubango.ngn.sip.NgnAVSession callSession;
            org.doubango.ngn.sip.NgnInviteSession.InviteState state;

            if(controller.currentCall != null){
                controller.currentCall.parseCreditInformation2(e.getSipMessage());
            }

            switch (type) {
                // Early media marks the session EARLY_MEDIA and reports it to the current call.
                case tsip_m_early_media:

                    session = org.doubango.ngn.sip.NgnAVSession.getSession(sessionInvite.getId());
                    if (session != null) {
                        ((org.doubango.ngn.sip.NgnInviteSession) session).setState(org.doubango.ngn.sip.NgnInviteSession.InviteState.EARLY_MEDIA);
                        if (controller.currentCall != null)
                            controller.currentCall.onInviteState(org.doubango.ngn.sip.NgnInviteSession.InviteState.EARLY_MEDIA, resCode, sessionInvite.getId());
                    }
                    break;

                case tsip_ao_request:

                    message = e.getSipMessage();
                    if (sessionInvite != null) {
                        // Only provisional 180 and 183 change state. SDP present gives EARLY_MEDIA
                        // for either; without SDP, 180 gives REMOTE_RINGING and 183 gives
                        // INPROGRESS.
                        if (resCode == 180 || resCode == 183) {
                            session = org.doubango.ngn.sip.NgnAVSession.getSession(sessionInvite.getId());
                            if (session != null) {
                                if (message.getSdpMessage() != null) {
                                    state = org.doubango.ngn.sip.NgnInviteSession.InviteState.EARLY_MEDIA;
                                } else {
                                    state = (resCode == 180) ? org.doubango.ngn.sip.NgnInviteSession.InviteState.REMOTE_RINGING : org.doubango.ngn.sip.NgnInviteSession.InviteState.INPROGRESS;
                                }
                                ((org.doubango.ngn.sip.NgnInviteSession) session).setState(state);
                                if (controller.currentCall != null)
                                    controller.currentCall.onInviteState(state, resCode, sessionInvite.getId());
                            }
                        }
                    }
                    break;

                case tsip_i_newcall:

                    // A new incoming call must not already have a session; if it does it is hung
                    // up and -1 returned.
                    if (sessionInvite != null) { // already add the session
                        Logger.error(TAG, "Invalid incoming session");
                        sessionInvite.hangup();
                        ret = -1;
                        break;
                    }
                    message = e.getSipMessage();
                    if (message == null) {
                        Logger.error(TAG, "Invalid message");
                        ret = -1;
                        break;
                    }
                    // All four audio/video media types are handled alike; any other type is only
                    // logged and ret stays 0.
                    twrap_media_type_t t_mediaType = e.getMediaType();
                    switch (t_mediaType) {
                        case twrap_media_audio:
                        case twrap_media_audio_video:
                        case twrap_media_audiovideo:
                        case twrap_media_video:

                            CallSession callSessionNative;
                            // Ownership of the native call session is taken before wrapping it, so
                            // the NgnAVSession can manage it; a null result aborts with -1.
                            if ((callSessionNative = e.takeCallSessionOwnership()) == null) {
                                Logger.error(TAG, "Failed to take audio/video session ownership");
                                ret = -1;
                                break;
                            }
                            // The wrapped session uses the controller's stack and the INVITE
                            // message; currentCall is told INCOMING with the new id.
                            callSession = org.doubango.ngn.sip.NgnAVSession.takeIncomingSession(controller.stack, callSessionNative, t_mediaType, message);
                            if (controller.currentCall != null)
                                controller.currentCall.onInviteState(org.doubango.ngn.sip.NgnInviteSession.InviteState.INCOMING, resCode, callSession.getId());
                            break;

                        default:
                            Logger.error(TAG, "Invalid media type");
                            break;
                    }
                    break;

                // Media updates are ignored on ARM CPUs, where video codecs are never enabled by
                // configureCodecs.
                case tsip_m_updated:

                    if (!Indoona.isArmCpu()) {
                        session = org.doubango.ngn.sip.NgnAVSession.getSession(sessionInvite.getId());
                        if (session != null && session instanceof org.doubango.ngn.sip.NgnAVSession) {
                            org.doubango.ngn.sip.NgnAVSession.handleMediaUpdate(session.getId(), e.getMediaType());
                            if (controller.currentCall != null)
                                controller.currentCall.updateMediaType(NgnMediaType.ConvertFromNative(e.getMediaType()), session.getId());
                        }
                    }
                    break;

                case tsip_m_updating:

                    session = org.doubango.ngn.sip.NgnAVSession.getSession(sessionInvite.getId());

                    break;


                // Sets the flag that toggleHold reads to decide the next hold direction.
                case tsip_m_local_hold_ok:

                    session = org.doubango.ngn.sip.NgnAVSession.getSession(sessionInvite.getId());
                    if (session != null) {
                        ((org.doubango.ngn.sip.NgnInviteSession) session).setLocalHold(true);
                    }
                    break;

                // Only device-info INFO requests on a known session change state; INVITE requests
                // inside a session change nothing.
                case tsip_i_request:

                    message = e.getSipMessage();
                    if (message != null && sessionInvite != null) {
                        session = org.doubango.ngn.sip.NgnAVSession.getSession(sessionInvite.getId());
                        if (session != null) {
                            if (message.getRequestType() == tsip_request_type_t.tsip_INVITE) {
                            } else if (message.getRequestType() == tsip_request_type_t.tsip_INFO) {
                                // Content-Type is read through its compact header name "c" and
                                // must equal the device-info type exactly.
                                String contentType = message.getSipHeaderValue("c"); // Content-Type
                                if (TextUtils.equals(contentType, "doubango/device-info")) {

                                    byte[] content = message.getSipContent();
                                    if (content != null) {
                                        // Decoded with the platform default charset, then split on
                                        // CRLF into key:value lines.
                                        String str = new String(content);
                                        String[] lines = str.split("\r\n");
                                        for (String line : lines) {
                                            if (line == null) {
                                                continue;
                                            }
                                            // Only lines with exactly two tokens are used, so a
                                            // value containing ':' is ignored. Examples:
                                            // "orientation:landscape" sets LANDSCAPE, "lang:en"
                                            // sets lang "en", other orientation values are
                                            // dropped.
                                            String[] tokens = line.split(":");
                                            if (tokens.length == 2) {
                                                if (TextUtils.equals(tokens[0], "orientation")) {
                                                    if (TextUtils.equals(tokens[1], "landscape")) {
                                                        ((org.doubango.ngn.sip.NgnInviteSession) session).getRemoteDeviceInfo().setOrientation(org.doubango.ngn.model.NgnDeviceInfo.Orientation.LANDSCAPE);

                                                    } else if (TextUtils.equals(tokens[1], "portrait")) {
                                                        ((org.doubango.ngn.sip.NgnInviteSession) session).getRemoteDeviceInfo().setOrientation(org.doubango.ngn.model.NgnDeviceInfo.Orientation.PORTRAIT);

                                                    }
                                                } else if (TextUtils.equals(tokens[0], "lang")) {
                                                    ((org.doubango.ngn.sip.NgnInviteSession) session).getRemoteDeviceInfo().setLang(tokens[1]);

                                                } else if (TextUtils.equals(tokens[0], "sending")) {
                                                    // Non-numeric or non-positive values give false:
                                                    // "sending:1" is true, "sending:0" and "sending:abc"
                                                    // are false.
                                                    boolean remoteVideoCheck = false;
                                                    try {
                                                        remoteVideoCheck = Integer.parseInt(tokens[1]) > 0;
                                                    } catch (NumberFormatException ex) {
                                                    }
                                                    ((org.doubango.ngn.sip.NgnInviteSession) session).getRemoteDeviceInfo().setSending(remoteVideoCheck);
                                                    // currentCall is asked for a video upgrade only from
                                                    // the sending line, with the parsed flag.
                                                    if (controller.currentCall != null)
                                                        controller.currentCall.requestVideoUpgrade(remoteVideoCheck);
                                                }
                                            }
                                        }
                                        // Broadcast follows any non-null body, even one where no
                                        // line matched a known key.
                                        Intent intent = new Intent(ACTION_PEER_DEVICE_INFO_CHANGED);
                                        intent.putExtra(EXTRA_PEER_DEVICE_INFO_SESSION_ID, sessionInvite.getId());
                                        LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
            return ret;

        }


        /**
         * Keeps the stack state that isConnected() and unregister() read: 951 sets STARTED, 953
         * STOPPED and 956 DISCONNECTED; 954 and 955 are only logged.
         */
        @Override
        public int OnStackEvent(StackEvent e) {
            switch (e.getCode()) {
                case 951:
                    controller.stack.setState(NgnSipStack.STACK_STATE.STARTED);
                    Logger.debug(TAG, "Stack started");
                    break;
                case 953:
                    controller.stack.setState(NgnSipStack.STACK_STATE.STOPPED);
                    Logger.debug(TAG, "Stack stopped");
                    break;
                case 954:
                    String phrase = e.getPhrase();
                    Logger.error(TAG, String.format("Failed to start the stack. \nAdditional info:\n%s", phrase));
                    break;
                case 955:
                    Logger.error(TAG, "Failed to stop the stack");
                    break;
                case 956:
                    controller.stack.setState(NgnSipStack.STACK_STATE.DISCONNECTED);
                    Logger.debug(TAG, "Stack disconnected");
                    break;
            }
            return 0;
        }


        /**
         * Messaging, subscription and options events are acknowledged with 0 and otherwise
         * ignored.
         */
        @Override
        public int OnMessagingEvent(MessagingEvent e) {
            return 0;
        }


        @Override
        public int OnSubscriptionEvent(SubscriptionEvent e) {
            return 0;
        }


        @Override
        public int OnOptionsEvent(OptionsEvent e) {
            return 0;
        }
    }

}
