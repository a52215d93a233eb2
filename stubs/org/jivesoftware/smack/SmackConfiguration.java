// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack;

/** Process-wide settings. */
public final class SmackConfiguration {

    private static int packetReplyTimeout = 5000;

    private SmackConfiguration() {
    }

    /** Milliseconds to wait for the reply to a request. */
    public static int getPacketReplyTimeout() {
        return packetReplyTimeout;
    }

    public static void setPacketReplyTimeout(int timeout) {
        packetReplyTimeout = timeout;
    }
}
