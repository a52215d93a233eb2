// Plain stand-in for the Doubango SIP/media stack (tinyWRAP, native code no registry serves): no network, sound or video.
package org.doubango.tinyWRAP;

public class StackEvent extends SipEvent {

    public StackEvent(short code, String phrase) {
        super(code, phrase, null, null);
    }
}
