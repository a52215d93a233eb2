/*
 * Carries a group event. MucNotifyProvider reads the type attribute, reads the target and
 * requester elements into Member records, and reads the text of subject, avatar, policy and admin
 * into fields. toXML writes the same shape back in a fixed order. The fields have no setters, and
 * the provider, which sits inside the outer class, is the only code that fills them. Getters
 * return raw strings, or XmppUser objects that Member.toUser builds from a member's jid, name and
 * contact.
 */
package com.jalletec.indoona.core.e.extensions;

import android.text.TextUtils;

import com.jalletec.indoona.core.model.XmppUser;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * "urn:xmpp:custom_muc_notify" group event: a member joined, left or was kicked, or the subject,
 * avatar or policy changed. For example:
 * <x xmlns="urn:xmpp:custom_muc_notify" type="join">
 * <target jid="u1@example.org" name="Anna" contact="e164:39"/><requester jid="u2@example.org" name="Bruno" contact="e164:39"/></x>.
 * Target and requester are users: the member the event is about (for subject, avatar and policy, who
 * made the change) and who made it. Subject, avatar, policy and admin are child elements with text.
 */
public class MucNotifyExtension implements PacketExtension {

    /**
     * Each field stays null when its attribute or element was missing, and toXML then leaves it
     * out.
     */
    private String eventType;
    private Member target;
    private Member requester;
    private String subject;
    private String avatarHash;
    private String policy;
    private String adminJid;

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:custom_muc_notify";
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\"");
        appendAttribute(sb, "type", eventType);
        sb.append(">");
        appendMember(sb, "target", target);
        appendMember(sb, "requester", requester);
        appendElement(sb, "subject", subject);
        appendElement(sb, "avatar", avatarHash);
        appendElement(sb, "policy", policy);
        appendElement(sb, "admin", adminJid);
        sb.append("</").append(getElementName()).append(">");
        return sb.toString();
    }

    /**
     * The value is escaped with htmlEncode, so a name such as A&B is written as A&amp;B. A null
     * value writes nothing, not even the attribute name.
     */
    private static void appendAttribute(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append(" ").append(name).append("=\"").append(TextUtils.htmlEncode(value)).append("\"");
        }
    }

    private static void appendElement(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append("<").append(name).append(">").append(TextUtils.htmlEncode(value)).append("</").append(name).append(">");
        }
    }

    /**
     * A member is written as an empty element that carries only its attributes that are not null.
     */
    private static void appendMember(StringBuilder sb, String name, Member member) {
        if (member != null) {
            sb.append("<").append(name);
            appendAttribute(sb, "jid", member.jid);
            appendAttribute(sb, "name", member.name);
            appendAttribute(sb, "contact", member.contact);
            sb.append("/>");
        }
    }

    public String getEventType() {
        return eventType;
    }

    /**
     * The target's bare jid: the member the event is about.
     */
    public String getRoomId() {
        return (target != null) ? target.jid : null;
    }

    /**
     * The user the event is about; its id is the user part of the target's jid.
     */
    public XmppUser getTargetUser() {
        return (target != null) ? target.toUser() : null;
    }

    /**
     * The requester's bare jid: who made the change, the sender of the event.
     */
    public String getTargetNick() {
        return (requester != null) ? requester.jid : null;
    }

    /**
     * The user who asked for the change.
     */
    public XmppUser getRequesterUser() {
        return (requester != null) ? requester.toUser() : null;
    }

    public String getSubject() {
        return subject;
    }

    public String getAvatarHash() {
        return avatarHash;
    }

    public String getPolicy() {
        return policy;
    }

    public String getAdminJid() {
        return adminJid;
    }

    private static class Member {
        private String jid;
        private String name;
        private String contact;

        private XmppUser toUser() {
            return new XmppUser(StringUtils.parseName(jid), name, contact);
        }
    }

    public static class MucNotifyProvider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
            MucNotifyExtension extension = new MucNotifyExtension();
            extension.eventType = parser.getAttributeValue(null, "type");
            boolean done = false;

            // Reads until the closing x tag. Target and requester are read from their attributes
            // alone; their end tags are passed over like any other tag not handled here.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("target") || name.equals("requester")) {
                        Member member = new Member();
                        member.jid = parser.getAttributeValue(null, "jid");
                        member.name = parser.getAttributeValue(null, "name");
                        member.contact = parser.getAttributeValue(null, "contact");
                        // A second target or requester element replaces the first.
                        if (name.equals("target")) {
                            extension.target = member;
                        } else {
                            extension.requester = member;
                        }
                    } else if (name.equals("subject")) {
                        // nextText leaves the parser on the closing tag and gives an empty string
                        // for an element with no text. So <subject/> sets subject to "" rather
                        // than null, and toXML then writes an empty subject element.
                        extension.subject = parser.nextText();
                    } else if (name.equals("avatar")) {
                        extension.avatarHash = parser.nextText();
                    } else if (name.equals("policy")) {
                        extension.policy = parser.nextText();
                    } else if (name.equals("admin")) {
                        extension.adminJid = parser.nextText();
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("x")) {
                    done = true;
                }
            }

            return extension;
        }
    }
}
