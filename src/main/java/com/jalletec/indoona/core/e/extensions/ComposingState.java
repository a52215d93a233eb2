/*
 * Represents the chat-state "composing" notification. toXML() in ChatStateExtension writes an
 * empty composing element in the chatstates namespace. The nested provider rebuilds one by
 * skipping to the element's end tag, since the element carries no data.
 */
package com.jalletec.indoona.core.e.extensions;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ComposingState extends ChatStateExtension {

    public final static String ELEMENT = "composing";

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    public static class ComposingStateProvider extends ChatStateProvider {

        @Override
        protected String getElementName() {
            return ComposingState.ELEMENT;
        }

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
            skipElement(parser);
            return new ComposingState();
        }
    }
}
