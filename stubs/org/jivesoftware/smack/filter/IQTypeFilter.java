// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/** Accepts IQs of one type. */
public class IQTypeFilter implements PacketFilter {

    private final IQ.Type type;

    public IQTypeFilter(IQ.Type type) {
        this.type = type;
    }

    public boolean accept(Packet packet) {
        return packet instanceof IQ && ((IQ) packet).getType() == type;
    }
}
