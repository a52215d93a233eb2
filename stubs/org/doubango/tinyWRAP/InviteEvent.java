// Plain stand-in for the Doubango SIP/media stack (tinyWRAP, native code no registry serves): no network, sound or video.
package org.doubango.tinyWRAP;

public class InviteEvent extends SipEvent {

    private final tsip_invite_event_type_t type;
    private final twrap_media_type_t mediaType;
    private CallSession newCall;

    public InviteEvent(tsip_invite_event_type_t type, short code, String phrase, InviteSession session,
                       SipMessage message, twrap_media_type_t mediaType) {
        super(code, phrase, session, message);
        this.type = type;
        this.mediaType = mediaType;
    }

    /**
     * A call coming in with the INVITE: the event has no session; the new call's is handed over.
     */
    public InviteEvent(SipMessage invite, twrap_media_type_t mediaType, CallSession newCall) {
        this(tsip_invite_event_type_t.tsip_i_newcall, (short) 0, "Incoming Call", null, invite, mediaType);
        this.newCall = newCall;
    }

    public tsip_invite_event_type_t getType() {
        return type;
    }

    public InviteSession getSession() {
        return (InviteSession) getBaseSession();
    }

    public twrap_media_type_t getMediaType() {
        return mediaType;
    }

    /**
     * The session of the call that came in, once; null for any other event.
     */
    public CallSession takeCallSessionOwnership() {
        CallSession taken = newCall;
        newCall = null;
        return taken;
    }
}
