// Plain stand-in for the Doubango SIP/media stack (android-ngn-stack, which no registry serves): no network, sound or video.
package org.doubango.ngn.sip;

import org.doubango.tinyWRAP.DialogEvent;
import org.doubango.tinyWRAP.SipSession;

/**
 * Registers as a registrar asking for digest credentials would answer: connecting, the 401
 * challenge (code 944), connected; the identity is then on the stand-in network. Unregistering
 * terminates and takes it off.
 */
public class NgnRegistrationSession extends NgnSipSession {

    public NgnRegistrationSession(NgnSipStack sipStack, long expires, String instanceId) {
        super(sipStack, new SipSession(sipStack));
    }

    public boolean register() {
        sipStack.setRegistered(true);
        sipStack.report(new DialogEvent((short) 900, "Connecting", session, null),
                new DialogEvent((short) 944, "Unauthorized", session, null),
                new DialogEvent((short) 901, "Connected", session, null));
        return true;
    }

    public boolean unregister() {
        sipStack.setRegistered(false);
        sipStack.report(new DialogEvent((short) 902, "Terminating", session, null),
                new DialogEvent((short) 903, "Terminated", session, null));
        return true;
    }
}
