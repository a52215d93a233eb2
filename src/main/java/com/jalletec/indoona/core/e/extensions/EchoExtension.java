package com.jalletec.indoona.core.e.extensions;

import android.text.TextUtils;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * "urn:xmpp:echo" marks a copy of a message that another device of the same account sent; target
 * is the address the original went to.
 */
public class EchoExtension implements PacketExtension {

    private final String target;

    public EchoExtension(String target) {
        this.target = target;
    }

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:echo";
    }

    /**
     * Gives e.g. <x xmlns="urn:xmpp:echo" to="peer@example.org"/>; a null target leaves out the
     * attribute.
     */
    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\"");
        if (target != null) {
            sb.append(" to=\"").append(TextUtils.htmlEncode(target)).append("\"");
        }
        sb.append("/>");
        return sb.toString();
    }

    public String getTarget() {
        return target;
    }

    public static class EchoProvider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
            String target = parser.getAttributeValue(null, "to");
            while (parser.next() != XmlPullParser.END_TAG || !parser.getName().equals("x")) {
                // moves onto the closing x tag
            }
            return new EchoExtension(target);
        }
    }
}
