package com.jalletec.indoona.core.e.extensions;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * "urn:xmpp:delay" delayed-delivery stamp that the server puts on stored messages, e.g.
 * <delay xmlns="urn:xmpp:delay" stamp="2015-03-01T10:20:30.500Z"/>.
 */
public class DelayExtension implements PacketExtension {

    private final long timestamp;

    public DelayExtension(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String getElementName() {
        return "delay";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:delay";
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\"");
        sb.append(" stamp=\"").append(newFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date(timestamp))).append("\"/>");
        return sb.toString();
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getTimestamp() {
        return timestamp;
    }

    private static SimpleDateFormat newFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static class DelayProvider implements PacketExtensionProvider {
        /**
         * Takes stamps in UTC with or without milliseconds, or with a zone offset such as +02:00.
         * A stamp that is missing or unreadable drops the extension.
         */
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
            String stamp = parser.getAttributeValue(null, "stamp");
            while (parser.next() != XmlPullParser.END_TAG || !parser.getName().equals("delay")) {
                // moves onto the closing delay tag
            }
            if (stamp == null) {
                return null;
            }
            String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"};
            for (String pattern : patterns) {
                try {
                    return new DelayExtension(newFormat(pattern).parse(stamp).getTime());
                } catch (ParseException e) {
                    // try the next form
                }
            }
            return null;
        }
    }
}
