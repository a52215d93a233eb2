/*
 * Writes and reads a delivery receipt as an empty received element with id and time attributes.
 * The provider takes both attributes from the start tag and then skips to the matching end tag, so
 * the stream resumes after the element.
 */
package com.jalletec.indoona.core.e.extensions;

import android.text.TextUtils;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * "urn:xmpp:custom_receipts" delivery receipt: the id and timestamp of the message received.
 */
public class ReceiptExtension implements PacketExtension {

    private final String receiptId;
    /**
     * The value of the time attribute as sent; 0 when the parsed attribute was absent or not a
     * number.
     */
    private final long timestamp;

    public ReceiptExtension(String receiptId, long timestamp) {
        this.receiptId = receiptId;
        this.timestamp = timestamp;
    }

    @Override
    public String getElementName() {
        return "received";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:custom_receipts";
    }

    /**
     * Gives e.g. <received xmlns="urn:xmpp:custom_receipts" id="m1" time="1500"/>.
     */
    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\"");
        // String.valueOf turns a null id into the text "null", so htmlEncode is never called with
        // null.
        sb.append(" id=\"").append(TextUtils.htmlEncode(String.valueOf(receiptId))).append("\"");
        sb.append(" time=\"").append(timestamp).append("\"/>");
        return sb.toString();
    }

    public String getReceiptId() {
        return receiptId;
    }

    public static class ReceiptProvider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Attributes must be read here, while the parser is on the start tag, before the skip
            // loop moves it.
            String receiptId = parser.getAttributeValue(null, "id");
            long timestamp = 0;
            try {
                // Long.parseLong also throws NumberFormatException for null, so an absent
                // attribute follows the same path as a value like "12a".
                timestamp = Long.parseLong(parser.getAttributeValue(null, "time"));
            } catch (NumberFormatException e) {
                // a missing or malformed time leaves 0
            }
            // Stops only at an end tag named received, skipping any children. For the self-closing
            // form, the first next() already returns that END_TAG.
            while (parser.next() != XmlPullParser.END_TAG || !parser.getName().equals("received")) {
                // moves onto the closing received tag
            }
            // A receipt without an id acknowledges nothing.
            return (receiptId != null) ? new ReceiptExtension(receiptId, timestamp) : null;
        }
    }
}
