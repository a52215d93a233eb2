// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack.packet;

/** A presence stanza. */
public class Presence extends Packet {

    private Type type;

    public Presence(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder("<presence").append(addressXML());
        if (type != Type.available) {
            sb.append(" type=\"").append(type).append('"');
        }
        return sb.append('>').append(extensionsXML()).append("</presence>").toString();
    }

    public enum Type {
        available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error
    }
}
