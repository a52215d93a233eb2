// Plain stand-in for the Doubango SIP/media stack (android-ngn-stack, which no registry serves): no network, sound or video.
package org.doubango.ngn.sip;

import org.doubango.tinyWRAP.SipSession;

public class NgnSipSession {

    public enum ConnectionState {
        NONE,
        CONNECTING,
        CONNECTED,
        TERMINATING,
        TERMINATED
    }

    protected final NgnSipStack sipStack;
    protected final SipSession session;
    private volatile ConnectionState connectionState = ConnectionState.NONE;

    protected NgnSipSession(NgnSipStack sipStack, SipSession session) {
        this.sipStack = sipStack;
        this.session = session;
    }

    public long getId() {
        return session.getId();
    }

    public void setConnectionState(ConnectionState state) {
        connectionState = state;
    }

    public boolean isConnected() {
        return connectionState == ConnectionState.CONNECTED;
    }
}
