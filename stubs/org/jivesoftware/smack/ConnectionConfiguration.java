// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack;

/** Where and how an XMPPConnection connects. */
public class ConnectionConfiguration {

    private final String host;
    private final int port;
    private final String serviceName;
    private boolean debuggerEnabled = false;
    private boolean reconnectionAllowed = true;
    private boolean sendPresence = true;
    private boolean rosterLoadedAtLogin = true;

    public ConnectionConfiguration(String host, int port, String serviceName) {
        this.host = host;
        this.port = port;
        this.serviceName = serviceName;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getServiceName() {
        return serviceName;
    }

    /** This client never compresses the stream, so only false is meaningful. */
    public void setCompressionEnabled(boolean compressionEnabled) {
    }

    /** When set, every stanza sent and received is logged. */
    public void setDebuggerEnabled(boolean debuggerEnabled) {
        this.debuggerEnabled = debuggerEnabled;
    }

    public boolean isDebuggerEnabled() {
        return debuggerEnabled;
    }

    public void setReconnectionAllowed(boolean reconnectionAllowed) {
        this.reconnectionAllowed = reconnectionAllowed;
    }

    public boolean isReconnectionAllowed() {
        return reconnectionAllowed;
    }

    /** Whether login sends the initial available presence. */
    public void setSendPresence(boolean sendPresence) {
        this.sendPresence = sendPresence;
    }

    public boolean isSendPresence() {
        return sendPresence;
    }

    /** Whether login requests the roster. */
    public void setRosterLoadedAtLogin(boolean rosterLoadedAtLogin) {
        this.rosterLoadedAtLogin = rosterLoadedAtLogin;
    }

    public boolean isRosterLoadedAtLogin() {
        return rosterLoadedAtLogin;
    }
}
