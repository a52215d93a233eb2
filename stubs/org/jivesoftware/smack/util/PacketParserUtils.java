// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack.util;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds stanzas from a pull parser standing on their start tag; each method returns with the parser on
 * the stanza's end tag. Child elements with a registered provider become extensions (or the IQ itself).
 */
public class PacketParserUtils {

    public static Packet parseMessage(XmlPullParser parser) throws Exception {
        Message message = new Message();
        readAddress(parser, message);
        // Only body is read here. Smack also reads subject and thread into the message, but this
        // stub drops them unless an extension provider is registered for them.
        message.setType(Message.Type.fromString(parser.getAttributeValue(null, "type")));
        int depth = parser.getDepth();
        while (next(parser, depth)) {
            String name = parser.getName();
            if ("body".equals(name)) {
                message.setBody(parser.nextText());
            } else {
                readChild(parser, message);
            }
        }
        return message;
    }

    public static Presence parsePresence(XmlPullParser parser) throws Exception {
        String type = parser.getAttributeValue(null, "type");
        // An unknown or empty type attribute throws here. Smack logs it and keeps the presence
        // available. Status, priority and show children are also not read into the presence.
        Presence presence = new Presence(type == null ? Presence.Type.available : Presence.Type.valueOf(type));
        readAddress(parser, presence);
        int depth = parser.getDepth();
        while (next(parser, depth)) {
            readChild(parser, presence);
        }
        return presence;
    }

    public static IQ parseIQ(XmlPullParser parser) throws Exception {
        String id = parser.getAttributeValue(null, "id");
        String to = parser.getAttributeValue(null, "to");
        String from = parser.getAttributeValue(null, "from");
        IQ.Type type = IQ.Type.fromString(parser.getAttributeValue(null, "type"));
        IQ iq = null;
        XMPPError error = null;
        List<PacketExtension> extensions = new ArrayList<PacketExtension>();
        final StringBuilder childXML = new StringBuilder();
        int depth = parser.getDepth();
        while (next(parser, depth)) {
            String name = parser.getName();
            String namespace = namespace(parser);
            Object provider = ProviderManager.getInstance().getIQProvider(name, namespace);
            if ("error".equals(name)) {
                error = parseError(parser);
            } else if (iq == null && provider instanceof IQProvider) {
                iq = ((IQProvider) provider).parseIQ(parser);
            } else if (iq == null && "query".equals(name) && "jabber:iq:roster".equals(namespace)) {
                iq = parseRoster(parser);
            } else if (ProviderManager.getInstance().getExtensionProvider(name, namespace) instanceof PacketExtensionProvider) {
                extensions.add(parseExtension(parser, name, namespace));
            } else {
                childXML.append(readElement(parser));
            }
        }
        // Smack's parseIQ answers an unrecognised get or set itself with a feature-not-implemented
        // error. This stub instead returns an IQ whose child XML is the unrecognised children
        // written back.
        if (iq == null) {
            iq = new IQ() {
                @Override
                public String getChildElementXML() {
                    return childXML.toString();
                }
            };
        }
        iq.setPacketID(id);
        iq.setTo(to);
        iq.setFrom(from);
        iq.setType(type);
        iq.setError(error);
        for (PacketExtension extension : extensions) {
            iq.addExtension(extension);
        }
        return iq;
    }

    private static RosterPacket parseRoster(XmlPullParser parser) throws Exception {
        RosterPacket roster = new RosterPacket();
        roster.setVersion(parser.getAttributeValue(null, "ver"));
        int depth = parser.getDepth();
        while (next(parser, depth)) {
            if (!"item".equals(parser.getName())) {
                readElement(parser);
                continue;
            }
            RosterPacket.Item item = new RosterPacket.Item(parser.getAttributeValue(null, "jid"), parser.getAttributeValue(null, "name"),
                    parseInt(parser.getAttributeValue(null, "unread")), parser.getAttributeValue(null, "avatar"),
                    Boolean.parseBoolean(parser.getAttributeValue(null, "blocked")), Boolean.parseBoolean(parser.getAttributeValue(null, "system")),
                    false, parser.getAttributeValue(null, "contact"), parser.getAttributeValue(null, "policy"),
                    parser.getAttributeValue(null, "admin"), parseInt(parser.getAttributeValue(null, "calls")));
            String subscription = parser.getAttributeValue(null, "subscription");
            item.setItemType(subscription == null ? RosterPacket.ItemType.none : RosterPacket.ItemType.valueOf(subscription));
            item.setItemStatus(RosterPacket.ItemStatus.fromString(parser.getAttributeValue(null, "ask")));
            int itemDepth = parser.getDepth();
            while (next(parser, itemDepth)) {
                if ("group".equals(parser.getName())) {
                    item.getGroupNames().add(parser.nextText());
                } else if ("last_message".equals(parser.getName())) {
                    item.setLastMessage(parser.nextText(), true);
                } else {
                    readElement(parser);
                }
            }
            roster.addRosterItem(item);
        }
        return roster;
    }

    private static XMPPError parseError(XmlPullParser parser) throws Exception {
        // A missing or unreadable code gives 0 here, while Smack uses -1.
        int code = parseInt(parser.getAttributeValue(null, "code"));
        String type = parser.getAttributeValue(null, "type");
        String condition = null;
        String text = null;
        int depth = parser.getDepth();
        while (next(parser, depth)) {
            if ("text".equals(parser.getName())) {
                text = parser.nextText();
            } else {
                if (condition == null) {
                    // Smack takes the condition only from the xmpp-stanzas namespace and parses
                    // other children as application extensions. This stub takes the first non-text
                    // child whatever its namespace and drops the rest.
                    condition = parser.getName();
                }
                readElement(parser);
            }
        }
        return new XMPPError(code, type == null ? null : XMPPError.Type.valueOf(type.toUpperCase(java.util.Locale.US)), condition, text, null);
    }

    /** Error and provider-backed children go on the packet; other children are skipped. */
    private static void readChild(XmlPullParser parser, Packet packet) throws Exception {
        String name = parser.getName();
        String namespace = namespace(parser);
        if ("error".equals(name)) {
            packet.setError(parseError(parser));
        } else if (ProviderManager.getInstance().getExtensionProvider(name, namespace) instanceof PacketExtensionProvider) {
            PacketExtension extension = parseExtension(parser, name, namespace);
            if (extension != null) {
                packet.addExtension(extension);
            }
        } else {
            // Smack keeps an unregistered child as a DefaultPacketExtension, but this stub
            // discards it.
            readElement(parser);
        }
    }

    private static PacketExtension parseExtension(XmlPullParser parser, String name, String namespace) throws Exception {
        PacketExtensionProvider provider = (PacketExtensionProvider) ProviderManager.getInstance().getExtensionProvider(name, namespace);
        int depth = parser.getDepth();
        PacketExtension extension = provider.parseExtension(parser);
        // a provider that stops early is brought to the element's end tag
        while (parser.getDepth() > depth || parser.getEventType() != XmlPullParser.END_TAG) {
            parser.next();
        }
        return extension;
    }

    private static void readAddress(XmlPullParser parser, Packet packet) {
        packet.setPacketID(parser.getAttributeValue(null, "id"));
        packet.setTo(parser.getAttributeValue(null, "to"));
        packet.setFrom(parser.getAttributeValue(null, "from"));
    }

    /** Moves to the next child start tag of the element at depth; false on the element's end tag. */
    private static boolean next(XmlPullParser parser, int depth) throws Exception {
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                return true;
            }
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth || event == XmlPullParser.END_DOCUMENT) {
                return false;
            }
        }
    }

    /** The element's namespace, from a namespace-aware parser or else from its xmlns attribute. */
    public static String namespace(XmlPullParser parser) {
        String namespace = parser.getNamespace();
        return namespace == null || namespace.length() == 0 ? parser.getAttributeValue(null, "xmlns") : namespace;
    }

    /** The current element, start tag to end tag, written back as XML. */
    public static String readElement(XmlPullParser parser) throws Exception {
        StringBuilder sb = new StringBuilder();
        List<String> namespaces = new ArrayList<String>();
        namespaces.add(null);
        int depth = parser.getDepth();
        while (true) {
            int event = parser.getEventType();
            if (event == XmlPullParser.START_TAG) {
                String namespace = parser.getNamespace();
                sb.append('<').append(parser.getName());
                if (namespace.length() > 0 && !namespace.equals(namespaces.get(namespaces.size() - 1))) {
                    sb.append(" xmlns=\"").append(StringUtils.escapeForXML(namespace)).append('"');
                }
                namespaces.add(namespace);
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    sb.append(' ').append(parser.getAttributeName(i)).append("=\"")
                            .append(StringUtils.escapeForXML(parser.getAttributeValue(i))).append('"');
                }
                sb.append('>');
            } else if (event == XmlPullParser.END_TAG) {
                sb.append("</").append(parser.getName()).append('>');
                namespaces.remove(namespaces.size() - 1);
                if (parser.getDepth() == depth) {
                    return sb.toString();
                }
            } else if (event == XmlPullParser.TEXT) {
                sb.append(StringUtils.escapeForXML(parser.getText()));
            } else if (event == XmlPullParser.END_DOCUMENT) {
                return sb.toString();
            }
            parser.next();
        }
    }

    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
