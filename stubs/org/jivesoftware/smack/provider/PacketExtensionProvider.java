// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;

/** Parses a packet extension; called on its start tag, returns on its end tag. */
public interface PacketExtensionProvider {

    PacketExtension parseExtension(XmlPullParser parser) throws Exception;
}
