package com.jalletec.indoona.core.e.iq;

import android.text.TextUtils;

import com.jalletec.indoona.core.model.XmppUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Custom group-chat IQ. A request names its action and room, e.g.
 * <query xmlns="urn:xmpp:custom_muc" action="invite" room="r1@group.example.org"><item jid="u1@example.org"/></query>;
 * create carries subject and policy, the subject, policy and avatar changes carry the new value, and
 * invite and kick list the users as items. A result lists items: users added or present (with name and
 * contact), and users that could not be added (failed="true"). Create is answered by a room_jid
 * element holding the new group's jid.
 */
public class MucQuery extends IQ {

    private String action;
    private String roomJid;
    private String subject;
    private String policy;
    private String avatar;
    private final List<String> invitees = new ArrayList<>();
    private final List<String> failedInvitees = new ArrayList<>();
    private final List<XmppUser> occupants = new ArrayList<>();

    private MucQuery(String action, String roomJid, IQ.Type type) {
        this.action = action;
        this.roomJid = roomJid;
        setType(type);
    }

    /**
     * A new group with a subject and a policy ("open" or "close").
     */
    public static MucQuery create(String subject, String policy) {
        MucQuery iq = new MucQuery("create", null, IQ.Type.SET);
        iq.subject = subject;
        iq.policy = policy;
        return iq;
    }

    public static MucQuery invite(String roomJid, List<String> invitees) {
        MucQuery iq = new MucQuery("invite", roomJid, IQ.Type.SET);
        iq.invitees.addAll(invitees);
        return iq;
    }

    public static MucQuery kick(String roomJid, String occupantJid) {
        MucQuery iq = new MucQuery("kick", roomJid, IQ.Type.SET);
        iq.invitees.add(occupantJid);
        return iq;
    }

    public static MucQuery changeSubject(String roomJid, String subject) {
        MucQuery iq = new MucQuery("subject", roomJid, IQ.Type.SET);
        iq.subject = subject;
        return iq;
    }

    public static MucQuery changePolicy(String roomJid, String policy) {
        MucQuery iq = new MucQuery("policy", roomJid, IQ.Type.SET);
        iq.policy = policy;
        return iq;
    }

    public static MucQuery changeAvatar(String roomJid, String avatar) {
        MucQuery iq = new MucQuery("avatar", roomJid, IQ.Type.SET);
        iq.avatar = avatar;
        return iq;
    }

    public static MucQuery leave(String roomJid) {
        return new MucQuery("leave", roomJid, IQ.Type.SET);
    }

    public static MucQuery queryOccupants(String roomJid) {
        return new MucQuery("occupants", roomJid, IQ.Type.GET);
    }

    public String getRoomJid() {
        return roomJid;
    }

    public List<String> getInvitees() {
        return invitees;
    }

    public List<String> getFailedInvitees() {
        return failedInvitees;
    }

    public List<XmppUser> getOccupants() {
        return occupants;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<query xmlns=\"urn:xmpp:custom_muc\"");
        if (action != null) {
            sb.append(" action=\"").append(action).append("\"");
        }
        if (roomJid != null) {
            sb.append(" room=\"").append(TextUtils.htmlEncode(roomJid)).append("\"");
        }
        sb.append(">");
        if (subject != null) {
            sb.append("<subject>").append(TextUtils.htmlEncode(subject)).append("</subject>");
        }
        if (policy != null) {
            sb.append("<policy>").append(TextUtils.htmlEncode(policy)).append("</policy>");
        }
        if (avatar != null) {
            sb.append("<avatar>").append(TextUtils.htmlEncode(avatar)).append("</avatar>");
        }
        for (String jid : invitees) {
            sb.append("<item jid=\"").append(TextUtils.htmlEncode(String.valueOf(jid))).append("\"/>");
        }
        sb.append("</query>");
        return sb.toString();
    }

    public static class MucItemsProvider implements IQProvider {
        /**
         * Each item adds its jid to the invitees and a user to the occupants, or, marked
         * failed="true", its jid to the failed invitees only.
         */
        @Override
        public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
            MucQuery iq = new MucQuery(parser.getAttributeValue(null, "action"), parser.getAttributeValue(null, "room"), null);
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                    String jid = parser.getAttributeValue(null, "jid");
                    if (Boolean.parseBoolean(parser.getAttributeValue(null, "failed"))) {
                        iq.failedInvitees.add(jid);
                    } else {
                        iq.invitees.add(jid);
                        iq.occupants.add(new XmppUser(StringUtils.parseName(jid), parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "contact")));
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("query")) {
                    done = true;
                }
            }
            return iq;
        }
    }

    public static class MucRoomProvider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
            return new MucQuery(null, parser.nextText(), null);
        }
    }
}
