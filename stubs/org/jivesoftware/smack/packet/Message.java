// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

/** A message stanza with a body. */
public class Message extends Packet {

    private Type type = Type.normal;
    /**
     * Holds one body only; Smack's Message also keeps subjects, a thread and bodies per language.
     */
    private String body;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type == null ? Type.normal : type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder("<message").append(addressXML());
        if (type != Type.normal) {
            sb.append(" type=\"").append(type).append('"');
        }
        sb.append('>');
        if (body != null) {
            sb.append("<body>").append(StringUtils.escapeForXML(body)).append("</body>");
        }
        return sb.append(extensionsXML()).append("</message>").toString();
    }

    public enum Type {
        normal, chat, groupchat, headline, error;

        public static Type fromString(String s) {
            try {
                return s == null ? normal : valueOf(s);
            } catch (IllegalArgumentException e) {
                return normal;
            }
        }
    }
}
