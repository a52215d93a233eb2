/*
 * Holds one long timestamp and writes it as the text of a time element. The nested provider reads
 * that text back and builds an instance through the String constructor. ArchiveDeleteIq embeds
 * this element in its delete requests.
 */
package com.jalletec.indoona.core.e.extensions;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * "urn:xmpp:custom_time" custom XMPP extension carrying a timestamp.
 */
public class CustomTime implements PacketExtension {
    private long timestamp;

    /**
     * Text that is not a valid long only prints a stack trace and leaves timestamp at 0. For
     * example, "12a" gives an instance whose toXML() writes 0.
     */
    public CustomTime(String timestamp) {
        try {
            this.timestamp = Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
    public CustomTime(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String getElementName() {
        return "time";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:custom_time";
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        // For a timestamp of 1500 the result is <time xmlns="urn:xmpp:custom_time">1500</time>.
        sb.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
        sb.append(timestamp);
        sb.append("</").append(getElementName()).append(">");
        return sb.toString();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public static class CustomTimeProvider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
            boolean done = false;
            String timestamp = null;
            while (!done) {
                // On the time start tag the parser steps onto the text and reads it. The continue
                // then makes the next pass see that text event, which falls through to
                // parser.next() and reaches the end tag. An empty <time/> moves straight to
                // END_TAG, where getText() returns null.
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("time")) {
                        parser.next();
                        timestamp = parser.getText();
                        continue;
                    }
                }
                if (parser.getEventType() == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("time")) {
                        done = true;
                    }
                }
                if (!done) {
                    parser.next();
                }
            }
            // With no text read, for example from an empty time element, the provider returns null
            // instead of an instance.
            return (timestamp != null ? new CustomTime(timestamp) : null);
        }
    }
}
