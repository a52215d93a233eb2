/*
 * Builds and parses archive-delete IQs that remove stored chat history for one or more contacts.
 * The three factories cover one message, messages up to a given message and time, or a contact's
 * whole history. They share one private constructor that makes a SET IQ from the local bare JID.
 * getChildElementXML() writes one delete element per JID. The provider maps delete_msg and
 * delete_history elements back to a mode, message id, sender and JID list.
 */
package com.jalletec.indoona.core.e.iq;

import android.text.TextUtils;

import com.jalletec.indoona.core.util.XmppUtils;
import com.jalletec.indoona.core.e.extensions.CustomTime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ArchiveDeleteIq extends IQ {
    /**
     * One entry per contact, and getChildElementXML() writes one delete element for each, all with
     * the same message id and timestamp.
     */
    private ArrayList<String> jids = new ArrayList<>();
    /**
     * Filled from XmppUtils.getBareJid(true) when the instance is created. The provider later
     * overwrites it with each parsed from attribute.
     */
    private String from = XmppUtils.getBareJid(true);

    private String messageId;
    private long beforeTimestamp;
    private ArchiveDeleteIq.DeleteMode mode;

    private ArchiveDeleteIq() {
        setType(IQ.Type.SET);
        setFrom(from);
    }

    /**
     * Returns null unless contact and messageId are non-empty and timestamp is non-zero.
     */
    public static ArchiveDeleteIq createSingleMessageDelete(String contact, String messageId, long timestamp) {
        ArchiveDeleteIq iq = null;
        if (!TextUtils.isEmpty(contact) && !TextUtils.isEmpty(messageId) && timestamp != 0L) {
            iq = new ArchiveDeleteIq();
            ArrayList<String> list = new ArrayList<>();
            list.add(contact);
            iq.jids = list;
            iq.messageId = messageId;
            iq.beforeTimestamp = timestamp;
            iq.mode = ArchiveDeleteIq.DeleteMode.SINGLE_MESSAGE;
        }

        return iq;
    }

    /**
     * Takes the same inputs and checks as createSingleMessageDelete. Only the mode differs, which
     * makes getChildElementXML() write delete_history instead of delete_msg.
     */
    public static ArchiveDeleteIq createOlderThanDelete(String contact, String messageId, long timestamp) {
        ArchiveDeleteIq iq = null;
        if (!TextUtils.isEmpty(contact) && !TextUtils.isEmpty(messageId) && timestamp != 0L) {
            iq = new ArchiveDeleteIq();
            ArrayList<String> list = new ArrayList<>();
            list.add(contact);
            iq.jids = list;
            iq.messageId = messageId;
            iq.beforeTimestamp = timestamp;
            iq.mode = ArchiveDeleteIq.DeleteMode.MESSAGES_OLDER_THAN;
        }

        return iq;
    }

    /**
     * Returns null for an empty list, and throws on a null one. The list is stored, not copied, so
     * later changes by the caller show up in getChildElementXML().
     */
    public static ArchiveDeleteIq createAllDelete(ArrayList<String> contacts) {
        ArchiveDeleteIq iq = null;
        if (!contacts.isEmpty()) {
            iq = new ArchiveDeleteIq();
            iq.jids = contacts;
            iq.mode = ArchiveDeleteIq.DeleteMode.ALL_MESSAGES;
        }

        return iq;
    }

    public List<String> getJids() {
        return this.jids;
    }

    /**
     * Returns the field, which the provider may have replaced, not the from value set through
     * setFrom() in the constructor.
     */
    @Override
    public String getFrom() {
        return this.from;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public ArchiveDeleteIq.DeleteMode getMode() {
        return this.mode;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("<query");
        org.jivesoftware.smackx.pubsub.util.XmlUtils.appendAttribute(buffer, "xmlns", "urn:xmpp:archive_delete");
        buffer.append(">");
        String elementName;
        // SINGLE_MESSAGE writes delete_msg, and both other modes write delete_history. The two
        // history modes differ only by whether msgid and the time child are present, which is what
        // the provider uses to tell them apart.
        if (ArchiveDeleteIq.DeleteMode.SINGLE_MESSAGE.equals(this.mode)) {
            elementName = "delete_msg";
        } else {
            elementName = "delete_history";
        }

        // Example: createSingleMessageDelete("b@x", "m1", 1500) writes one delete_msg element with
        // from, to "b@x" and msgid "m1", holding a CustomTime child with 1500. createAllDelete
        // writes neither msgid nor time, because messageId is null and beforeTimestamp is 0.
        for (int i = 0; i < this.jids.size(); ++i) {
            buffer.append("<" + elementName);
            org.jivesoftware.smackx.pubsub.util.XmlUtils.appendAttribute(buffer, "from", this.from);
            org.jivesoftware.smackx.pubsub.util.XmlUtils.appendAttribute(buffer, "to", this.jids.get(i));
            if (!TextUtils.isEmpty(this.messageId)) {
                org.jivesoftware.smackx.pubsub.util.XmlUtils.appendAttribute(buffer, "msgid", this.messageId);
            }

            buffer.append(">");
            if (this.beforeTimestamp != 0L) {
                buffer.append((new CustomTime(this.beforeTimestamp)).toXML());
            }

            buffer.append("</" + elementName + ">");
        }

        buffer.append("</query>");
        return buffer.toString();
    }

    public static class ArchiveDeleteIqProvider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Built through the private constructor, so the result is typed SET and starts with
            // the local bare JID as from. That value is kept when no delete element is found.
            ArchiveDeleteIq iq = new ArchiveDeleteIq();
            boolean done = false;

            while (!done) {
                int eventType = parser.getEventType();
                String valueAttribute;
                if (eventType == XmlPullParser.START_TAG) {
                    // Each delete element adds its to attribute to jids, and the last one's from
                    // and msgid win. The time child is not read, so beforeTimestamp stays 0 in
                    // parsed results.
                    if (parser.getName().equals("delete_msg")) {
                        iq.mode = ArchiveDeleteIq.DeleteMode.SINGLE_MESSAGE;
                        iq.messageId = parser.getAttributeValue(null, "msgid");
                        iq.from = parser.getAttributeValue(null, "from");
                        iq.jids.add(parser.getAttributeValue(null, "to"));
                    } else if (parser.getName().equals("delete_history")) {
                        // An empty or missing msgid on delete_history means the whole history, and
                        // a present one means older-than. This matches what getChildElementXML()
                        // writes for createAllDelete and createOlderThanDelete.
                        valueAttribute = parser.getAttributeValue(null, "msgid");
                        if (TextUtils.isEmpty(valueAttribute)) {
                            iq.mode = ArchiveDeleteIq.DeleteMode.ALL_MESSAGES;
                        } else {
                            iq.mode = ArchiveDeleteIq.DeleteMode.MESSAGES_OLDER_THAN;
                            iq.messageId = valueAttribute;
                        }

                        iq.from = parser.getAttributeValue(null, "from");
                        iq.jids.add(parser.getAttributeValue(null, "to"));
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("query")) {
                    done = true;
                }

                if (!done) {
                    parser.next();
                }
            }

            return iq;
        }
    }

    public static enum DeleteMode {
        SINGLE_MESSAGE,
        MESSAGES_OLDER_THAN,
        ALL_MESSAGES;
    }
}
