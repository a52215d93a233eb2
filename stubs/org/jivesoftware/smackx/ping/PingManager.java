// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smackx.ping;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

import java.util.Map;
import java.util.WeakHashMap;

/** Answers the server's XMPP pings (urn:xmpp:ping) on a connection, so it is not dropped as dead. */
public class PingManager {

    private static final Map<Connection, PingManager> instances = new WeakHashMap<Connection, PingManager>();

    private PingManager(final Connection connection) {
        // Only incoming ping requests are answered. Smack's PingManager also pings the server
        // itself on a schedule.
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                IQ pong = new IQ() {
                    @Override
                    public String getChildElementXML() {
                        return null;
                    }
                };
                pong.setType(IQ.Type.RESULT);
                pong.setPacketID(packet.getPacketID());
                pong.setTo(packet.getFrom());
                connection.sendPacket(pong);
            }
        }, new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof IQ && ((IQ) packet).getType() == IQ.Type.GET
                        && String.valueOf(((IQ) packet).getChildElementXML()).contains("urn:xmpp:ping");
            }
        });
    }

    public static synchronized PingManager getInstanceFor(Connection connection) {
        PingManager manager = instances.get(connection);
        if (manager == null) {
            manager = new PingManager(connection);
            instances.put(connection, manager);
        }
        return manager;
    }
}
