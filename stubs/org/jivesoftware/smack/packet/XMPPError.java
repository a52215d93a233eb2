// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/** A stanza error: numeric code, type, condition and text. */
public class XMPPError {

    private final int code;
    private final Type type;
    private final String condition;
    private final String message;
    private final List<PacketExtension> applicationExtensions;

    public XMPPError(int code, Type type, String condition, String message, List<PacketExtension> extensions) {
        this.code = code;
        this.type = type;
        this.condition = condition;
        this.message = message;
        this.applicationExtensions = extensions == null ? new ArrayList<PacketExtension>() : extensions;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Type getType() {
        return type;
    }

    public String getCondition() {
        return condition;
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder("<error code=\"").append(code).append('"');
        if (type != null) {
            sb.append(" type=\"").append(type.name().toLowerCase(java.util.Locale.US)).append('"');
        }
        sb.append('>');
        if (condition != null) {
            sb.append('<').append(condition).append(" xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>");
        }
        if (message != null) {
            sb.append("<text xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\">").append(StringUtils.escapeForXML(message)).append("</text>");
        }
        for (PacketExtension ext : applicationExtensions) {
            sb.append(ext.toXML());
        }
        return sb.append("</error>").toString();
    }

    @Override
    public String toString() {
        // A null condition prints as "null" here, whereas Smack leaves it out.
        return condition + "(" + code + ")" + (message != null ? " " + message : "");
    }

    public enum Type {
        WAIT, CANCEL, MODIFY, AUTH, CONTINUE
    }
}
