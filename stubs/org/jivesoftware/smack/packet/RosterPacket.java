// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The jabber:iq:roster query with its version (roster versioning). Each item carries, besides jid, name,
 * subscription, ask and groups, this app's attributes: unread, avatar, blocked, system, contact, policy,
 * admin, calls, and the last message as escaped XML text of a last_message child.
 */
public class RosterPacket extends IQ {

    private final List<Item> items = new ArrayList<Item>();
    private String version;

    public void addRosterItem(Item item) {
        synchronized (items) {
            items.add(item);
        }
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getRosterItemCount() {
        synchronized (items) {
            return items.size();
        }
    }

    public Collection<Item> getRosterItems() {
        synchronized (items) {
            return Collections.unmodifiableList(new ArrayList<Item>(items));
        }
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder("<query xmlns=\"jabber:iq:roster\"");
        if (version != null) {
            sb.append(" ver=\"").append(StringUtils.escapeForXML(version)).append('"');
        }
        sb.append('>');
        for (Item item : getRosterItems()) {
            sb.append(item.toXML());
        }
        return sb.append("</query>").toString();
    }

    public static class Item {

        private final String user;
        private String name;
        /**
         * Starts as none, so a new item's XML always carries subscription="none"; in Smack's Item
         * it starts as null, and toXML leaves the attribute out until it is set.
         */
        private ItemType itemType = ItemType.none;
        private ItemStatus itemStatus;
        private final List<String> groupNames = new ArrayList<String>();
        private int notificationCount;
        private String avatarUrl;
        private String lastMessageXml;
        private boolean lastMessageFromServer;
        private boolean blocked;
        private boolean system;
        private boolean flagged;
        private String contact;
        private String policy;
        private String admin;
        private int callCounter;

        public Item(String user, String name) {
            this.user = user == null ? null : user.toLowerCase(java.util.Locale.US);
            this.name = name;
        }

        public Item(String user, String name, int notificationCount, String avatarUrl, boolean blocked, boolean system,
                    boolean flagged, String contact, String policy, String admin, int callCounter) {
            this(user, name);
            this.notificationCount = notificationCount;
            this.avatarUrl = avatarUrl;
            this.blocked = blocked;
            this.system = system;
            this.flagged = flagged;
            this.contact = contact;
            this.policy = policy;
            this.admin = admin;
            this.callCounter = callCounter;
        }

        public String getUser() {
            return user;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ItemType getItemType() {
            return itemType;
        }

        public void setItemType(ItemType itemType) {
            this.itemType = itemType;
        }

        public ItemStatus getItemStatus() {
            return itemStatus;
        }

        public void setItemStatus(ItemStatus itemStatus) {
            this.itemStatus = itemStatus;
        }

        /**
         * Hands out the live list, so callers can change it and a group can be listed twice;
         * Smack's Item returns an unmodifiable set and changes it through addGroupName and
         * removeGroupName.
         */
        public List<String> getGroupNames() {
            return groupNames;
        }

        public int getNotificationCount() {
            return notificationCount;
        }

        public void setNotificationCount(int notificationCount) {
            this.notificationCount = notificationCount;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public void setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
        }

        public String getLastMessageXml() {
            return lastMessageXml;
        }

        /** The last message's stanza XML; fromServer tells whether it came in a roster from the server or from the local store. */
        public void setLastMessage(String xml, boolean fromServer) {
            this.lastMessageXml = xml;
            this.lastMessageFromServer = fromServer;
        }

        /** Where the last message came from: "roster" (the server) or "cache" (the local store). */
        public String getLastMessageSource() {
            return lastMessageFromServer ? "roster" : "cache";
        }

        public boolean isBlocked() {
            return blocked;
        }

        public boolean isSystem() {
            return system;
        }

        public boolean isFlagged() {
            return flagged;
        }

        public void setFlagged(boolean flagged) {
            this.flagged = flagged;
        }

        public String getContact() {
            return contact;
        }

        public String getPolicy() {
            return policy;
        }

        public void setPolicy(String policy) {
            this.policy = policy;
        }

        public String getAdmin() {
            return admin;
        }

        public int getCallCounter() {
            return callCounter;
        }

        public String toXML() {
            StringBuilder sb = new StringBuilder("<item jid=\"").append(StringUtils.escapeForXML(user)).append('"');
            if (name != null) {
                sb.append(" name=\"").append(StringUtils.escapeForXML(name)).append('"');
            }
            if (itemType != null) {
                sb.append(" subscription=\"").append(itemType).append('"');
            }
            if (itemStatus != null) {
                sb.append(" ask=\"").append(itemStatus).append('"');
            }
            sb.append('>');
            for (String group : groupNames) {
                sb.append("<group>").append(StringUtils.escapeForXML(group)).append("</group>");
            }
            return sb.append("</item>").toString();
        }
    }

    /** Subscription state; the names are the XML values. */
    public enum ItemType {
        none, to, from, both, remove
    }

    /** A pending subscription request ("ask" attribute). */
    public enum ItemStatus {
        SUBSCRIPTION_PENDING("subscribe"), UNSUBSCRIPTION_PENDING("unsubscribe");

        private final String value;

        ItemStatus(String value) {
            this.value = value;
        }

        public static ItemStatus fromString(String s) {
            for (ItemStatus status : values()) {
                if (status.value.equalsIgnoreCase(s)) {
                    return status;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
