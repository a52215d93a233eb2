/*
 * Builds and parses a custom privacy IQ that reads the block list or blocks or unblocks one JID.
 * The three factories pair each action with an IQ type: GET for the query, SET for block and
 * unblock. getChildElementXML() turns the action into an item element or an empty query. The
 * provider reads item and list elements and picks which result object to build from the action it
 * inferred.
 */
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
 * Custom privacy IQ used to query the block list, or to block or unblock a single JID. The action
 * decides both what getChildElementXML() writes and what a parsed result holds.
 */
public class PrivacyListIq extends IQ {

    /**
     * ACTION_NONE is the provider's value when nothing recognisable was found, and it makes the
     * provider return null.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_QUERY = 1;
    public static final int ACTION_BLOCK = 2;
    public static final int ACTION_UNBLOCK = 3;

    private int action = ACTION_NONE;

    private String jid;

    private List<String> blockedNames;
    /**
     * Set only on parsed block-list results, to the users found under the blackList list.
     */
    private List<XmppUser> users;

    public int getAction() {
        return action;
    }

    private PrivacyListIq(int action, String jid, List<String> blockedNames, List<XmppUser> users){
        this.action = action;
        this.jid = jid;
        this.blockedNames = blockedNames;
        this.users = users;
    }
    public String getJid() {
        return jid;
    }

    public List<XmppUser> getUsers() {
        return users;
    }

    /**
     * With ACTION_QUERY, getChildElementXML() writes no item, so the request is an empty query
     * element sent as GET.
     */
    public static PrivacyListIq createBlockListQuery(){
        PrivacyListIq iq = new PrivacyListIq(ACTION_QUERY, null, null, null);
        iq.setType(IQ.Type.GET);
        return iq;
    }
    public static PrivacyListIq createBlock(String jid){
        PrivacyListIq iq = new PrivacyListIq(ACTION_BLOCK, jid, null, null);
        iq.setType(IQ.Type.SET);
        return iq;
    }
    public static PrivacyListIq createUnblock(String jid){
        PrivacyListIq iq = new PrivacyListIq(ACTION_UNBLOCK, jid, null, null);
        iq.setType(IQ.Type.SET);
        return iq;
    }

    /**
     * Returns the child element XML.
     *
     * @return the child element XML.
     */
    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();

        sb.append("<").append(PrivacyListIqProvider.ELEMENT).append(" xmlns=\"").append(PrivacyListIqProvider.NAMESPACE).append("\">");
        switch (action) {
            // Example: createBlock("a@b") gives <query xmlns="urn:xmpp:custom_privacy"><item
            // action="block" jid="a@b"/></query>. The JID is HTML-escaped, and a null one is
            // written as "null".
            case ACTION_BLOCK: {
                sb.append("<").append(PrivacyListIqProvider.ITEM_ELEMENT);
                sb.append(" ").append(PrivacyListIqProvider.ACTION_ATTRIBUTE).append("=\"").append(PrivacyListIqProvider.BLOCK_ACTION).append("\"");
                sb.append(" ").append(PrivacyListIqProvider.JID_ATTRIBUTE).append("=\"").append(TextUtils.htmlEncode(String.valueOf(jid))).append("\"");
                sb.append("/>");
                break;
            }
            case ACTION_UNBLOCK: {
                sb.append("<").append(PrivacyListIqProvider.ITEM_ELEMENT);
                sb.append(" ").append(PrivacyListIqProvider.ACTION_ATTRIBUTE).append("=\"").append(PrivacyListIqProvider.UNBLOCK_ACTION).append("\"");
                sb.append(" ").append(PrivacyListIqProvider.JID_ATTRIBUTE).append("=\"").append(TextUtils.htmlEncode(String.valueOf(jid))).append("\"");
                sb.append("/>");
                break;
            }

            // ACTION_QUERY and ACTION_NONE fall here and produce an empty query element.
            default:
                break;
        }

        sb.append("</").append(PrivacyListIqProvider.ELEMENT).append(">");

        return sb.toString();
    }

    public static class PrivacyListIqProvider implements IQProvider {
        public final static String ELEMENT = "query";
        public final static String NAMESPACE = "urn:xmpp:custom_privacy";
        public final static String ITEM_ELEMENT = "item";
        public final static String LIST_ELEMENT = "list";

        public final static String LIST_NAME_ATTRIBUTE = "name";
        public final static String ORDER_ATTRIBUTE = "order";
        public final static String JID_ATTRIBUTE = "jid";
        public final static String ACTION_ATTRIBUTE = "action";
        public final static String TYPE_ATTRIBUTE = "type";
        public final static String CONTACT_ATTRIBUTE = "contact";
        public final static String VALUE_ATTRIBUTE = "value";
        public final static String NAME_ATTRIBUTE = "name";

        public final static String DENY_TYPE = "deny";
        public final static String JID_TYPE = "jid";

        public final static String BLOCK_ACTION = "block";
        public final static String UNBLOCK_ACTION = "unblock";

        public final static String BLACKLIST_NAME = "blackList";

        @Override
        public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Each item or list element can change action, so the last relevant element decides
            // what kind of result is built.
            int action = ACTION_NONE;
            List<XmppUser> users = new ArrayList<>();
            String jid = null;

            boolean done = false;
            while (!done) {
                int eventType = parser.getEventType();

                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals(ITEM_ELEMENT)) {
                        // jid is overwritten by every item, so a block or unblock result carries
                        // the last item's jid.
                        jid = parser.getAttributeValue(null, PrivacyListIqProvider.JID_ATTRIBUTE);
                        String actionAttribute = parser.getAttributeValue(null, PrivacyListIqProvider.ACTION_ATTRIBUTE);

                        // The action attribute chooses the branch: block and unblock set the
                        // result kind, while deny entries describe blocked users.
                        if (actionAttribute.equals(PrivacyListIqProvider.BLOCK_ACTION)) {
                            action = ACTION_BLOCK;
                        } else if (actionAttribute.equals(PrivacyListIqProvider.UNBLOCK_ACTION)) {
                            action = ACTION_UNBLOCK;
                        } else if (actionAttribute.equals(PrivacyListIqProvider.DENY_TYPE)) {
                            // Deny entries add a user only when type is jid. They leave action
                            // unchanged, so they count as a block-list result only if a blackList
                            // list element was seen.
                            parser.getAttributeValue(null, PrivacyListIqProvider.ORDER_ATTRIBUTE);
                            String typeAttribute = parser.getAttributeValue(null, PrivacyListIqProvider.TYPE_ATTRIBUTE);
                            String valueAttribute = parser.getAttributeValue(null, PrivacyListIqProvider.VALUE_ATTRIBUTE);
                            String nameAttribute = parser.getAttributeValue(null, PrivacyListIqProvider.NAME_ATTRIBUTE);
                            String contactAttribute = parser.getAttributeValue(null, PrivacyListIqProvider.CONTACT_ATTRIBUTE);

                            // Any other type, or a missing one, is ignored and no user is added.
                            if (PrivacyListIqProvider.JID_TYPE.equals(typeAttribute)) {
                                // The value attribute is passed through StringUtils.parseName before it becomes the
                                // user's JID.
                                String jidType = StringUtils.parseName(valueAttribute);
                                // Smack's StringUtils.parseName keeps the part before '@', so
                                // value "bob@host/res" gives user "bob". Users failing isValid()
                                // are dropped.
                                XmppUser user = new XmppUser(jidType, nameAttribute, contactAttribute);
                                if (user.isValid()) {
                                    users.add(user);
                                }
                            }
                        } else if (actionAttribute.equals(DENY_TYPE)) {
                            parser.getAttributeValue(null, PrivacyListIqProvider.ORDER_ATTRIBUTE);
                        }
                    } else if (parser.getName().equals(LIST_ELEMENT)) {
                        // Only a list named blackList marks the result as a query. Its start tag
                        // also empties users, so users collected before it are discarded.
                        String listName = parser.getAttributeValue(null, LIST_NAME_ATTRIBUTE);
                        if (listName.equals(BLACKLIST_NAME)) {
                            users.clear();
                            action = ACTION_QUERY;
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(ELEMENT)) {
                    done = true;
                }

                if (!done) {
                    parser.next();
                }
            }

            PrivacyListIq blockList ;
            // Example: <query><list name="blackList"><item action="deny" type="jid" value="bob@h"
            // name="Bob" contact="c"/></list></query> gives an ACTION_QUERY result with one user
            // "bob". An item with action="block" and jid "a@b" gives an ACTION_BLOCK result with
            // that jid.
            switch (action) {
                case ACTION_QUERY:
                    blockList = new PrivacyListIq(ACTION_QUERY, null, null, users);
                    break;
                case ACTION_BLOCK:
                    blockList = new PrivacyListIq(ACTION_BLOCK, jid, null, null);
                    break;
                case ACTION_UNBLOCK:
                    blockList = new PrivacyListIq(ACTION_UNBLOCK, jid, null, null);
                    break;

                // ACTION_NONE, or any other value, returns null, which drops deny users collected
                // without a blackList list.
                default:
                    blockList = null;
                    break;
            }

            return blockList;
        }
    }

}
