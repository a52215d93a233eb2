// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack;

/** Told when a connection closes and while it reconnects. */
public interface ConnectionListener {

    void connectionClosed();

    void connectionClosedOnError(Exception e);

    void reconnectingIn(int seconds);

    void reconnectionFailed(Exception e);

    void reconnectionSuccessful();
}
