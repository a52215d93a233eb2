package com.jalletec.indoona.core.e.iq;

import android.text.TextUtils;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Unread-status IQ: the chat with a JID has been read. The app sends it when a chat is read here,
 * and the server pushes it when the chat was read on another device.
 */
public class UnreadStatusIq extends IQ {

    private final String jid;

    private UnreadStatusIq(String jid) {
        this.jid = jid;
    }

    public static UnreadStatusIq create(String jid) {
        UnreadStatusIq iq = new UnreadStatusIq(jid);
        iq.setType(IQ.Type.SET);
        return iq;
    }

    public String getJid() {
        return jid;
    }

    /**
     * Gives e.g. <query xmlns="urn:xmpp:unread_status"><item jid="a@example.org"/></query>.
     */
    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<query xmlns=\"urn:xmpp:unread_status\">");
        if (jid != null) {
            sb.append("<item jid=\"").append(TextUtils.htmlEncode(jid)).append("\"/>");
        }
        sb.append("</query>");
        return sb.toString();
    }

    public static class UnreadStatusProvider implements IQProvider {
        /**
         * With several items the last one wins; with none the JID is null.
         */
        @Override
        public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
            String jid = null;
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                    jid = parser.getAttributeValue(null, "jid");
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("query")) {
                    done = true;
                }
            }
            return new UnreadStatusIq(jid);
        }
    }
}
