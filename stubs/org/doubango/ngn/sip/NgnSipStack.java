// Plain stand-in for the Doubango SIP/media stack (android-ngn-stack, which no registry serves): no network, sound or video.
package org.doubango.ngn.sip;

import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.SipStack;

public class NgnSipStack extends SipStack {

    public enum STACK_STATE {
        NONE,
        STARTING,
        STARTED,
        STOPPED,
        DISCONNECTED
    }

    private volatile STACK_STATE state = STACK_STATE.NONE;

    public NgnSipStack(SipCallback callback, String realm, String impi, String impu, String userAgent) {
        super(callback, realm, impi, impu);
    }

    /**
     * STARTING until the stack event that the app turns into STARTED.
     */
    @Override
    public boolean start() {
        state = STACK_STATE.STARTING;
        return super.start();
    }

    public STACK_STATE getState() {
        return state;
    }

    public void setState(STACK_STATE state) {
        this.state = state;
    }
}
