/*
 * Looks up users by their xids. create() builds a request that lists each xid in a query element
 * in the urn:xmpp:lookup_request namespace. The nested provider turns the user elements of the
 * reply into XmppUser objects. A request instance holds only xids and a parsed reply holds only
 * users, so each instance is used for one direction.
 */
package com.jalletec.indoona.core.e.iq;

import android.text.TextUtils;

import com.jalletec.indoona.core.model.XmppUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LookupRequestIq extends IQ {

    /**
     * Non-null only on instances from create(), and null on parsed replies.
     */
    private final List<String> xids;
    /**
     * Null on instances from create(), and filled only by the provider.
     */
    private final List<XmppUser> users;

    /**
     * Returns null for a null or empty list, so callers must check before sending. The list is
     * stored as given.
     */
    public static LookupRequestIq create(List<String> xids) {
        if (xids != null && xids.size() > 0) {
            return new LookupRequestIq(xids, null);
        } else {
            return null;
        }
    }

    private LookupRequestIq(List<String> xids, List<XmppUser> users){
        this.xids = xids;
        this.users = users;
    }

    public List<XmppUser> getUsers() {
        return users;
    }

    /**
     * Returns the child element XML.
     *
     * @return the child element XML.
     */
    @Override
    public String getChildElementXML() {
        // Iterates xids, which is null on parsed replies, so this is meant for instances from
        // create().
        StringBuilder sb = new StringBuilder();

        // Example: xids ["a", "b"] gives <query
        // xmlns="urn:xmpp:lookup_request"><xid>a</xid><xid>b</xid></query>.
        sb.append("<").append(LookupRequestIqProvider.ELEMENT).append(" xmlns=\"").append(LookupRequestIqProvider.NAMESPACE).append("\">");
            // Each xid is HTML-escaped, e.g. "a&b" is written as <xid>a&amp;b</xid>.
            for (String xid : xids) {
                sb.append("<").append(LookupRequestIqProvider.XID_ELEMENT).append(">");
                sb.append(TextUtils.htmlEncode(String.valueOf(xid)));
                sb.append("</").append(LookupRequestIqProvider.XID_ELEMENT).append(">");
            }
        sb.append("</").append(LookupRequestIqProvider.ELEMENT).append(">");

        return sb.toString();
    }

    public static class LookupRequestIqProvider implements IQProvider {
        public final static String ELEMENT = "query";
        public final static String NAMESPACE = "urn:xmpp:lookup_request";
        public final static String XID_ELEMENT = "xid";
        public final static String USER_ELEMENT = "user";

        @Override
        public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
            List<XmppUser> users = new ArrayList<>();

            boolean done = false;
            while (!done) {
                int eventType = parser.getEventType();

                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals(USER_ELEMENT)) {
                        // Missing attributes arrive as null and are passed to XmppUser unchanged.
                        String xid = parser.getAttributeValue(null, "xid");
                        String name = parser.getAttributeValue(null, "name");
                        String contact = parser.getAttributeValue(null, "contact");
                        String systemValue = parser.getAttributeValue(null, "system");
                        boolean isSystem = false;
                        // Boolean.parseBoolean accepts only "true" in any case, so "1" or "yes"
                        // leave the user marked as not a system user.
                        if (!TextUtils.isEmpty(systemValue)) {
                            isSystem = Boolean.parseBoolean(systemValue);
                        }
                        // Users are added in document order, one per user element, with no
                        // de-duplication.
                        users.add(new XmppUser(xid, name, contact, isSystem));
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(ELEMENT)) {
                    done = true;
                }

                if (!done) {
                    parser.next();
                }
            }
            // The reply is returned even when no user elements were found, in which case users is
            // an empty list.
            return new LookupRequestIq(null, users);
        }
    }

}
