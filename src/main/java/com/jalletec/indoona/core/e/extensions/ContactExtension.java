/*
 * Turns a DeviceContact into the contact element and back. toXML writes the name, the surname and
 * one phone element per entry, escaping text with htmlEncode. ContactProvider rebuilds a
 * DeviceContact from those same elements and wraps it in a new ContactExtension.
 */
package com.jalletec.indoona.core.e.extensions;

import android.text.TextUtils;

import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.model.Person;

import java.io.IOException;
import java.util.ArrayList;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * "indoona:x:contact" custom XMPP extension carrying a shared contact card: name, surname and
 * phone numbers, e.g. <contact xmlns="indoona:x:contact"><name>Anna</name><surname>Rossi</surname>
 * <phone label="Mobile">+39333</phone></contact>.
 */
public class ContactExtension implements PacketExtension {

    private final DeviceContact contact;

    public ContactExtension(DeviceContact contact) {
        this.contact = contact;
    }

    /**
     * An app contact keeps its name and surname, with its E.164 number as the one phone.
     */
    public ContactExtension(Person person) {
        // One entry with a null third argument, which is the slot the parser fills from the
        // phone's label attribute.
        ArrayList<DeviceContact.DeviceContactEntry> entries = new ArrayList<DeviceContact.DeviceContactEntry>();
        entries.add(new DeviceContact.DeviceContactEntry(person.getFirstName(), 0, null));
        this.contact = new DeviceContact(person.getLastName(), person.getSurname(), entries);
    }

    @Override
    public String getElementName() {
        return "contact";
    }

    @Override
    public String getNamespace() {
        return "indoona:x:contact";
    }

    /**
     * Every entry is written, hidden ones too; an empty name or surname and a null label or number
     * leave out their part.
     */
    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        // Escaping keeps a value such as Rossi & Figli from breaking the XML; it is written as
        // Rossi &amp; Figli.
        sb.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
        if (!TextUtils.isEmpty(contact.getFirstName())) {
            sb.append("<name>").append(TextUtils.htmlEncode(contact.getFirstName())).append("</name>");
        }
        if (!TextUtils.isEmpty(contact.getSurname())) {
            sb.append("<surname>").append(TextUtils.htmlEncode(contact.getSurname())).append("</surname>");
        }
        for (DeviceContact.DeviceContactEntry entry : contact.getEntries()) {
            sb.append("<phone");
            if (entry.getLabel() != null) {
                sb.append(" label=\"").append(TextUtils.htmlEncode(entry.getLabel())).append("\"");
            }
            sb.append(">");
            if (entry.getAddress() != null) {
                sb.append(TextUtils.htmlEncode(entry.getAddress()));
            }
            sb.append("</phone>");
        }
        sb.append("</").append(getElementName()).append(">");
        return sb.toString();
    }

    public DeviceContact getContact() {
        return contact;
    }

    public static class ContactProvider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
            boolean done = false;
            // Empty defaults stand in for a missing name or surname. toXML skips empty values, so
            // a card without them is written back without those elements.
            String name = "";
            String surname = "";
            ArrayList<DeviceContact.DeviceContactEntry> entries = new ArrayList<DeviceContact.DeviceContactEntry>();

            // Reads until the closing contact tag. Tags other than name, surname and phone are
            // passed over, and a repeated name or surname keeps the last value.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("name")) {
                        name = parser.nextText();
                    } else if (parser.getName().equals("surname")) {
                        surname = parser.nextText();
                    } else if (parser.getName().equals("phone")) {
                        // Null when the phone has no label attribute. nextText then moves to the
                        // closing phone tag and gives its text, which is empty for <phone/>.
                        String label = parser.getAttributeValue(null, "label");
                        entries.add(new DeviceContact.DeviceContactEntry(parser.nextText(), 0, label));
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("contact")) {
                    done = true;
                }
            }

            // For example <contact
            // xmlns="indoona:x:contact"><name>Anna</name><phone>+39333</phone></contact> gives
            // name Anna, an empty surname and one entry built from +39333 and a null label.
            return new ContactExtension(new DeviceContact(name, surname, entries));
        }
    }
}
