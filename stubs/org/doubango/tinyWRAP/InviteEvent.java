// Plain stand-in for the Doubango SIP/media stack (tinyWRAP, native code no registry serves): no network, sound or video.
package org.doubango.tinyWRAP;

public class InviteEvent extends SipEvent {

    private final tsip_invite_event_type_t type;
    private final twrap_media_type_t mediaType;

    public InviteEvent(tsip_invite_event_type_t type, short code, String phrase, InviteSession session,
                       SipMessage message, twrap_media_type_t mediaType) {
        super(code, phrase, session, message);
        this.type = type;
        this.mediaType = mediaType;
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
     * Without a network no call comes in, so there is never a new session to take.
     */
    public CallSession takeCallSessionOwnership() {
        return null;
    }
}
