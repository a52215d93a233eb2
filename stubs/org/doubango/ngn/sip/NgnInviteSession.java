// Plain stand-in for the Doubango SIP/media stack (android-ngn-stack, which no registry serves): no network, sound or video.
package org.doubango.ngn.sip;

import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.model.NgnDeviceInfo;
import org.doubango.tinyWRAP.InviteSession;

public class NgnInviteSession extends NgnSipSession {

    public enum InviteState {
        NONE,
        INCOMING,
        INPROGRESS,
        REMOTE_RINGING,
        EARLY_MEDIA,
        INCALL,
        TERMINATING,
        TERMINATED
    }

    private volatile InviteState state = InviteState.NONE;
    private final NgnDeviceInfo remoteDeviceInfo = new NgnDeviceInfo();
    private boolean localHold;
    protected NgnMediaType mediaType;

    protected NgnInviteSession(NgnSipStack sipStack, InviteSession session, NgnMediaType mediaType) {
        super(sipStack, session);
        this.mediaType = mediaType;
    }

    public InviteState getState() {
        return state;
    }

    public void setState(InviteState state) {
        this.state = state;
    }

    /**
     * True once the call is answered, until it ends.
     */
    public boolean isActive() {
        return state == InviteState.INCALL;
    }

    public NgnMediaType getMediaType() {
        return mediaType;
    }

    public NgnDeviceInfo getRemoteDeviceInfo() {
        return remoteDeviceInfo;
    }

    public boolean isLocalHeld() {
        return localHold;
    }

    public void setLocalHold(boolean localHold) {
        this.localHold = localHold;
    }
}
