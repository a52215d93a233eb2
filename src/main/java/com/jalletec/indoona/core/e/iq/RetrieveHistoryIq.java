/*
 * Requests a page of archived chat history with one JID and parses the returned messages. create()
 * sets the peer, an optional maximum count and an optional before-timestamp bookmark, with -1
 * meaning absent for each. The provider reads the bookmark and cap flag from the reply. It decodes
 * each archived from or to entry's body, which holds a serialized message, into BaseStanza
 * objects. Chat-state stanzas are left out and the rest are stored newest first.
 */
package com.jalletec.indoona.core.e.iq;

import android.text.TextUtils;

import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.XmppUtils;
import com.jalletec.indoona.core.message.BaseStanza;
import com.jalletec.indoona.core.message.ChatStateMessage;
import com.jalletec.indoona.core.message.Message2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RetrieveHistoryIq extends IQ {

    private long beforeTimestamp; // history bookmark
    private boolean historyCapped; // whether the history is capped
    private String with;
    /**
     * -1 leaves out the max attribute. Any other value, including 0, is written as given.
     */
    private int maxCount;
    /**
     * Null on requests, and created by the provider only when a history element appears.
     */
    private List<BaseStanza> messages;

    public static RetrieveHistoryIq create(String remoteJid, int maxCount, long beforeTimestamp) {
        RetrieveHistoryIq iq = new RetrieveHistoryIq();
        iq.with = remoteJid;
        iq.maxCount = maxCount;
        iq.beforeTimestamp = beforeTimestamp;
        iq.messages = null;
        return iq;
    }
    public boolean isHistoryCapped() {
        return historyCapped;
    }

    public long getBeforeTimestamp() {
        return beforeTimestamp;
    }

    public List<BaseStanza> getMessages() {
        return messages;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<query xmlns=\"urn:xmpp:archive_retrieve\">");
        // Example: create("b@x", 20, -1) gives <query xmlns="urn:xmpp:archive_retrieve"><history
        // with="b@x"><bookmark max="20" /></history></query>.
        sb.append("<history with=\"" + TextUtils.htmlEncode(String.valueOf(with)) + "\">");

        // the bookmark is added only when a limit or a start timestamp is given
        if (maxCount != -1 || beforeTimestamp != -1L) {
            sb.append("<bookmark ");
            if (maxCount != -1) {
                sb.append("max=\"" + maxCount + "\" ");
            }
            // A beforeTimestamp of 0 is still written as before="0". Only -1 omits it.
            if (beforeTimestamp != -1L) {
                sb.append("before=\"" + beforeTimestamp + "\"");
            }
            sb.append("/>");
        }

        sb.append("</history>");
        sb.append("</query>");

        return sb.toString();
    }

    public static class RetrieveHistoryIqProvider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
            RetrieveHistoryIq iq = new RetrieveHistoryIq();
            boolean done = false;
            while (!done) {
                int eventType = parser.getEventType();

                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("history")) {
                        // Messages are only stored after this list exists, so entries outside a
                        // history element are parsed but not kept.
                        iq.messages = new ArrayList<>();
                    } else if (parser.getName().equals("bookmark")) {
                        // A missing before attribute leaves the field at its default 0, while a
                        // non-numeric one sets -1. So the two cases can be told apart.
                        String beforeValue = parser.getAttributeValue(null, "before");
                        if (!TextUtils.isEmpty(beforeValue)) {
                            try {
                                iq.beforeTimestamp = Long.parseLong(beforeValue);
                            } catch (NumberFormatException e) {
                                iq.beforeTimestamp = -1L;
                            }
                        }

                        String historyCapValue = parser.getAttributeValue(null, "historycap");
                        if (!TextUtils.isEmpty(historyCapValue)) {
                            iq.historyCapped = Boolean.parseBoolean(historyCapValue);
                        }
                    } else if (parser.getName().equals("from") || parser.getName().equals("to")) {
                        // An ack value above 0 marks the message as notified. Missing, zero,
                        // negative or non-numeric values leave it false.
                        String ackAttribute = parser.getAttributeValue(null, "ack");
                        boolean isNotified = false;
                        if (!TextUtils.isEmpty(ackAttribute)) {
                            try {
                                isNotified = Integer.parseInt(ackAttribute) > 0;
                            } catch (NumberFormatException ignore) {

                            }
                        }
                        // A to entry is treated as a message the local user sent, so its Message2
                        // status is set to SENT.
                        boolean isMyMessage = false;
                        if (parser.getName().equals("to")) {
                            isMyMessage = true;
                        }
                        // nextTag() moves to the next start or end tag. Only a body start tag
                        // leads to decoding, and anything else leaves the entry unread.
                        eventType = parser.nextTag();
                        if (eventType == XmlPullParser.START_TAG && parser.getName().equals("body")) {
                            parser.next();
                            Logger.d("xmpp history", "Message xml in chat history: "+parser.getText());
                            // The body text is itself message XML. If parseMessage or fromStanza
                            // yields null, the entry is skipped.
                            org.jivesoftware.smack.packet.Message packet = XmppUtils.parseMessage(new String(parser.getText()), false);
                            if (packet != null) {
                                BaseStanza stanza = BaseStanza.fromStanza(packet);
                                if (stanza != null) {
                                    stanza.setSource("history");
                                    if (stanza instanceof Message2) {
                                        ((Message2)stanza).setNotified(isNotified);
                                        if (isMyMessage) {
                                            ((Message2)stanza).setStatus(Message2.MessageStatus.SENT);
                                        }
                                    }
                                    // Chat-state stanzas are not stored. The continue skips
                                    // parser.next(), so the next pass sees the body's text event,
                                    // matches nothing, and then advances.
                                    if (stanza instanceof ChatStateMessage) {
                                        continue;
                                    }
                                    if (iq.messages != null) {
                                        // Inserting at index 0 reverses document order. Entries
                                        // m1, m2, m3 end up as [m3, m2, m1].
                                        iq.messages.add(0, stanza);
                                    }
                                }
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("query")) {
                    done = true;
                }

                if (!done) {
                    parser.next();
                }
            }

            // The IQ is returned even without a history element, in which case messages stays
            // null.
            return iq;
        }
    }
}
