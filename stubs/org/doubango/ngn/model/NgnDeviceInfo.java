// Plain stand-in for the Doubango SIP/media stack (android-ngn-stack, which no registry serves): no network, sound or video.
package org.doubango.ngn.model;

/**
 * What a peer says about its device in INFO requests: orientation, language and whether it sends
 * video.
 */
public class NgnDeviceInfo {

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    private Orientation orientation = Orientation.PORTRAIT;
    private String lang;
    private boolean sending;

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public boolean isSending() {
        return sending;
    }
}
