// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/** Decides which packets a listener receives. */
public interface PacketFilter {

    boolean accept(Packet packet);
}
