// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack.packet;

/** A child element of a packet with its own namespace. */
public interface PacketExtension {

    String getElementName();

    String getNamespace();

    String toXML();
}
