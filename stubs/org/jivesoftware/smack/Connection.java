// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RosterPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Packet listeners, connection listeners and request/reply over a stream that the subclass opens.
 * Listeners run one at a time on a listener thread, never on the reading thread.
 */
public abstract class Connection {

    protected final ConnectionConfiguration config;
    protected final CopyOnWriteArrayList<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
    private final Map<PacketListener, PacketFilter> listeners = new ConcurrentHashMap<PacketListener, PacketFilter>();
    final ExecutorService listenerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Smack Listener Processor");
            thread.setDaemon(true);
            return thread;
        }
    });
    protected Roster roster;
    /** Roster pushes received while no roster was held, applied to the one bound next. */
    final List<RosterPacket> unboundRosterPushes = new ArrayList<RosterPacket>();

    protected Connection(ConnectionConfiguration config) {
        this.config = config;
    }

    public abstract boolean isConnected();

    public abstract boolean isAuthenticated();

    public abstract void sendPacket(Packet packet);

    public void addPacketListener(PacketListener listener, PacketFilter filter) {
        listeners.put(listener, filter);
    }

    public void removePacketListener(PacketListener listener) {
        listeners.remove(listener);
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.addIfAbsent(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /** Hands a received packet to every listener whose filter accepts it. */
    protected void processPacket(final Packet packet) {
        listenerExecutor.execute(new Runnable() {
            public void run() {
                for (Map.Entry<PacketListener, PacketFilter> entry : listeners.entrySet()) {
                    if (entry.getValue() == null || entry.getValue().accept(packet)) {
                        entry.getKey().processPacket(packet);
                    }
                }
            }
        });
    }

    /** Sends the packet and waits, up to the reply timeout, for the reply with its id. */
    Packet request(Packet packet) throws XMPPException {
        final Packet[] reply = new Packet[1];
        PacketListener collector = new PacketListener() {
            public void processPacket(Packet packet) {
                synchronized (reply) {
                    reply[0] = packet;
                    reply.notifyAll();
                }
            }
        };
        addPacketListener(collector, new PacketIDFilter(packet.getPacketID()));
        try {
            sendPacket(packet);
            long end = System.currentTimeMillis() + SmackConfiguration.getPacketReplyTimeout();
            synchronized (reply) {
                long left;
                while (reply[0] == null && (left = end - System.currentTimeMillis()) > 0) {
                    reply.wait(left);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            removePacketListener(collector);
        }
        if (reply[0] == null) {
            throw new XMPPException("No response from the server.", null);
        }
        if (reply[0].getError() != null) {
            throw new XMPPException(reply[0].getError());
        }
        return reply[0];
    }
}
