/*
 * Wraps a Smack Message packet and gives each wrapped stanza a timestamp, a source label and a
 * packet id, which decide ordering and equality. fromStanza picks the concrete subclass by trying
 * each subclass factory in a fixed order, so a packet that carries several recognised extensions
 * becomes whichever type is tried first. The constructor reads the time from the packet's custom
 * time or delay extension. setTimestamp writes the value back into the packet as a custom time
 * extension, so the packet and the wrapper keep the same time. Instances sort by timestamp and are
 * equal when they share a non-empty packet id.
 */
package com.jalletec.indoona.core.message;

import android.text.TextUtils;

import com.jalletec.indoona.core.e.extensions.CustomTime;
import com.jalletec.indoona.core.e.extensions.DelayExtension;
import com.jalletec.indoona.core.util.XmppUtils;

public abstract class BaseStanza implements Comparable {

    /**
     * Stays "unspecified" until setSource is called.
     */
    private String source = "unspecified";
    /**
     * Ordering key; set in the constructor and afterwards only through setTimestamp, which also
     * rewrites the packet.
     */
    private long timestamp = 0;

    /**
     * May be null: getPacketId, toString, getTimestampFromStanza and setTimestamp all handle a
     * null packet.
     */
    private final org.jivesoftware.smack.packet.Message stanza;

    protected BaseStanza(org.jivesoftware.smack.packet.Message stanza) {
        this.stanza = stanza;
        timestamp = getTimestampFromStanza(stanza);
        // No time information in the stanza: fall back to the current time
        if (timestamp == 0) {
            timestamp = XmppUtils.adjustTime(System.currentTimeMillis());
        }
    }

    // Tries each known stanza type in turn and returns the first match
    public static BaseStanza fromStanza(org.jivesoftware.smack.packet.Message stanza) {

        BaseStanza response;

        // For these subclasses, the static getTimestampFromStanza builds an instance or returns
        // null. The two conference types share the x element and the urn:xmpp:conf_call_event
        // namespace and differ only by the extension's Java class, so the order here decides which
        // type checks first.
        response = MucNotifyEvent.getTimestampFromStanza(stanza);
        if (response != null) return response;

        response = UserEventMessage.fromStanza(stanza);
        if (response != null) return response;

        response = ConferenceLifecycleEvent.getTimestampFromStanza(stanza);
        if (response != null) return response;

        response = ConferenceCallEvent.getTimestampFromStanza(stanza);
        if (response != null) return response;

        response = ChatStateMessage.fromStanza(stanza);
        if (response != null) return response;

        response = ReceiptEvent.getTimestampFromStanza(stanza);
        if (response != null) return response;

        response = PaymentMessage.fromStanza(stanza);
        if (response != null) return response;

        // Message2 is tried after every event type; if it also returns null, the packet is not
        // recognised and the caller gets null.
        response = Message2.fromStanza(stanza);
        if (response != null) return response;

        return null;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return this.source;
    }

    public org.jivesoftware.smack.packet.Message getStanza() {
        return stanza;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Removes any existing custom time extension before adding one, so the packet never holds two
     * and a later read of the same packet returns this value. With a null packet only the field
     * changes.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;

        if (getStanza() != null) {
            org.jivesoftware.smack.packet.PacketExtension customTime = getStanza().getExtension("time", "urn:xmpp:custom_time");

            if (customTime != null) {
                getStanza().removeExtension(customTime);
            }

            getStanza().addExtension(new CustomTime(timestamp));
        }
    }

    // Prefers the custom time extension, then the delay stamp; 0 when neither is present
    private long getTimestampFromStanza(org.jivesoftware.smack.packet.Message stanza) {

        long timestamp = 0;

        if (stanza != null) {
            org.jivesoftware.smack.packet.PacketExtension customTime = stanza.getExtension("time", "urn:xmpp:custom_time");
            // The custom time wins even when a delay stamp is also present; an extension under
            // that name with another Java class falls through to the delay check.
            if (customTime != null && customTime instanceof CustomTime) {
                timestamp = ((CustomTime) customTime).getTimestamp();
                return timestamp;
            }

            org.jivesoftware.smack.packet.PacketExtension delay = stanza.getExtension("delay", "urn:xmpp:delay");
            if ((delay) != null && delay instanceof DelayExtension) {
                timestamp = ((DelayExtension) delay).getTimestamp();
                return timestamp;
            }
        }

        return timestamp;
    }

    public String getPacketId() {
        // Returns an empty string rather than null for a missing packet, so equals and hashCode
        // can test it with TextUtils.isEmpty.
        return (stanza != null) ? stanza.getPacketID() : "";
    }

    @Override
    public String toString() {

        // Only Message2 instances add their outgoing status to the text.
        String out = (this instanceof Message2) ? "outgoing_status=" + ((Message2) this).getStatus().toString() + ", " : "";

        return String.format("%s: source=%s, %s id=%s, time=%d, body='%s', extensions=%s",
                BaseStanza.class.getCanonicalName(),
                getSource(),
                out,
                getPacketId(),
                getTimestamp(),
                (stanza != null) ? stanza.getBody() : "null",
                (stanza != null) ? stanza.getExtensions().toString() : "null");
    }

    @Override
    public int compareTo(Object baseStanza) {
        // Throws ClassCastException for an argument that is not a BaseStanza.
        return compareByTimestamp((BaseStanza) baseStanza);
    }

    public int compareByTimestamp(BaseStanza baseStanza) {
        if (baseStanza == null) return 1;
        // The sign of the difference gives -1, 0 or 1: with timestamps 2000 and 1500 this is
        // signum(500) = 1, so the later stanza sorts after. A null argument sorts before this one.
        return (int) Math.signum(getTimestamp() - baseStanza.getTimestamp());
    }

    @Override
    public boolean equals(Object o) {
        // An empty packet id on the argument makes the result false, so stanzas without an id
        // never match.
        if (o == null || !(o instanceof BaseStanza)) return false;
        BaseStanza bs = (BaseStanza) o;
        return !TextUtils.isEmpty(bs.getPacketId()) && bs.getPacketId().equals(getPacketId());
    }

    @Override
    public int hashCode() {
        // Matches equals: equal stanzas share a non-empty id and therefore a hash, and all stanzas
        // without an id hash to 0.
        return (!TextUtils.isEmpty(getPacketId())) ? getPacketId().hashCode() : 0;
    }
}
