package com.jalletec.indoona.core.e.extensions;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base for chat-state extensions that carry no content. Subclasses supply only the element name
 * through getElementName().
 */
public abstract class ChatStateExtension implements PacketExtension {

    private final static String XMLNS = "http://jabber.org/protocol/chatstates";

    @Override
    public String getNamespace() {
        return XMLNS;
    }

    @Override
    public String toXML() {
        String xml = "<" + getElementName() + " xmlns=\"" + getNamespace() + "\" />";
        return xml;
    }

    protected abstract static class ChatStateProvider implements PacketExtensionProvider {
        /**
         * Advances the parser until the end tag of this element.
         *
         * @param parser the parser positioned inside the element
         * @throws IOException
         * @throws XmlPullParserException
         */
        protected void skipElement(XmlPullParser parser)throws IOException, XmlPullParserException {
            String requiredElementName = getElementName();
            boolean finished = false;

            // The first next() moves off the current start tag. The loop ends on the first end tag
            // whose name equals getElementName().
            while (!finished) {
                parser.next();
                if (parser.getEventType() == XmlPullParser.END_TAG){
                    if (parser.getName().equals(requiredElementName)){
                        finished = true;
                    }
                }
            }
        }
        protected abstract String getElementName();
    }
}
