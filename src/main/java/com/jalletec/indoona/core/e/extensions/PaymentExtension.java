/*
 * Builds and reads the custom payment extension: a type attribute plus up to eight string fields
 * held in one map keyed by element name. The provider collects fields from the stream into a new
 * map and passes it to the private constructor, which is called only by the provider in this
 * class. toXML writes the fields in the fixed FIELDS order, so the output does not depend on the
 * map's ordering. Each getter reads the map by the same key the parser stored it under.
 */
package com.jalletec.indoona.core.e.extensions;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * "urn:xmpp:custom_payment" extension carrying a money transfer between two users, e.g.
 * <x xmlns="urn:xmpp:custom_payment" type="payment"><recipient>a@example.org</recipient>
 * <amount>1000</amount><currency>EUR</currency><result>ok</result></x>. The type is "payment" or
 * "error"; each field is a child element, left out when it has no value.
 */
public class PaymentExtension implements PacketExtension {

    /**
     * Serves two roles: the element order toXML writes and the list of child names the provider
     * accepts. A name added here is parsed and written, but it can only be read once a getter uses
     * that key.
     */
    private static final List<String> FIELDS = Arrays.asList("recipient", "recipient_name", "payer", "payer_name",
            "amount", "currency", "description", "result");

    private final String type;
    /**
     * Keys are entries of FIELDS; an absent key means the field was missing, and its getter
     * returns null.
     */
    private final Map<String, String> values;

    /**
     * Keeps the map it is given rather than a copy.
     */
    private PaymentExtension(String type, Map<String, String> values) {
        this.type = type;
        this.values = values;
    }

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:custom_payment";
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\"");
        // A null type, for example from a parsed element without the attribute, leaves the
        // attribute out.
        if (type != null) {
            sb.append(" type=\"").append(TextUtils.htmlEncode(type)).append("\"");
        }
        sb.append(">");
        // Walking FIELDS instead of the map keeps a stable order: recipient first and result last,
        // whatever order the HashMap uses.
        for (String field : FIELDS) {
            String value = values.get(field);
            if (value != null) {
                // Field names come from FIELDS and are written as they are; only the values are
                // escaped.
                sb.append("<").append(field).append(">").append(TextUtils.htmlEncode(value)).append("</").append(field).append(">");
            }
        }
        sb.append("</").append(getElementName()).append(">");
        return sb.toString();
    }

    public String getType() {
        return type;
    }

    public String getRecipient() {
        return values.get("recipient");
    }

    public String getRecipientName() {
        return values.get("recipient_name");
    }

    public String getPayer() {
        return values.get("payer");
    }

    public String getPayerName() {
        return values.get("payer_name");
    }

    public String getAmount() {
        return values.get("amount");
    }

    public String getCurrency() {
        return values.get("currency");
    }

    public String getDescription() {
        return values.get("description");
    }

    public String getResult() {
        return values.get("result");
    }

    public static class PaymentProvider implements PacketExtensionProvider {
        /**
         * Unknown child elements are skipped.
         */
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Read before the loop, while the parser still sits on the <x> start tag, which this
            // method requires as its starting position.
            String type = parser.getAttributeValue(null, "type");
            Map<String, String> values = new HashMap<String, String>();
            boolean done = false;

            while (!done) {
                int eventType = parser.next();
                // nextText leaves the parser on the field's own end tag, so that tag never reaches
                // the check for </x>. A repeated field keeps its last value.
                if (eventType == XmlPullParser.START_TAG && FIELDS.contains(parser.getName())) {
                    values.put(parser.getName(), parser.nextText());
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("x")) {
                    done = true;
                }
            }

            // Returns an extension even with no type and no fields, so callers must handle null
            // getters.
            return new PaymentExtension(type, values);
        }
    }
}
