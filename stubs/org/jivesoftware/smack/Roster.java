// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user's contact list, keyed by bare JID, with its roster version. It can be built from a stored
 * RosterPacket and later bound to a connection, whose roster results and pushes then keep it current.
 */
public class Roster {

    private final Map<String, RosterEntry> entries = new ConcurrentHashMap<String, RosterEntry>();
    private String version;
    private Connection connection;

    public Roster(RosterPacket packet) {
        apply(packet, true);
    }

    /** Binds this roster to the connection: it becomes the connection's roster. */
    public void setConnection(Connection connection) {
        this.connection = connection;
        synchronized (connection.unboundRosterPushes) {
            connection.roster = this;
            for (RosterPacket push : connection.unboundRosterPushes) {
                apply(push, false);
            }
            connection.unboundRosterPushes.clear();
        }
    }

    String getVersion() {
        return version;
    }

    /** A full roster (a result) replaces the entries; a push changes only the items it names. */
    void apply(RosterPacket packet, boolean full) {
        if (full) {
            entries.clear();
        }
        if (packet.getVersion() != null) {
            version = packet.getVersion();
        }
        for (RosterPacket.Item item : packet.getRosterItems()) {
            if (item.getItemType() == RosterPacket.ItemType.remove) {
                entries.remove(key(item.getUser()));
            } else {
                entries.put(key(item.getUser()), new RosterEntry(item, this, connection));
            }
        }
    }

    public RosterEntry getEntry(String user) {
        return user == null ? null : entries.get(key(user));
    }

    public boolean contains(String user) {
        return getEntry(user) != null;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public Collection<RosterEntry> getEntries() {
        return new ArrayList<RosterEntry>(entries.values());
    }

    /** Adds the user to the roster on the server, in the given groups. */
    public void createEntry(String user, String name, String[] groups) throws XMPPException {
        RosterPacket.Item item = new RosterPacket.Item(user, name);
        if (groups != null) {
            for (String group : groups) {
                item.getGroupNames().add(group);
            }
        }
        update(item);
    }

    /** Removes the entries from the roster on the server, in one request. */
    public void removeEntries(List<RosterEntry> entries) throws XMPPException {
        RosterPacket.Item[] items = new RosterPacket.Item[entries.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = new RosterPacket.Item(entries.get(i).getUser(), null);
            items[i].setItemType(RosterPacket.ItemType.remove);
        }
        update(items);
    }

    private void update(RosterPacket.Item... items) throws XMPPException {
        if (connection == null || !connection.isAuthenticated()) {
            throw new IllegalStateException("Not logged in to server.");
        }
        RosterPacket packet = new RosterPacket();
        packet.setType(IQ.Type.SET);
        for (RosterPacket.Item item : items) {
            packet.addRosterItem(item);
        }
        connection.request(packet);
    }

    private static String key(String user) {
        return StringUtils.parseBareAddress(user).toLowerCase(Locale.US);
    }
}
