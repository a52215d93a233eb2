/*
 * Tracks one SIP call from creation to release, turning invite-state callbacks, media-type changes
 * and SIP credit headers into CallState values held in an observable CallStateHolder, while an
 * observable CallDuration counts in-call time. Instances come from createOutgoing or
 * createIncoming, and start must be called for a CallRecord to exist; the record's direction and
 * end time are then updated as the call progresses. The sessionId field decides which invite and
 * media events apply to this call. Ring, retry and duration timers are created and cancelled
 * through CurrencyUtils.runOnMainThread and, when they fire, end the call through SipController or
 * update the duration. Credit headers are stored in fields and announced through a local
 * broadcast.
 */
package com.jalletec.indoona.core.call;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.core.analytics.ImsNodeRanking;
import com.jalletec.indoona.core.analytics.NetworkMonitor;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.SipTaskManager;
import com.jalletec.indoona.core.util.CurrencyUtils;
import com.jalletec.indoona.core.util.XmppUtils;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.doubango.tinyWRAP.SipMessage;

/**
 * Represents a call with its state, duration and credit information. Observers registered
 * through {@link #addObserver(Observer)} are notified of state and duration changes.
 */

public class CallSession2 {

    private static final String logTag = CallSession2.class.getCanonicalName();
    /**
     * The action and extra names are built from the canonical class name, so receivers must use
     * these constants rather than literal strings.
     */
    public static final String actionCreditInfoChanged = logTag + ".ACTION_CREDIT_INFO_CHANGED";
    public static final String extraCreditInfoSipCode = logTag + ".EXTRA_CREDIT_INFO_SIP_CODE";

    private final String localId;
    private final String localDomain;
    private final String accountUri;
    private final CallStateHolder stateHolder;
    private final CallDuration durationHolder;
    private final boolean outgoing;
    private boolean videoEnabled;
    private SipTaskManager.RegisterTask audioSession;
    private SipTaskManager.MakeCallTask videoSession;
    private long sessionId;
    /**
     * Set only from the x-indoona-pnsas header, and returned by isPeerUnreachable.
     */
    private boolean paymentRequired;

    private float walletBalance;
    private int prepaidTime;
    private float prepaidValue;
    //number of free seconds
    private int freeSeconds;
    //cost per minute
    private float minuteCost;
    /**
     * Zero means no credit information; hasCreditInfo tests exactly this.
     */
    private int currencyCode;
    private CallRecord callRecord;
    private final boolean billable;
    /**
     * Guards confirmPayment so that only one SetIndoonaOutTask is queued at a time.
     */
    private boolean callbackPending = false;

    private Timer durationTimer;
    private Timer ringTimeoutTimer;
    /**
     * Set when the duration timer starts, which happens on the INCALL event, so ringing time is
     * not counted in the duration.
     */
    private long callStartTime;
    private Timer retryTimer;
    private String remoteDisplayName;
    private final String remoteId;
    private org.doubango.ngn.media.NgnMediaType mediaType;

    private CallSession2(String accountUri, String remoteName, String remoteId, String localId, String localDomain, CallStateHolder.CallState state, boolean outgoing, boolean videoEnabled, boolean billable) {
        remoteDisplayName = remoteName;
        this.remoteId = remoteId;
        this.localId = localId;
        this.localDomain = localDomain;
        this.accountUri = accountUri;
        this.mediaType = org.doubango.ngn.media.NgnMediaType.Audio;
        this.billable = billable;
        this.stateHolder = new CallStateHolder(state);
        this.durationHolder = new CallDuration();
        this.outgoing = outgoing;
        // Only incoming sessions arm the ring timeout, so an incoming call that never receives its
        // INCOMING event fails after five seconds.
        if (state == CallStateHolder.CallState.CallStateWaitingForIncoming) {
            // -8764 marks a session id not yet known; the incoming INVITE sets it
            sessionId = -8764;
            startRingTimeout();
        }
        this.videoEnabled = videoEnabled;
    }

    /**
     * Outgoing sessions start in Calling, and their sessionId stays zero until setSessionId is
     * called.
     */
    public static CallSession2 createOutgoing(final String accountUri, final String remoteName, final String remoteId, final String localId, final String localDomain, boolean video, final boolean billable) {

        return new CallSession2(accountUri, remoteName, remoteId, localId, localDomain, CallStateHolder.CallState.CallStateCalling, true, video, billable);
    }

    /**
     * Incoming sessions always start with video off and as billable.
     */
    public static CallSession2 createIncoming(final String accountUri, final String remoteName, final String remoteId, final String localId, final String localDomain) {

        return new CallSession2(accountUri, remoteName, remoteId, localId, localDomain, CallStateHolder.CallState.CallStateWaitingForIncoming, false, false, true);
    }

    /**
     * Creates the call record and publishes it.
     *
     */
    public void start() {
        // The record is created only when the joined local JID is not a local domain, so
        // callRecord can stay null and every later record update checks for that.
        if (!XmppUtils.isLocalDomain(XmppUtils.joinJid(localId, localDomain))) {
            // The account URI becomes the record's name, localId its number and the display name
            // its label; an incoming call starts as Missed until INCALL marks it Incoming, and
            // billable is passed as the acknowledged flag.
            callRecord = new CallRecord(accountUri, localId, remoteDisplayName, !outgoing, billable);
            callRecord.publishUpdate();
        }
    }

    public void updateRemoteDisplayName(String remoteName, boolean force) {
        // With force, both the session's display name and the record label change; without it,
        // only the record's name changes.
        if (force) {
            remoteDisplayName = remoteName;
        }
        if (callRecord != null) {
            callRecord.setName(remoteName);
            if (force) {
                callRecord.setLabel(remoteName);
            }
            // setName and setLabel do not publish, so the record is republished here after each
            // update.
            callRecord.publishUpdate();
        }
    }

    public String getRemoteDisplayName() {
        return remoteDisplayName;
    }

    public String getRemoteId() {
        return remoteId;
    }

    /**
     * Gets the duration of the call.
     *
     */

    public long getDuration() {
        return durationHolder.getDurationMillis();
    }

    public String getAccountUri() {
        return accountUri;
    }

    /**
     * Gets the state of the call.
     *
     */

    public CallStateHolder.CallState getState() {
        return stateHolder.getState();
    }

    /**
     * Sets the state of the call.
     *
     * @param state The state of the call.
     */

    public void setState(final CallStateHolder.CallState state) {
        stateHolder.setState(state);
    }

    /**
     * True if the session is still alive (i.e. it has not ended) or false if the session failed.
     */
    public boolean isActive() {
        final CallStateHolder.CallState state = getState();
        // Idle, Calling, PaymentRequired, TurnServerUnreachable and the other states not listed
        // here all count as active.
        return !(state == CallStateHolder.CallState.CallStateNotAllowed ||
                state == CallStateHolder.CallState.CallStateFailed ||
                state == CallStateHolder.CallState.CallStateBusy ||
                state == CallStateHolder.CallState.CallStateCanceled ||
                state == CallStateHolder.CallState.CallStateTerminating ||
                state == CallStateHolder.CallState.CallStateTerminated);
    }

    /**
     * Gets the VoIP platform call ID.
     *
     */

    public long getSessionId() {
        return sessionId;
    }

    /**
     * Sets the VoIP platform call ID.
     *
     * @param sessionId The ID of the call.
     */

    public void setSessionId(final long sessionId) {
        this.sessionId = sessionId;
    }

    public SipTaskManager.RegisterTask getAudioSession() {
        return audioSession;
    }

    public void setAudioSession(SipTaskManager.RegisterTask audioSession) {
        this.audioSession = audioSession;
    }

    public SipTaskManager.MakeCallTask getVideoSession() {
        return videoSession;
    }

    public void setVideoSession(SipTaskManager.MakeCallTask videoSession) {
        this.videoSession = videoSession;
    }

    public void confirmPayment() {
        if (!callbackPending) {
            callbackPending = true;
            final Handler handler = new Handler(Looper.getMainLooper());
            // Captures the sessionId current at call time, so call this after the session id is
            // known.
            final SipTaskManager.SetIndoonaOutTask callbackInfo = new SipTaskManager.SetIndoonaOutTask(sessionId);
            // The Runnable given to enqueueOn clears callbackPending; until it runs, further calls
            // do nothing.
            OperationQueue.enqueueOn(SipTaskManager.trimCompleted(), callbackInfo, handler, null, new Runnable() {
                @Override
                public void run() {
                    CallSession2.this.callbackPending = false;
                }
            }, 0L);
        }
    }

    public void startRetryTimer() {
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                onRetryTimeout();
            }
        };
        CurrencyUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                retryTimer = new Timer();
                // A one-shot timer: two seconds after this runs, onRetryTimeout ends the call.
                // Invite TERMINATING or TERMINATED cancels it first.
                retryTimer.schedule(timerTask, 2000);
            }
        });
    }

    private void startDurationTimer() {
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                updateDuration();
            }
        };

        CurrencyUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callStartTime = System.currentTimeMillis();
                durationTimer = new Timer();
                // The first tick comes after one second and then repeats every second, so
                // updateDuration is also called directly to publish 0 ms at once.
                durationTimer.schedule(timerTask, 1000, 1000);
                updateDuration();
            }
        });
    }

    private void stopDurationTimer() {
        CurrencyUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (durationTimer != null) {
                    durationTimer.cancel();
                    durationTimer = null;
                }
            }
        });
    }

    private void updateDuration() {
        CurrencyUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Each tick replaces the total with the elapsed wall-clock time rather than adding
                // a second, so late ticks do not build up error; for example, a tick 3,020 ms
                // after the start sets 3,020.
                durationHolder.setDurationMillis(System.currentTimeMillis() - callStartTime);
            }
        });
    }

    private void startRingTimeout() {
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                onRingTimeout();
            }
        };
        CurrencyUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ringTimeoutTimer = new Timer();
                // Five seconds, one-shot; cancelled by the INCOMING invite event or by cancel().
                ringTimeoutTimer.schedule(timerTask, 5000);
            }
        });
    }

    private void cancelRingTimeout() {
        CurrencyUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (ringTimeoutTimer != null) {
                    ringTimeoutTimer.cancel();
                    ringTimeoutTimer = null;
                }
            }
        });
    }

    private void onRingTimeout() {
        // Runs on the java.util.Timer thread, so observers are notified of Failed from that
        // background thread.
        setState(CallStateHolder.CallState.CallStateFailed);
        CurrencyUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The call is ended only if an audio or video task is still running.
                if (hasActiveSession()) {
                    SipController.getInstance().endCall();
                }
            }
        });
    }

    private boolean hasActiveSession() {
        // True when either the audio task or the video task is present and not yet done.
        return (audioSession != null && !audioSession.isDone()) || (videoSession != null && !videoSession.isDone());
    }

    private void cancelRetryTimer() {
        CurrencyUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (retryTimer != null) {
                    retryTimer.cancel();
                    retryTimer = null;
                }
            }
        });
    }

    private void onRetryTimeout() {
        CurrencyUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SipController.getInstance().endCall();
            }
        });
    }

    public void updateMediaType(final org.doubango.ngn.media.NgnMediaType mediaType, final long sessionId) {
        // Media changes are accepted while the session id is still unset or when the id matches;
        // anything else is ignored.
        if (this.sessionId == -8764 || this.sessionId == sessionId) {
            if (this.mediaType != mediaType) {
                // Video or AudioVideo both become AudioVideo and move the state to UpgradeToVideo;
                // a switch back to Audio moves it to InCall. Other media types change nothing.
                if (mediaType == org.doubango.ngn.media.NgnMediaType.Video || mediaType == org.doubango.ngn.media.NgnMediaType.AudioVideo) {
                    this.mediaType = org.doubango.ngn.media.NgnMediaType.AudioVideo;
                    stateHolder.setState(CallStateHolder.CallState.CallStateUpgradeToVideo);
                    setVideoEnabled(true);
                } else if (mediaType == org.doubango.ngn.media.NgnMediaType.Audio) {
                    this.mediaType = org.doubango.ngn.media.NgnMediaType.Audio;
                    stateHolder.setState(CallStateHolder.CallState.CallStateInCall);
                    setVideoEnabled(false);
                }
            }
        }
    }

    public void onInviteState(final org.doubango.ngn.sip.NgnInviteSession.InviteState type, short code, long sessionId) {
        Log.d(logTag, "notifyInviteState() " + code + " " + type);
        if (this.sessionId == -8764 || this.sessionId == sessionId) {
            CallStateHolder.CallState newState = stateHolder.getState();
            switch (type) {
                case NONE:
                    newState = CallStateHolder.CallState.CallStateIdle;
                    break;
                case INPROGRESS:
                    newState = CallStateHolder.CallState.CallStateCalling;
                    break;
                case INCOMING:
                    cancelRingTimeout();
                    // Only the first INCOMING event sets the session id; a repeat for the same id
                    // keeps the current state.
                    if (this.sessionId == -8764) {
                        this.sessionId = sessionId;
                        newState = CallStateHolder.CallState.CallStateIncoming;
                        Log.d(logTag, String.format("INCOMING CALL: currSessionId=%d currSessionState=%s", this.sessionId, stateHolder.getState().name()));
                    }
                    break;
                case REMOTE_RINGING:
                    newState = CallStateHolder.CallState.CallStateRemoteRinging;
                    break;
                case EARLY_MEDIA:
                    newState = CallStateHolder.CallState.CallStateEarlyMedia;
                    break;
                case INCALL:
                    // Only a call that was ringing as Incoming is changed from Missed to Incoming
                    // in the record.
                    if (newState == CallStateHolder.CallState.CallStateIncoming && callRecord != null) {
                        callRecord.setDirection(CallRecord.CallDirection.Incoming);
                    }
                    newState = CallStateHolder.CallState.CallStateInCall;
                    startDurationTimer();
                    break;
                case TERMINATING:
                    stopDurationTimer();
                    cancelRetryTimer();
                    // An end time is recorded only if the call got as far as InCall, EarlyMedia or
                    // UpgradeToVideo. Otherwise it stays equal to the start time.
                    if ((newState == CallStateHolder.CallState.CallStateInCall || newState == CallStateHolder.CallState.CallStateEarlyMedia || newState == CallStateHolder.CallState.CallStateUpgradeToVideo) && callRecord != null) {
                        callRecord.setEndTime(System.currentTimeMillis());
                    }
                    // Busy, Canceled and NotAllowed are ended states that an earlier step already
                    // chose, so they are kept instead of being replaced by Terminating.
                    if (stateHolder.getState() != CallStateHolder.CallState.CallStateBusy && stateHolder.getState() != CallStateHolder.CallState.CallStateCanceled && stateHolder.getState() != CallStateHolder.CallState.CallStateNotAllowed) {
                        newState = CallStateHolder.CallState.CallStateTerminating;
                    }
                    break;
                case TERMINATED:
                    stopDurationTimer();
                    cancelRetryTimer();
                    // The same end-time rule as for TERMINATING applies, so the first of the two
                    // events to arrive while in one of those states records the end time.
                    if ((newState == CallStateHolder.CallState.CallStateInCall || newState == CallStateHolder.CallState.CallStateEarlyMedia || newState == CallStateHolder.CallState.CallStateUpgradeToVideo) && callRecord != null) {
                        callRecord.setEndTime(System.currentTimeMillis());
                    }
                    // A 400 becomes TurnServerUnreachable only when TURN is enabled and the
                    // network monitor's cached flag is set; otherwise it is handled by the final
                    // else branch like any other code.
                    if (code == 400 && SipController.getInstance().isTurnEnabled() && NetworkMonitor.getInstance().getCachedFlag()) {
                        if (!ImsNodeRanking.getInstance().isRankingInProgress()) {
                            ImsNodeRanking.getInstance().scheduleTestNow();
                        }
                        newState = CallStateHolder.CallState.CallStateTurnServerUnreachable;
                    } else if (code == 402) {
                        // A 402 after the call has already reached Terminated is only logged, so a
                        // late payment response does not reopen the state.
                        if (stateHolder.getState() != CallStateHolder.CallState.CallStateTerminated) {
                            Log.d(logTag, "notifyInviteState() setting payment required state");
                            newState = CallStateHolder.CallState.CallStatePaymentRequired;
                        } else {
                            Log.d(logTag, "notifyInviteState() ignoring payment required");
                        }
                    } else {
                        if (code == 603 || code == 600 || code == 486) {
                            newState = CallStateHolder.CallState.CallStateBusy;
                        } else if (stateHolder.getState() != CallStateHolder.CallState.CallStateBusy && stateHolder.getState() != CallStateHolder.CallState.CallStateCanceled && stateHolder.getState() != CallStateHolder.CallState.CallStateNotAllowed) {
                            newState = CallStateHolder.CallState.CallStateTerminated;
                        }
                        // The 400 and 402 branches never reach this notification; only busy and
                        // plain terminations are passed on to SipController.
                        if (hasActiveSession()) {
                            SipController.getInstance().notifyCallState(newState);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Busy can't be left: once stored, no later invite event replaces it.
            if (stateHolder.getState() != CallStateHolder.CallState.CallStateBusy) {
                stateHolder.setState(newState);
            }
        } else if (type == org.doubango.ngn.sip.NgnInviteSession.InviteState.INCOMING) {
            Log.w(logTag, String.format("REJECTING: currSessionId=%d incomingSessionId=%d currSessionState=%s incomingState=%s", this.sessionId, sessionId, stateHolder.getState().name(), type.name()));
            OperationQueue.enqueueOn(SipTaskManager.trimCompleted(), new SipTaskManager.SessionStateTask(sessionId), null, null, null, 0L);
        }
    }

    /**
     * The same observer is registered on both holders. notifyObservers passes a null argument, so
     * observers tell state and duration updates apart by the Observable they receive.
     */
    public void addObserver(final Observer observer) {
        stateHolder.addObserver(observer);
        durationHolder.addObserver(observer);
    }

    public void removeObserver(final Observer observer) {
        stateHolder.deleteObserver(observer);
        durationHolder.deleteObserver(observer);
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public String getLocalId() {
        return localId;
    }

    public String getLocalDomain() {
        return localDomain;
    }

    public boolean isPaid() {
        return billable;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    /**
     * *************************** Credit information ***************************
     */
    public float getWalletBalance() {
        return walletBalance;
    }

    /**
     * Returns the value from the x-indoona-prepaidvalue header.
     */
    public float getRequiredBalance() {
        return prepaidValue;
    }

    public int getFreeSeconds() {
        return freeSeconds;
    }

    public float getMinuteCost() {
        return minuteCost;
    }

    public boolean isPeerUnreachable() {
        return paymentRequired;
    }

    public boolean hasCreditInfo() {
        // True once a currency header has been read, including an unparsable one, since that falls
        // back to 978, which is not zero.
        return currencyCode != 0;
    }

    public String getCurrencySymbol() {
        return CurrencyUtils.getCurrencyCode(currencyCode);
    }

    public boolean cancel() {
        final CallStateHolder.CallState state = getState();
        // Only calls that are not yet connected or ringing can be cancelled; for other states
        // false is returned and nothing changes.
        if (state == CallStateHolder.CallState.CallStateIdle || state == CallStateHolder.CallState.CallStateCalling || state == CallStateHolder.CallState.CallStateWaitingForIncoming) {
            // Canceled is set before the tasks are marked done, and later TERMINATING events keep
            // it; a later TERMINATED keeps it too unless its code is 400 (with the TURN and
            // network conditions), 402, 486, 600 or 603.
            setState(CallStateHolder.CallState.CallStateCanceled);
            cancelRingTimeout();
            if (getAudioSession() != null) {
                getAudioSession().markDone();
            }
            if (getVideoSession() != null) {
                getVideoSession().markDone();
            }
            return true;
        } else {
            return false;
        }
    }

    // Reads the credit information carried in the x-indoona-* headers of a SIP message
    public void parseCreditInformation2(SipMessage message) {
        boolean success =false;
        String x;

        // Each header is read on its own; an absent header leaves the field unchanged, while an
        // unparsable one resets it to a default without counting as success.
        x = message.getSipHeaderValue("x-indoona-currency", 0L);
        if (x != null) {
            try {
                this.currencyCode = Integer.parseInt(x);
                success = true;
            } catch (NumberFormatException e) {
                this.currencyCode = 978;
            }
        }

        x = message.getSipHeaderValue("x-indoona-wallet", 0L);
        if (x != null) {
            try {
                this.walletBalance = Float.parseFloat(x);
                success = true;
            } catch (NumberFormatException e) {
                this.walletBalance = 0f;
            }
        }


        x = message.getSipHeaderValue("x-indoona-prepaidtime", 0L);
        if (x != null) {
            try {
                this.prepaidTime = Integer.parseInt(x);
                success = true;
            } catch (NumberFormatException e) {
                this.prepaidTime = 0;
            }
        }

        x = message.getSipHeaderValue("x-indoona-prepaidvalue", 0L);
        if (x != null) {
            try {
                this.prepaidValue = Float.parseFloat(x);
                success = true;
            } catch (NumberFormatException e) {
                this.prepaidValue = 0f;
            }
        }

        x = message.getSipHeaderValue("x-indoona-freeseconds", 0L);
        if (x != null) {
            try {
                this.freeSeconds = Integer.parseInt(x);
                success = true;
            } catch (NumberFormatException e) {
                this.freeSeconds = 0;
            }
        }

        x = message.getSipHeaderValue("x-indoona-minutecost", 0L);
        if (x != null) {
            try {
                this.minuteCost = Float.parseFloat(x);
                success = true;
            } catch (NumberFormatException e) {
                this.minuteCost = 0f;
            }
        }

        x = message.getSipHeaderValue("x-indoona-pnsas", 0L);
        if (x != null) {
            // Boolean.parseBoolean does not throw, and it gives true only for "true" in any letter
            // case, so any value present counts as success.
            this.paymentRequired = Boolean.parseBoolean(x);
            success = true;
        }


        // For example, a message carrying only x-indoona-wallet "3.5" sets walletBalance to 3.5
        // and still sends the broadcast with the message's response code.
        if (success){
            short responseCode = message.getResponseCode();
            // PaymentRequired is set here only when the response is 402 and the pnsas header was
            // true in this or an earlier message.
            if (responseCode == 402 && this.paymentRequired) {
                Log.d(logTag, "parseCreditInformation() CallStatePaymentRequired");
                stateHolder.setState(CallStateHolder.CallState.CallStatePaymentRequired);
            }

            Intent intent = new Intent(actionCreditInfoChanged);
            // The response code is stored as a short extra, so receivers must read it with
            // getShortExtra.
            intent.putExtra(extraCreditInfoSipCode, responseCode);
            LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(intent);
        }

    }

    public void requestVideoUpgrade(boolean upgrade) {
        // Only switches video on; calling it with false, or when video is already enabled, does
        // nothing.
        if (!videoEnabled && upgrade) {
            setVideoEnabled(true);
            setState(CallSession2.CallStateHolder.CallState.CallStateUpgradeToVideo);
        }

    }

    public void releaseSession() {
        // Looks up the AV session by the stored sessionId, so an unset or mismatched id simply
        // finds nothing to release.
        final org.doubango.ngn.sip.NgnAVSession session = org.doubango.ngn.sip.NgnAVSession.getSession(sessionId);
        if (session != null) {
            org.doubango.ngn.sip.NgnAVSession.releaseSession(session);
        }
    }

    public static class CallDuration extends Observable {
        private long durationMillis;

        public long getDurationMillis() {
            return durationMillis;
        }

        /**
         * Observers are notified on every call, even when the value is unchanged, which means once
         * per second during a call.
         */
        public void setDurationMillis(long durationMillis) {
            this.durationMillis = durationMillis;
            setChanged();
            notifyObservers();
        }
    }

    public static class CallStateHolder extends Observable {
        private CallState state;

        public CallStateHolder(CallState state) {
            this.state = state;
        }

        public CallState getState() {
            return state;
        }

        /**
         * setChanged comes before notifyObservers because Observable notifies only when it is
         * marked changed; setting the same state again still notifies.
         */
        public void setState(CallState state) {
            this.state = state;
            setChanged();
            notifyObservers();
        }

        public enum CallState {
            CallStateIdle,
            CallStateCalling,
            CallStateRemoteRinging,
            CallStateEarlyMedia,
            CallStateBusy,
            CallStateNotAllowed,
            CallStateCanceled,
            CallStateFailed,
            CallStateInCall,
            CallStateTerminating,
            CallStateTerminated,
            CallStateWaitingForIncoming,
            CallStateIncoming,
            CallStateUpgradeToVideo,
            CallStatePaymentRequired,
            CallStateTurnServerUnreachable
        }
    }
}
