// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/** Base of the three stanzas: addressing, id, error, extensions and local (never sent) properties. */
public abstract class Packet {

    private static final String ID_PREFIX = StringUtils.randomString(5) + "-";
    private static final AtomicLong ID_COUNTER = new AtomicLong();

    private String packetID;
    private String to;
    private String from;
    private XMPPError error;
    private final List<PacketExtension> extensions = new CopyOnWriteArrayList<PacketExtension>();
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public String getPacketID() {
        if (packetID == null) {
            packetID = ID_PREFIX + ID_COUNTER.incrementAndGet();
        }
        return packetID;
    }

    public void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public XMPPError getError() {
        return error;
    }

    public void setError(XMPPError error) {
        this.error = error;
    }

    public List<PacketExtension> getExtensions() {
        return new ArrayList<PacketExtension>(extensions);
    }

    /** The first extension in the namespace, whatever its element name. */
    public PacketExtension getExtension(String namespace) {
        return getExtension(null, namespace);
    }

    /** The first extension with this element name (any when null) and namespace. */
    public PacketExtension getExtension(String elementName, String namespace) {
        for (PacketExtension ext : extensions) {
            if ((elementName == null || elementName.equals(ext.getElementName())) && namespace.equals(ext.getNamespace())) {
                return ext;
            }
        }
        return null;
    }

    public void addExtension(PacketExtension extension) {
        extensions.add(extension);
    }

    public void removeExtension(PacketExtension extension) {
        extensions.remove(extension);
    }

    public synchronized Object getProperty(String name) {
        return properties.get(name);
    }

    public synchronized void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public abstract String toXML();

    /** Opening tag attributes shared by all stanzas: id, to, from. */
    protected String addressXML() {
        StringBuilder sb = new StringBuilder();
        sb.append(" id=\"").append(StringUtils.escapeForXML(getPacketID())).append('"');
        if (to != null) {
            sb.append(" to=\"").append(StringUtils.escapeForXML(to)).append('"');
        }
        if (from != null) {
            sb.append(" from=\"").append(StringUtils.escapeForXML(from)).append('"');
        }
        return sb.toString();
    }

    /** The extensions' XML followed by the error, if any. */
    protected String extensionsXML() {
        StringBuilder sb = new StringBuilder();
        for (PacketExtension ext : extensions) {
            sb.append(ext.toXML());
        }
        if (error != null) {
            sb.append(error.toXML());
        }
        return sb.toString();
    }
}
