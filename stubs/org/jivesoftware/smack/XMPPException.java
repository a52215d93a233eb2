// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.XMPPError;

/** A failed XMPP operation, with the server's error when there is one. */
public class XMPPException extends Exception {

    private XMPPError error;

    public XMPPException(XMPPError error) {
        super(String.valueOf(error));
        this.error = error;
    }

    public XMPPException(String message, Throwable cause) {
        super(message, cause);
    }

    public XMPPError getXMPPError() {
        return error;
    }
}
