// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smackx.pubsub.util;

import org.jivesoftware.smack.util.StringUtils;

/** Helpers for writing XML. */
public class XmlUtils {

    /** Appends  name="value"  to the builder. */
    public static void appendAttribute(StringBuilder builder, String name, String value) {
        builder.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
    }
}
