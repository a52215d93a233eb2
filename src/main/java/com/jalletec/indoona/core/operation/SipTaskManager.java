/*
 * Runs SIP work as operations on one shared queue: registering the identity, unregistering,
 * placing outgoing calls, and acting on live sessions by DTMF, hang-up, device orientation, a
 * charging header and an upgrade to video. Each task class stores its inputs in a parameter map
 * under string keys when built, and SipTaskManager.perform hands a queued operation to the
 * matching task's perform, which reads them back and calls SipController or the doubango session
 * API. A task reports failure by setting a negative error code and returning false, and
 * MakeCallTask also returns the new call id. ConnectTask and RegisterTask install themselves as
 * the controller's listener and can block in 5 second waits until onInviteState reports a settled
 * state or progress stops, detaching the listener once they have waited. RegisterTask's overrides
 * also decide which errors are retried and how many times.
 */
package com.jalletec.indoona.core.operation;

import android.os.Handler;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.doubango.tinyWRAP.tinyWRAPConstants;
import org.json.JSONObject;

import com.jalletec.indoona.app.ui.CaptivePortalChecker;
import com.jalletec.indoona.core.model.ImsServer;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.analytics.ImsNodeRanking;
import com.jalletec.indoona.core.analytics.NetworkMonitor;
import com.jalletec.indoona.core.call.CallEventListener;
import com.jalletec.indoona.core.call.SipController;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.VoipConfig;
import com.jalletec.indoona.core.util.XmppUtils;

public class SipTaskManager extends RetryingOperation implements tinyWRAPConstants {
    /**
     * Shared instance; null until obtainInstance runs, and null again after destroy.
     */
    private static SipTaskManager instance = null;
    private static final String logTag = SipTaskManager.class.getCanonicalName();

    protected SipTaskManager() {
        super(1);
    }

    /**
     * Returns the current instance, or null when none exists, without creating one as
     * obtainInstance does.
     */
    public static SipTaskManager trimCompleted() {
        return instance;
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards until destroy
     * clears it.
     */
    public static SipTaskManager obtainInstance() {
        if (instance == null) {
            instance = new SipTaskManager();
        }
        return instance;
    }

    /**
     * Does nothing without an instance. Otherwise it shuts the queue down and drops the
     * instance, so the next obtainInstance builds a new one.
     */
    public static void destroy(Handler handler) {
        if (instance != null) {
            instance.shutdown(handler);
            instance = null;
        }
    }

    @Override
    public void shutdown(Handler handler) {
        super.shutdown(handler);
    }

    @Override
    protected boolean perform(OperationQueue.Operation<?, ?> op) {
        if (op instanceof RegisterTask) {
            return ((RegisterTask) op).perform();
        } else if (op instanceof ConnectTask) {
            return ((ConnectTask) op).perform();
        } else if (op instanceof MakeCallTask) {
            return ((MakeCallTask) op).perform();
        } else if (op instanceof SetMediaTypeTask) {
            return ((SetMediaTypeTask) op).perform();
        } else if (op instanceof SetIndoonaOutTask) {
            return ((SetIndoonaOutTask) op).perform();
        } else if (op instanceof SetOrientationTask) {
            return ((SetOrientationTask) op).perform();
        } else if (op instanceof SendDtmfTask) {
            return ((SendDtmfTask) op).perform();
        } else if (op instanceof SessionStateTask) {
            return ((SessionStateTask) op).perform();
        }
        return false;
    }

    /**
     * Sends one DTMF digit on an audio call, as operation code 1106.
     */
    public static class SendDtmfTask extends OperationQueue.Operation<Void, Integer> {

        public SendDtmfTask(final long sessionId, final int digit) {
            super(1106, 0, new HashMap<String, Object>() {
                {
                    put("OP_PARAM_KEY__SIP__SESSION_ID", sessionId);
                    put("OP_PARAM_KEY__SIP__DTMF_DIGIT", digit);
                }
            });
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }

        public boolean perform() {
            // The unboxing casts rely on the constructor having stored a Long and an Integer under
            // these keys.
            long sessionId = (Long) getParams().get("OP_PARAM_KEY__SIP__SESSION_ID");
            int digit = (Integer) getParams().get("OP_PARAM_KEY__SIP__DTMF_DIGIT");
            org.doubango.ngn.sip.NgnAVSession session = SipController.getInstance().getAudioCall(sessionId);
            // Returns false when no audio call matches the id; otherwise the result of sendDTMF.
            return session != null ? session.sendDTMF(digit) : false;
        }
    }

    /**
     * Ends a session by id, as operation code 1107.
     */
    public static class SessionStateTask extends OperationQueue.Operation<Void, Integer> {

        public SessionStateTask(final long sessionId) {
            super(1107, 0, new HashMap<String, Object>() {
                {
                    put("OP_PARAM_KEY__SIP__SESSION_ID", sessionId);
                }
            });
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }

        public boolean perform() {
            long sessionId = (Long) getParams().get("OP_PARAM_KEY__SIP__SESSION_ID");
            org.doubango.ngn.sip.NgnAVSession session = org.doubango.ngn.sip.NgnAVSession.getSession(sessionId);
            // If the id matches a live session only that session is ended; otherwise it falls back
            // to SipController.hangUp(true), so a stale id still leads to a hang-up.
            return session != null ? session.endSession() : SipController.getInstance().hangUp(true);
        }
    }

    /**
     * Reports the device orientation and whether video is being sent on a video call, as operation
     * code 1105.
     */
    public static class SetOrientationTask extends OperationQueue.Operation<Void, Integer> {

        public SetOrientationTask(final long sessionId, final org.doubango.ngn.model.NgnDeviceInfo.Orientation orientation,
                                  final boolean isSendingVideo) {
            super(1105, 0, new HashMap<String, Object>() {
                {
                    put("OP_PARAM_KEY__SIP__SESSION_ID", sessionId);
                    put("OP_PARAM_KEY__SIP__ORIENTATION", orientation);
                    put("OP_PARAM_KEY__SIP__SENDING_VIDEO", isSendingVideo);
                }
            });
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }

        public boolean perform() {
            // Starts true and only turns false when no video call matches; the outcome of sendInfo
            // does not affect it.
            boolean result = true;
            long sessionId = (Long) getParams().get("OP_PARAM_KEY__SIP__SESSION_ID");
            org.doubango.ngn.model.NgnDeviceInfo.Orientation orientation =
                    (org.doubango.ngn.model.NgnDeviceInfo.Orientation) getParams().get("OP_PARAM_KEY__SIP__ORIENTATION");
            boolean sendingVideo = (Boolean) getParams().get("OP_PARAM_KEY__SIP__SENDING_VIDEO");
            org.doubango.ngn.sip.NgnAVSession session = SipController.getInstance().getVideoCall(sessionId);
            if (session != null) {
                String info;
                // Only PORTRAIT gives portrait; every other orientation value is reported as
                // landscape. Example: PORTRAIT while sending video gives orientation:portrait,
                // lang:en-US and sending:1 on three CRLF-separated lines.
                switch (orientation) {
                    case PORTRAIT:
                        info = String.format("orientation:portrait\r\nlang:en-US\r\nsending:%d",
                                sendingVideo ? 1 : 0);
                        break;
                    default:
                        info = String.format("orientation:landscape\r\nlang:en-US\r\nsending:%d",
                                sendingVideo ? 1 : 0);
                }
                // The text goes out through sendInfo with the doubango/device-info content type.
                session.sendInfo(info, "doubango/device-info");
            } else {
                result = false;
            }
            return result;
        }
    }

    /**
     * Sends the x-indoona-out header with value pay on an existing session, as operation code
     * 1104.
     */
    public static class SetIndoonaOutTask extends OperationQueue.Operation<Void, Integer> {

        public SetIndoonaOutTask(final long sessionId) {
            super(1104, 0, new HashMap<String, Object>() {
                {
                    put("OP_PARAM_KEY__SIP__SESSION_ID", sessionId);
                }
            });
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }

        public boolean perform() {
            long sessionId = (Long) getParams().get("OP_PARAM_KEY__SIP__SESSION_ID");
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("x-indoona-out", "pay");
            // Uses the static sendHeaders by id, so no session lookup or null check happens here;
            // the result comes straight from that call.
            return org.doubango.ngn.sip.NgnAVSession.sendHeaders(sessionId, headers);
        }
    }

    /**
     * Switches an existing session to audio plus video, as operation code 1103.
     */
    public static class SetMediaTypeTask extends OperationQueue.Operation<Void, Integer> {

        public SetMediaTypeTask(final long sessionId) {
            super(1103, 0, new HashMap<String, Object>() {
                {
                    put("OP_PARAM_KEY__SIP__SESSION_ID", sessionId);
                }
            });
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }

        public boolean perform() {
            long sessionId = (Long) getParams().get("OP_PARAM_KEY__SIP__SESSION_ID");
            org.doubango.ngn.sip.NgnAVSession session = org.doubango.ngn.sip.NgnAVSession.getSession(sessionId);
            // Returns false when no session matches the id; otherwise the result of updateCall.
            return session != null ? session.updateCall(org.doubango.ngn.media.NgnMediaType.AudioVideo) : false;
        }
    }

    /**
     * Places an outgoing call, as operation code 1102, by a phone number or by an XMPP id and
     * domain.
     */
    public static class MakeCallTask extends OperationQueue.Operation<Long, Integer> {
        /**
         * Peer address without the sip: prefix, set by perform; stays null when no branch builds
         * one.
         */
        private String peerUri;

        /**
         * For number calls indoonaNone wins over indoonaPay, and with neither set the call is
         * marked free. Example: indoonaNone false and indoonaPay true stores the PAY value.
         */
        public MakeCallTask(final String peerE164, final boolean indoonaNone,
                            final boolean video, final boolean indoonaPay) {
            super(1102, 0, new HashMap<String, Object>() {
                {
                    put("OP_PARAM_KEY__SIP__PEER_E164", peerE164);
                    put("OP_PARAM_KEY__SIP__IS_VIDEOCALL", video);
                    put("OP_PARAM_KEY__SIP__INDOONA_OUT", indoonaNone ?
                            "OP_PARAM_VAL__SIP__INDOONA_OUT_VAL_NONE" :
                            (indoonaPay ? "OP_PARAM_VAL__SIP__INDOONA_OUT_VAL_PAY" :
                                    "OP_PARAM_VAL__SIP__INDOONA_OUT_VAL_FREE"));
                }
            });
        }

        //for XMPP call
        public MakeCallTask(final String peerXid, final String peerXmppDomain, final boolean video) {
            // The charge marker is always NONE here, so perform adds no x-indoona-out header for
            // these calls.
            super(1102, 0, new HashMap<String, Object>() {
                {
                    put("OP_PARAM_KEY__SIP__PEER_XMPP_XID", peerXid);
                    put("OP_PARAM_KEY__SIP__PEER_XMPP_DOMAIN", peerXmppDomain);
                    put("OP_PARAM_KEY__SIP__IS_VIDEOCALL", video);
                    put("OP_PARAM_KEY__SIP__INDOONA_OUT", "OP_PARAM_VAL__SIP__INDOONA_OUT_VAL_NONE");
                }
            });
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }

        /**
         * Error codes: -6 when SIP is not connected, -7 when a number call has no PSTN identity,
         * -8 when auth data is missing or no call id comes back; on success the call id becomes
         * the result.
         */
        protected boolean perform() {
            boolean result;
            SipController sip = SipController.getInstance();
            if (!sip.isConnected()) {
                this.error = -6;
                result = false;
            } else {
                long callId = -1;
                // Auth data supplies the domain and both caller identities; without it the task
                // fails with -8.
                JSONObject authResult = ApiAuthManager.loadAuthResult(false);
                if (authResult != null) {
                    String domain = VoipConfig.getDomain(authResult);
                    String pstnImpu = VoipConfig.getPstnImpu(authResult);
                    String indoonaImpu = VoipConfig.getIndoonaImpu(authResult);

                    String peerE164 = (String) getParams().get("OP_PARAM_KEY__SIP__PEER_E164");
                    Person peerContact = (Person) getParams().get("OP_PARAM_KEY__SIP__PEER_CONTACT");
                    String peerXid = (String) getParams().get("OP_PARAM_KEY__SIP__PEER_XMPP_XID");
                    String peerXmppDomain = (String) getParams().get("OP_PARAM_KEY__SIP__PEER_XMPP_DOMAIN");
                    String indoonaOut = (String) getParams().get("OP_PARAM_KEY__SIP__INDOONA_OUT");
                    String calleeUri = null;
                    String callerUri = null;
                    boolean video = false;

                    if (getParams().containsKey("OP_PARAM_KEY__SIP__IS_VIDEOCALL"))
                        video = (Boolean) getParams().get("OP_PARAM_KEY__SIP__IS_VIDEOCALL");

                    Map<String, String> headers = new HashMap<String, String>();
                    // FREE and PAY add the x-indoona-out header with free or pay; NONE adds
                    // nothing.
                    if ("OP_PARAM_VAL__SIP__INDOONA_OUT_VAL_FREE".equals(indoonaOut)) {
                        headers.put("x-indoona-out", "free");
                    } else if ("OP_PARAM_VAL__SIP__INDOONA_OUT_VAL_PAY".equals(indoonaOut)) {
                        headers.put("x-indoona-out", "pay");
                    }

                    // Branches are tried in order: a contact, then an XMPP id with its domain,
                    // then a number; the first that applies sets both URIs.
                    if (peerContact != null) {
                        // A contact with a first name is called as a phone user from the PSTN
                        // identity; without one it is called by its xid from the indoona identity.
                        if (!TextUtils.isEmpty(peerContact.getFirstName())) {
                            callerUri = String.format("sip:%s@%s", pstnImpu, domain);
                            peerUri = String.format("%s@%s", peerContact.getFirstName(), domain);
                            calleeUri = String.format("sip:%s;user=phone", peerUri);
                        } else {
                            callerUri = String.format("sip:%s@%s", indoonaImpu, domain);
                            peerUri = String.format("%s@%s", peerContact.getXid(), domain);
                            calleeUri = String.format("sip:%s", peerUri);
                        }
                    } else if (peerXid != null && peerXmppDomain != null) {
                        callerUri = String.format("sip:%s@%s", indoonaImpu, domain);
                        // A peer whose joined JID is in the local domain is treated as a group:
                        // the callee becomes the conference URI and the group id travels in
                        // X-Indoona-Group-ID.
                        if (XmppUtils.isLocalDomain(XmppUtils.joinJid(peerXid, peerXmppDomain))){
                            //group call
                            peerUri = VoipConfig.getConferenceCallUri(authResult);
                            calleeUri = String.format("sip:%s", peerUri);
                            headers.put("X-Indoona-Group-ID", peerXid);
                        } else {
                            peerUri = String.format("%s@%s", peerXid, domain);
                            calleeUri = String.format("sip:%s", peerUri);
                        }
                    } else if (peerE164 != null) {
                        // Number calls need a PSTN identity; without one the task fails with -7 at
                        // once. Example: pstnImpu P, domain D and number N give caller sip:P@D and
                        // callee sip:N@D;user=phone.
                        if (!TextUtils.isEmpty(pstnImpu)) {
                            callerUri = String.format("sip:%s@%s", pstnImpu, domain);
                            peerUri = String.format("%s@%s", peerE164, domain);
                            calleeUri = String.format("sip:%s;user=phone", peerUri);
                            // Number calls are always placed as audio only, whatever the
                            // constructor asked for.
                            video = false;
                        } else {
                            this.error = -7;
                            return false;
                        }
                    }

                    // When no branch matched, no call is attempted and callId stays -1, which is
                    // reported as -8.
                    if (calleeUri != null && callerUri != null) {
                        callId = sip.makeCall(calleeUri, callerUri, headers, video);
                    }

                    if (callId == -1) {
                        this.error = -8;
                        result = false;
                    } else {
                        result = true;
                        this.result = callId;
                    }
                } else {
                    this.error = -8;
                    result = false;
                }
            }
            return result;
        }
    }

    /**
     * Unregisters from SIP as operation code 1101; a forced unregister returns at once, otherwise
     * it waits as the controller's listener for the session to reach TERMINATED.
     */
    public static class ConnectTask extends OperationQueue.Operation<Void, Integer> implements CallEventListener {
        /**
         * Last state reported through onInviteState; starts as CONNECTED through the initializer
         * below, so the wait loop runs until a callback reports otherwise.
         */
        private org.doubango.ngn.sip.NgnSipSession.ConnectionState state;
        /**
         * Monitor used only to let onInviteState wake the waiting perform.
         */
        private Object lock = new Object();

        {
            this.state = org.doubango.ngn.sip.NgnSipSession.ConnectionState.CONNECTED;
        }

        public ConnectTask(final boolean silentMode) {
            super(1101, 0, new HashMap<String, Object>() {
                {
                    put("OP_PARAM_KEY__SIP__SILENT_MODE", silentMode);
                }
            });
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }

        protected boolean perform() {
            boolean result = false;
            SipController sip = SipController.getInstance();
            sip.setSessionListener(this);

            boolean silentMode = (Boolean) getParams().get("OP_PARAM_KEY__SIP__SILENT_MODE");

            boolean connected = NetworkMonitor.getInstance().isConnected();
            String localIp = NetworkMonitor.getInstance().getLocalIpAddress(false);
            // An empty local IP, or one that differs from the IP the controller used, counts as
            // changed.
            boolean diffLocalIp = TextUtils.isEmpty(localIp) || !localIp.equals(sip.getLocalIp());
            boolean sipConnected = sip.isConnected();
            // Silent mode, no network, a changed IP or a dropped SIP connection each make the
            // unregister forced, and a forced run skips the wait and always succeeds. Example:
            // network up, same IP, SIP connected and silentMode false give false, so the task
            // waits for termination.
            boolean shouldDisconnect = silentMode | (!connected || diffLocalIp || !sipConnected);
            boolean disconnectRes = sip.unregister(shouldDisconnect);

            if (!shouldDisconnect) {
                // A non-forced unregister that fails ends the run with -5 after the same cleanup
                // done at the end.
                if (!disconnectRes) {
                    this.error = Integer.valueOf(-5);
                    sip.setSessionListener((CallEventListener) null);
                    NetworkMonitor.getInstance().releaseNetworkLock();
                    return result;
                }
                // Wait for termination, giving up once the state stops changing
                boolean timedOut = false;
                while (!timedOut && state != org.doubango.ngn.sip.NgnSipSession.ConnectionState.TERMINATED) {
                    // prevState is taken before waiting, so a change that lands just before the
                    // wait still counts as progress once the 5 second wait ends.
                    org.doubango.ngn.sip.NgnSipSession.ConnectionState prevState = state;
                    synchronized (lock) {
                        try {
                            // Each wait ends after 5 seconds or on the notify from onInviteState.
                            lock.wait(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // Restores the interrupt flag and leaves the loop; the state check
                            // below then decides the result.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    // The loop gives up only when a whole wait passed without change while
                    // CONNECTED or TERMINATING; any other unchanged state keeps it waiting.
                    // Example: no callback for 5 seconds while CONNECTED stops the loop and the
                    // run fails with -5.
                    timedOut = (state == prevState && (state == org.doubango.ngn.sip.NgnSipSession.ConnectionState.CONNECTED
                            || state == org.doubango.ngn.sip.NgnSipSession.ConnectionState.TERMINATING));
                }
            }
            // Cleanup shared by the forced and waited paths: detach the listener, clear the
            // controller's registration session and release the network lock.
            sip.setSessionListener((CallEventListener) null);
            sip.setSession((org.doubango.ngn.sip.NgnRegistrationSession) null);
            NetworkMonitor.getInstance().releaseNetworkLock();
            if (shouldDisconnect || state == org.doubango.ngn.sip.NgnSipSession.ConnectionState.TERMINATED) {
                result = true;
            } else {
                this.error = Integer.valueOf(-5);
                result = false;
            }
            return result;
        }

        @Override
        public void onInviteState(org.doubango.ngn.sip.NgnSipSession.ConnectionState state, short philrase) {
            this.state = state;
            synchronized (lock) {
                lock.notify();
            }
        }

        @Override
        public void onCallReleased() {

        }
    }

    /**
     * Registers the SIP identity with the top-ranked proxy as operation code 1108 and waits for
     * the outcome; runs failing with -12, -3 or -13 are retried, up to a count taken from the node
     * ranking's priority.
     */
    public static class RegisterTask extends RetryableOperation implements CallEventListener {
        private Object lock = new Object();
        private org.doubango.ngn.sip.NgnSipSession.ConnectionState state;
        /**
         * SIP response code from the last state callback.
         */
        private int sipCode;
        /**
         * Set by onCallReleased; a run only succeeds if it became true during that run.
         */
        private boolean fourXxReceived;
        private String domain, sipUri, identityUri, realm;
        /**
         * When true, 403 and 604 are reported as the retryable -13 instead of -4.
         */
        private final boolean silentMode;

        public RegisterTask(boolean silentMode) {
            // No parameter map; silentMode lives in a field instead.
            super(1108, 0, null);
            this.silentMode = silentMode;
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }

        protected boolean perform() {
            boolean result = true;
            SipController sip = SipController.getInstance();
            // An already connected controller counts as success without registering again.
            if (!sip.isConnected()) {
                JSONObject authResult = ApiAuthManager.loadAuthResult(false);
                if (authResult == null) {
                    // Set directly rather than through reportError, so this path does not
                    // unregister.
                    this.error = Integer.valueOf(-1);
                    result = false;
                } else {
                    // Reset on every run so a retried run does not inherit the previous run's
                    // state, code or 4xx flag.
                    state = org.doubango.ngn.sip.NgnSipSession.ConnectionState.NONE;
                    sipCode = 0;
                    fourXxReceived = false;
                    sip.applyConfig(authResult);
                    domain = VoipConfig.getDomain(authResult);
                    // The identity joins the IMPI with the domain; realm holds the value from
                    // getPassword and is passed to register in that position.
                    identityUri = String.format("%s@%s", VoipConfig.getImpi(authResult), domain);
                    realm = VoipConfig.getPassword(authResult);
                    sipUri = String.format("sip:%s@%s", VoipConfig.getPstnImpu(authResult), domain);
                    long expires = VoipConfig.getRegistrationExpireTime(authResult);

                    sip.setSessionListener(this);
                    // The proxy is read from the ranking on each run, so a retry uses whichever
                    // node is primary at that moment.
                    ImsServer proxy = ImsNodeRanking.getInstance().getPrimaryNode();
                    Logger.d(logTag, "Attempting to register identity to the proxy " + proxy);
                    // A register call that fails at once reports -2 and, through reportError,
                    // unregisters.
                    if (!sip.register(domain, sipUri, identityUri, realm, proxy.getHost(), proxy.getPort(), expires)) {
                        reportError(-2);
                        Logger.log(logTag, "sip register identity failed, see sip controller logs");
                        result = false;
                    } else {
                        boolean timedOut = false;
                        boolean receivedError = false;
                        // Wait for the registration to settle, giving up once the state stops changing
                        synchronized (lock) {
                            while (!timedOut && state != org.doubango.ngn.sip.NgnSipSession.ConnectionState.CONNECTED
                                    && state != org.doubango.ngn.sip.NgnSipSession.ConnectionState.TERMINATED) {
                                org.doubango.ngn.sip.NgnSipSession.ConnectionState prevState = state;
                                try {
                                    lock.wait(5000);
                                } catch (InterruptedException e) {
                                    // An interrupt only prints the trace, and the loop keeps
                                    // going.
                                    e.printStackTrace();
                                }
                                // TERMINATED with a code from 400 to 699 is a rejection;
                                // TERMINATED with any other code leaves receivedError false, and
                                // the checks below then give -12, -15 or -3.
                                if (state == org.doubango.ngn.sip.NgnSipSession.ConnectionState.TERMINATED &&
                                        (sipCode >= 400 && sipCode <= 699)) {
                                    receivedError = true;
                                }
                                // Gives up when a full wait passed without change while NONE,
                                // CONNECTING or TERMINATING. Example: staying CONNECTING across
                                // one 5 second wait stops the loop.
                                timedOut = (state == prevState && (state == org.doubango.ngn.sip.NgnSipSession.ConnectionState.NONE ||
                                        state == org.doubango.ngn.sip.NgnSipSession.ConnectionState.CONNECTING
                                        || state == org.doubango.ngn.sip.NgnSipSession.ConnectionState.TERMINATING));
                            }
                        }
                        sip.setSessionListener((CallEventListener) null);
                        // Checks run in this order: rejection, a stall outside TERMINATING, a
                        // missing 4xx event, a stall in TERMINATING, and any state other than
                        // CONNECTED; the run succeeds only if none match.
                        if (receivedError) {
                            // Outside silent mode 403 and 604 give -4, which is not retried; every
                            // other rejection gives -13, which is. Example: 604 gives -4 with
                            // silentMode false and -13 with silentMode true.
                            if (!silentMode && (sipCode == 403 || sipCode == 604)) {
                                //403: Forbidden, 604: Does Not Exist
                                reportError(-4);
                                result = false;
                            } else {
                                reportError(-13);
                                result = false;
                            }
                        } else if (timedOut && state != org.doubango.ngn.sip.NgnSipSession.ConnectionState.TERMINATING) {
                            if (CaptivePortalChecker.getInstance().isCaptivePortal()) {
                                reportError(-15);
                            } else {
                                reportError(-14);
                            }
                            result = false;
                        } else if (!fourXxReceived) {
                            if (CaptivePortalChecker.getInstance().isCaptivePortal()) {
                                reportError(-15);
                            } else {
                                reportError(-12);
                            }
                            result = false;
                        } else if (timedOut) {
                            reportError(-2);
                            result = false;
                        } else if (state != org.doubango.ngn.sip.NgnSipSession.ConnectionState.CONNECTED) {
                            reportError(-3);
                            result = false;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public void setError(Object error) {
            reportError((Integer) error);
        }

        public void reportError(Integer code) {
            // Stores the code through the base setter, not the override above, which would call
            // back into this method, then forces an unregister.
            super.setError((Object) code);
            SipController.getInstance().unregister(true);
        }

        @Override
        public void onInviteState(org.doubango.ngn.sip.NgnSipSession.ConnectionState state, short sipCode) {
            Logger.log(logTag, "Registration state change notified: " + state + ", sipCode=" + sipCode);
            this.state = state;
            this.sipCode = sipCode;
            synchronized (lock) {
                lock.notify();
            }
        }

        @Override
        public void onCallReleased() {
            Logger.log(logTag, "Registration, 4xx event notified.");
            this.fourXxReceived = true;
        }

        @Override
        protected boolean shouldRetry() {
            boolean retry = false;
            if (getError() != null) {
                Integer errorCode = (Integer) getError();
                if(errorCode == -12 || errorCode == -3 || errorCode == -13)
                    retry = true;
                Logger.log(logTag, String.format("Error code %d requires a retry: %s", errorCode, retry));
            }
            return retry;
        }

        @Override
        protected long getRetryDelay(int attemptIndex) {
            return 0;
        }

        @Override
        protected int getMaxRetries() {
            int priority = 0;
            if (ImsNodeRanking.getInstance().getPriority() > 0)
                priority = ImsNodeRanking.getInstance().getPriority() - 1;
            Logger.log(logTag, "Maximum retry number: " + priority);
            return priority;
        }

        @Override
        protected void onRetry(int retryNum) {
            ImsNodeRanking.getInstance().isOutboundAllowed();
        }
    }
}
