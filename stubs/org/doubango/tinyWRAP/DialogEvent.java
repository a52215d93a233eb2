// Plain stand-in for the Doubango SIP/media stack (tinyWRAP, native code no registry serves): no network, sound or video.
package org.doubango.tinyWRAP;

/**
 * A session's dialog moved: 900 connecting, 901 connected, 902 terminating, 903 terminated.
 */
public class DialogEvent extends SipEvent {

    public DialogEvent(short code, String phrase, SipSession session, SipMessage message) {
        super(code, phrase, session, message);
    }
}
