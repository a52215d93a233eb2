// Plain stand-in for the Doubango SIP/media stack (tinyWRAP, native code no registry serves): no network, sound or video.
package org.doubango.tinyWRAP;

public class SipEvent {

    private final short code;
    private final String phrase;
    private final SipSession session;
    private final SipMessage message;

    public SipEvent(short code, String phrase, SipSession session, SipMessage message) {
        this.code = code;
        this.phrase = phrase;
        this.session = session;
        this.message = message;
    }

    public short getCode() {
        return code;
    }

    public String getPhrase() {
        return phrase;
    }

    public SipSession getBaseSession() {
        return session;
    }

    public SipMessage getSipMessage() {
        return message;
    }
}
