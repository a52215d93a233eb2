// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack.packet;

/** An info/query stanza; subclasses give the child element. */
public abstract class IQ extends Packet {

    private Type type = Type.GET;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type == null ? Type.GET : type;
    }

    /** The child element's XML, or null for none. */
    public abstract String getChildElementXML();

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder("<iq").append(addressXML());
        sb.append(" type=\"").append(type).append("\">");
        String child = getChildElementXML();
        if (child != null) {
            sb.append(child);
        }
        return sb.append(extensionsXML()).append("</iq>").toString();
    }

    public enum Type {
        GET, SET, RESULT, ERROR;

        public static Type fromString(String s) {
            return s == null ? null : valueOf(s.toUpperCase(java.util.Locale.US));
        }

        @Override
        public String toString() {
            return name().toLowerCase(java.util.Locale.US);
        }
    }
}
