/*
 * Represents the chat-state "paused" notification. The inherited toXML() writes an empty paused
 * element in the chatstates namespace. The nested provider skips to the element's end tag and
 * returns a new instance, because nothing inside it is read.
 */
package com.jalletec.indoona.core.e.extensions;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PausedState extends ChatStateExtension {

    public final static String ELEMENT = "paused";
    @Override
    public String getElementName() {
        return ELEMENT;
    }

    public static class PausedStateProvider extends ChatStateProvider {

        @Override
        protected String getElementName() {
            return PausedState.ELEMENT;
        }

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
            skipElement(parser);
            return new PausedState();
        }
    }
}
