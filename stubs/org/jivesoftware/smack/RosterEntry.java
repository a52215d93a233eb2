// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.RosterPacket;

/**
 * One roster contact, backed by its roster item: besides JID and name it holds this app's unread count,
 * avatar, last message, policy, system and flagged marks, contact namespace and call counter.
 */
public class RosterEntry {

    private final RosterPacket.Item item;

    public RosterEntry(RosterPacket.Item item, Roster roster, Connection connection) {
        this.item = item;
    }

    public String getUser() {
        return item.getUser();
    }

    public String getName() {
        return item.getName();
    }

    /** The pending subscription state ("subscribe" or "unsubscribe"), or null. */
    public String getStatus() {
        return item.getItemStatus() == null ? null : item.getItemStatus().toString();
    }

    /** Changes the name held here (the server has sent it). */
    public void setName(String name) {
        item.setName(name);
    }

    public int getNotificationCount() {
        return item.getNotificationCount();
    }

    public void setNotificationCount(int count) {
        item.setNotificationCount(count);
    }

    public String getAvatarUrl() {
        return item.getAvatarUrl();
    }

    public void setAvatarUrl(String avatarUrl) {
        item.setAvatarUrl(avatarUrl);
    }

    /** The last message's stanza XML, or null. */
    public String getLastMessageXml() {
        return item.getLastMessageXml();
    }

    /** Where the last message came from. */
    public String getSource() {
        return item.getLastMessageSource();
    }

    public String getPolicy() {
        return item.getPolicy();
    }

    public void setPolicy(String policy) {
        item.setPolicy(policy);
    }

    public boolean isSystem() {
        return item.isSystem();
    }

    public boolean isFlagged() {
        return item.isFlagged();
    }

    public void setFlagged(boolean flagged) {
        item.setFlagged(flagged);
    }

    /** The contact's "namespace:localpart". */
    public String getContact() {
        return item.getContact();
    }

    public int getCallCounter() {
        return item.getCallCounter();
    }
}
