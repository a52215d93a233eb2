package com.jalletec.indoona.core.e.extensions;

import android.text.TextUtils;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * "urn:xmpp:conf_call_event" extensions: a group conference call beginning or ending
 * (ConferenceStateExtension) and a member joining or leaving it (ConferenceMembershipExtension).
 * Both are written as e.g. <x xmlns="urn:xmpp:conf_call_event" action="join" jid="user@example.org"/>,
 * where jid is the user who did the action.
 */
public abstract class ConferenceExtensions implements PacketExtension {

    private final String action;
    private final String conferenceId;

    protected ConferenceExtensions(String action, String conferenceId) {
        this.action = action;
        this.conferenceId = conferenceId;
    }

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:conf_call_event";
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\"");
        sb.append(" action=\"").append(TextUtils.htmlEncode(String.valueOf(action))).append("\"");
        if (conferenceId != null) {
            sb.append(" jid=\"").append(TextUtils.htmlEncode(conferenceId)).append("\"");
        }
        sb.append("/>");
        return sb.toString();
    }

    public String getAction() {
        return action;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    /**
     * Action "begin" or "end".
     */
    public static class ConferenceStateExtension extends ConferenceExtensions {
        public ConferenceStateExtension(String action, String conferenceId) {
            super(action, conferenceId);
        }
    }

    /**
     * Action "join" or "leave".
     */
    public static class ConferenceMembershipExtension extends ConferenceExtensions {
        public ConferenceMembershipExtension(String action, String conferenceId) {
            super(action, conferenceId);
        }
    }

    public static class ConferenceCallProvider implements PacketExtensionProvider {
        /**
         * "begin" and "end" give a state extension, "join" and "leave" a membership one; any other
         * action drops the extension.
         */
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
            String action = parser.getAttributeValue(null, "action");
            String conferenceId = parser.getAttributeValue(null, "jid");
            while (parser.next() != XmlPullParser.END_TAG || !parser.getName().equals("x")) {
                // moves onto the closing x tag
            }
            if ("begin".equals(action) || "end".equals(action)) {
                return new ConferenceStateExtension(action, conferenceId);
            } else if ("join".equals(action) || "leave".equals(action)) {
                return new ConferenceMembershipExtension(action, conferenceId);
            }
            return null;
        }
    }
}
