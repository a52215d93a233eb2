/*
 * Keeps one tracker per call session, keyed by session id in a static map, and turns numeric call
 * actions into a result for analytics. forCall creates a tracker or reuses the existing one. Code
 * 1 mutes the ring volume. Code 2 restores the volume and, while the call is active, records a
 * hung-up audio or video result. Code 0 restores the volume, removes the tracker from the map and
 * reports what was recorded, so later lookups for that session start fresh.
 */
package com.jalletec.indoona.core.analytics;

import com.jalletec.indoona.app.ui.RingtonePlayer;
import com.jalletec.indoona.core.call.CallSession2;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.SipTaskManager;

import java.util.HashMap;
import java.util.Map;

public class CallResultTracker {

    /**
     * Results reported by onCallAction; RESULT_NONE is the initial recorded value and the return
     * value for every code except 0.
     */
    public enum Result {
        RESULT_NONE,
        RESULT_HELD_AUDIO_CALL,
        RESULT_RESUMED_AUDIO_CALL,
        RESULT_HUNG_UP_AUDIO_CALL,
        RESULT_HUNG_UP_VIDEO_CALL,
    }

    // statics for session updates
    // ***************************

    public static CallResultTracker forCall(CallSession2 call) {
        // A tracker stays in the map from its first lookup until onCallAction(0) removes it, so a
        // later lookup for the same session id starts again from RESULT_NONE.
        CallResultTracker tracker = trackersById.get(call.getSessionId());
        if (tracker == null) {
            tracker = new CallResultTracker(call);
            trackersById.put(call.getSessionId(), tracker);
        }
        return tracker;
    }

    // instance
    // ********

    public Result onCallAction(int code) {

        Result actionResult = Result.RESULT_NONE;

        // Codes other than 0, 1 and 2 fall through with no effect and return RESULT_NONE.
        switch (code) {

            case 1 :
                RingtonePlayer.muteRingVolume();
                break;

            case 0 :
                RingtonePlayer.restoreRingVolume();
                // Removing the tracker first ends tracking for the session, while this instance
                // still answers below from its own fields.
                trackersById.remove(callId);
                // a held call is tracked as resumed while the call
                // is still active; any other tracked result is returned as is
                if (result.equals(Result.RESULT_HELD_AUDIO_CALL))
                    if (call.isActive())
                        actionResult = Result.RESULT_RESUMED_AUDIO_CALL;
                    else
                        actionResult = Result.RESULT_NONE;
                else
                    actionResult = result;
                break;

            case 2 :
                RingtonePlayer.restoreRingVolume();
                // while the call is still active, query the session state
                // and track a hung-up call
                if (call.isActive()) {
                    OperationQueue.enqueueOn(SipTaskManager.trimCompleted(),
                                             new SipTaskManager.SessionStateTask(call.getSessionId()),
                                             null,
                                             null,
                                             null,
                                             0);
                    // The video flag is read at the time of the action, so a call with video on
                    // records RESULT_HUNG_UP_VIDEO_CALL.
                    if (call.isVideoEnabled())
                        result = Result.RESULT_HUNG_UP_VIDEO_CALL;
                    else
                        result = Result.RESULT_HUNG_UP_AUDIO_CALL;
                }
                break;
        }

        return actionResult;
    }

    // helper methods
    // **************

    private CallResultTracker(CallSession2 call) {
        this.call = call;
        this.callId = call.getSessionId();
        this.result = Result.RESULT_NONE;
    }

    // members
    // *******

    private static final Map<Long, CallResultTracker> trackersById = new java.util.HashMap<>();

    private final CallSession2 call;

    private final Long callId;
    /**
     * Recorded outcome, written by code 2 and read by code 0.
     */
    private Result result;
}
