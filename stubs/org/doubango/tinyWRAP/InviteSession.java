// Plain stand-in for the Doubango SIP/media stack (tinyWRAP, native code no registry serves): no network, sound or video.
package org.doubango.tinyWRAP;

public class InviteSession extends SipSession {

    public InviteSession(SipStack stack) {
        super(stack);
    }

    /**
     * The answer is taken at once: the dialog is connected.
     */
    public boolean accept() {
        stack.report(new DialogEvent((short) 901, "Call Connected", this, null));
        return true;
    }

    /**
     * The dialog ends at once: terminating, then terminated.
     */
    public boolean hangup() {
        stack.report(new DialogEvent((short) 902, "Call Terminating", this, null),
                new DialogEvent((short) 903, "Call Terminated", this, null));
        return true;
    }
}
