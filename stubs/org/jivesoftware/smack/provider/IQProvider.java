// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

/** Parses an IQ child element; called on its start tag, returns on its end tag. */
public interface IQProvider {

    IQ parseIQ(XmlPullParser parser) throws Exception;
}
