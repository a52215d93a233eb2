// Plain stand-in for the Doubango SIP/media stack (android-ngn-stack, which no registry serves): no network, sound or video.
package org.doubango.ngn.sip;

import android.content.Context;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import org.doubango.ngn.media.NgnMediaType;
import org.doubango.tinyWRAP.CallSession;
import org.doubango.tinyWRAP.InviteEvent;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.tsip_invite_event_type_t;
import org.doubango.tinyWRAP.twrap_media_type_t;

/**
 * An audio or video call, over the stand-in network (CallSession): a call made here rings at the
 * far end, which picks up. Hanging up on either side ends it. The calls live in one table by id
 * until released.
 */
public class NgnAVSession extends NgnInviteSession {

    private static final Map<Long, NgnAVSession> sessions = new LinkedHashMap<Long, NgnAVSession>();

    private boolean sendingVideo;

    private NgnAVSession(NgnSipStack sipStack, CallSession session, NgnMediaType mediaType) {
        super(sipStack, session, mediaType);
        synchronized (sessions) {
            sessions.put(getId(), this);
        }
    }

    public static NgnAVSession getSession(long id) {
        synchronized (sessions) {
            return sessions.get(id);
        }
    }

    /**
     * The first call that has not begun to end, other than the one with the given id.
     */
    public static NgnAVSession getFirstActiveCallAndNot(long id) {
        synchronized (sessions) {
            for (NgnAVSession session : sessions.values()) {
                if (session.getId() != id && session.getState() != InviteState.TERMINATING
                        && session.getState() != InviteState.TERMINATED) {
                    return session;
                }
            }
        }
        return null;
    }

    public static boolean releaseSession(NgnAVSession session) {
        synchronized (sessions) {
            return sessions.remove(session.getId()) != null;
        }
    }

    public static boolean makeAudioCall(String remoteUri, NgnSipStack sipStack, String fromUri, Map<String, String> headers) {
        return makeCall(remoteUri, sipStack, fromUri, headers, NgnMediaType.Audio);
    }

    public static boolean makeAudioVideoCall(String remoteUri, NgnSipStack sipStack, String fromUri, Map<String, String> headers) {
        return makeCall(remoteUri, sipStack, fromUri, headers, NgnMediaType.AudioVideo);
    }

    private static boolean makeCall(String remoteUri, NgnSipStack sipStack, String fromUri, Map<String, String> headers, NgnMediaType mediaType) {
        if (sipStack == null) {
            return false;
        }
        CallSession session = new CallSession(sipStack, remoteUri);
        session.setFromUri(fromUri);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            session.addHeader(header.getKey(), header.getValue());
        }
        new NgnAVSession(sipStack, session, mediaType);
        return session.call();
    }

    public static NgnAVSession takeIncomingSession(NgnSipStack sipStack, CallSession session, twrap_media_type_t mediaType, SipMessage message) {
        NgnAVSession call = new NgnAVSession(sipStack, session, NgnMediaType.ConvertFromNative(mediaType));
        call.setState(InviteState.INCOMING);
        return call;
    }

    public static boolean handleMediaUpdate(long id, twrap_media_type_t mediaType) {
        NgnAVSession call = getSession(id);
        if (call == null) {
            return false;
        }
        call.mediaType = NgnMediaType.ConvertFromNative(mediaType);
        return true;
    }

    /**
     * Sends headers to the far end of a call; false if there is no such call.
     */
    public static boolean sendHeaders(long id, Map<String, String> headers) {
        return getSession(id) != null;
    }

    /**
     * There is no loudspeaker to switch.
     */
    public static boolean setSpeakerphoneOn(boolean on) {
        return true;
    }

    /**
     * The far end accepts the new media type at once.
     */
    public boolean updateCall(NgnMediaType mediaType) {
        twrap_media_type_t type = mediaType == NgnMediaType.Audio ? twrap_media_type_t.twrap_media_audio : twrap_media_type_t.twrap_media_audiovideo;
        sipStack.report(new InviteEvent(tsip_invite_event_type_t.tsip_m_updated, (short) 200, "OK",
                (CallSession) session, new SipMessage((short) 200, null, null, null), type));
        return true;
    }

    public boolean acceptCall() {
        return ((CallSession) session).accept();
    }

    public boolean hangUpCall() {
        return ((CallSession) session).hangup();
    }

    /**
     * Ends the call whatever its state: rejects it while it rings, hangs it up once answered.
     */
    public boolean endSession() {
        return hangUpCall();
    }

    public boolean sendDTMF(int digit) {
        return true;
    }

    public boolean sendInfo(String content, String contentType) {
        return content != null;
    }

    /**
     * Holding is confirmed at once; resuming needs no answer.
     */
    public boolean setOnHold(boolean hold) {
        if (hold) {
            sipStack.report(new InviteEvent(tsip_invite_event_type_t.tsip_m_local_hold_ok, (short) 200, "OK",
                    (CallSession) session, new SipMessage((short) 200, null, null, null), null));
        } else {
            setLocalHold(false);
        }
        return true;
    }

    public void setMicrophoneMute(boolean mute) {
    }

    public void setContext(Context context) {
    }

    public void prepareVideo() {
    }

    public void releaseVideo() {
    }

    public void setSendingVideo(boolean sendingVideo) {
        this.sendingVideo = sendingVideo;
    }

    public boolean isSendingVideo() {
        return sendingVideo;
    }

    public void toggleCamera() {
    }

    /**
     * No video, so no view: null.
     */
    public View startVideoConsumerPreview() {
        return null;
    }

    public View startVideoProducerPreview() {
        return null;
    }

    public int getCameraRotation() {
        return 0;
    }

    /** The negotiated size is the preferred CIF, 352x288. */
    public int getVideoWidthNegotiated() {
        return 352;
    }

    public int getVideoHeightNegotiated() {
        return 288;
    }
}
