package com.jalletec.indoona.core.roster;

import android.text.TextUtils;

import com.jalletec.indoona.core.message.BaseStanza;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.util.CollectionUtils;
import com.jalletec.indoona.core.util.XmppUtils;

import java.util.Comparator;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.RosterEntry;

/**
 * This container holds all structured data relative to a User Interface roster item.<br/>
 * It holds an association to the roster entry and the last message if present.
 */
public class RosterContact {
    private final RosterEntry rosterEntry;
    private boolean external;
    protected BaseStanza content;
    private boolean unread = false;

    /**
     * Returns null instead of a contact when no entry is given, so callers must null-check; the
     * private constructor relies on a non-null entry.
     */
    public static RosterContact create(RosterEntry rosterEntry, boolean external, boolean parseContent){
        return rosterEntry != null ? new RosterContact(rosterEntry, external, parseContent) : null;
    }

    /**
     * Private constructor. To get a RosterContact the correct way is to use the static create method.
     * @param rosterEntry - entry reference
     * @param external - is external flag
     * @param parseContent - flag passed to the parsing of the last message, if present.
     */
    private RosterContact(RosterEntry rosterEntry, boolean external, boolean parseContent) {
        this.rosterEntry = rosterEntry;
        this.external = external;
        // A contact starts as unread only when getCallCounter() on the entry is above zero; setUnread can
        // change this later.
        this.unread = rosterEntry.getCallCounter() > 0;
        String jsonContent = rosterEntry.getLastMessageXml();
        // A null or empty stored last message leaves content null, and no parsing is attempted.
        if(!TextUtils.isEmpty(jsonContent)){
            Message content = XmppUtils.parseRosterLastMessage(jsonContent, parseContent);
            if(content != null){
                this.content = BaseStanza.fromStanza(content);
                // Only Message2 content gets a source, which is taken from getSource() on the entry.
                if(this.content != null && this.content instanceof Message2){
                    ((Message2)this.content).setSource(rosterEntry.getSource());
                }
            } else {
                this.content = null;
            }
        }else {
            content = null;
        }
    }

    /**
     * Subclass constructor with no roster entry. getNamespace, getLocalPart and the group filters
     * dereference the entry, so they must not be used on such an instance.
     */
    protected RosterContact(){
        this.rosterEntry = null;
        this.external = false;
        this.unread = false;
    }

    public RosterEntry getRosterEntry() {
        return rosterEntry;
    }

    public BaseStanza getContent() {
        return content;
    }

    public void setContent(BaseStanza content) {
        this.content = content;
    }

    public boolean isExternal() {
        return external ;
    }

    public boolean hasUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public String getNamespace() {
        return XmppUtils.getHostPart(getRosterEntry().getContact());
    }

    public String getLocalPart() {
        return XmppUtils.getPortPart(getRosterEntry().getContact());
    }

    /**
     * Return if a contact is external or not
     * @return boolean if external
     */
    public boolean isExternalNamespace(){
        // This checks the host part of getContact() against "ext". It is separate from the external flag
        // passed at creation.
        return "ext".equals(getNamespace());
    }

    public static class NonGroupContactFilter implements CollectionUtils.Predicate<RosterContact> {
        @Override
        public boolean test(RosterContact contact) {
            // For non-null contacts the two filters are exact complements, split on whether StringUtils.parseName()
            // of getUser() is X-prefixed. A null contact passes neither filter.
            return contact != null && !XmppUtils.isXPrefixed(StringUtils.parseName(contact.getRosterEntry().getUser()));
        }
    }

    public static class GroupContactFilter implements CollectionUtils.Predicate<RosterContact> {
        @Override
        public boolean test(RosterContact contact) {
            return contact != null && XmppUtils.isXPrefixed(StringUtils.parseName(contact.getRosterEntry().getUser()));
        }
    }

    public static class ContactTimeComparator implements Comparator{
        boolean ascending = false;
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareTime((RosterContact)lhs, (RosterContact)rhs);
        }

        public ContactTimeComparator(boolean ascending) {
            this.ascending = ascending;
        }

        public int compareTime(RosterContact lhs, RosterContact rhs) {
            // A missing contact or content counts as timestamp 0. Example: lhs 5000 and rhs 3000
            // give r = 2000 and signum 1, so a descending comparator returns -1 and newer contacts
            // sort first. Signum avoids casting the long difference to int, which could overflow.
            long r = (lhs != null && lhs.getContent() != null ? lhs.getContent().getTimestamp() : 0) - (rhs != null && rhs.getContent() != null ? rhs.getContent().getTimestamp() : 0);
            float sign = Math.signum(r);
            int res = (int)sign;
            return (ascending ? 1 : -1) * res;
        }
    }
}
