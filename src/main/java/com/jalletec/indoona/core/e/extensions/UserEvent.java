/*
 * Models a server-pushed user event in an x element: the event name plus an optional contact.
 * toXML() writes only the event as an empty child, so the contact is not sent. The nested provider
 * reads the event name from a new_user or missed_call child. It builds the contact from JSON text
 * in a contact child via JsonUtil and ContactParser.
 */
package com.jalletec.indoona.core.e.extensions;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.parser.ContactParser;
import com.jalletec.indoona.core.util.JsonUtil;

/**
 * "urn:xmpp:user_event" custom XMPP extension carrying a user event.
 */
public class UserEvent implements PacketExtension {
    /**
     * Only "missed_call" and "new_user" are written by toXML(). Any other value produces an empty x
     * element.
     */
    private String eventType;
    /**
     * Set from the provider's parsed contact element or from the constructor, and may be null.
     */
    private Person contact;

    public UserEvent(String eventType, Person contact) {
        this.eventType = eventType;
        this.contact = contact;
    }

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:user_event";
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
        // Example: eventType "missed_call" gives <x
        // xmlns="urn:xmpp:user_event"><missed_call/></x>.
        if ("missed_call".equals(eventType)) {
            sb.append("<missed_call/>");
        } else if ("new_user".equals(eventType)) {
            sb.append("<new_user/>");
        }
        sb.append("</").append(getElementName()).append(">");
        return sb.toString();
    }

    public String getEventType() {
        return eventType;
    }

    public Person getContact() {
        return contact;
    }

    public static class UserEventProvider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
            boolean done = false;
            String eventType = null;
            Person contact = null;

            // The loop starts from the current event rather than calling next() first, so the x
            // start tag itself is examined. It is then skipped because it matches none of the
            // child names.
            int eventServerType = parser.getEventType();
            while (!done) {
                // When both new_user and missed_call appear, the one that comes later in the
                // document decides eventType.
                if (eventServerType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("new_user")) {
                        eventType = "new_user";
                    } else if (parser.getName().equals("missed_call")) {
                        eventType = "missed_call";
                    } else if (parser.getName().equals("contact")) {
                        // The contact element's text is expected to be a JSON object. If the text
                        // is null or JsonUtil.parseObject returns null, contact stays null and the
                        // event is still returned.
                        parser.next();
                        String contactData = parser.getText();
                        if (contactData != null) {
                            JSONObject jsonObject = JsonUtil.parseObject(contactData);
                            if (jsonObject != null) {
                                contact = ContactParser.parseContact(jsonObject);
                            }
                        }
                    }

                } else if (eventServerType == XmlPullParser.END_TAG){
                    if (parser.getName().equals("x")){
                        done = true;
                    }
                }
                if (!done) {
                    eventServerType = parser.next();
                }
            }

            // An x element with no recognised event child yields null, even if a contact was
            // parsed.
            return (eventType != null ? new UserEvent(eventType, contact) : null);
        }
    }
}
