// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

/** Receives the packets its filter accepts, on the connection's listener thread. */
public interface PacketListener {

    void processPacket(Packet packet);
}
