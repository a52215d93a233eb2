package com.jalletec.indoona.core.e.extensions;

import android.text.TextUtils;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * "indoona:x:oob" custom XMPP extension pointing at media kept out of band: the kind of media
 * ("picture", "movie", "sound", "voice", "file", "sticker") and the uploaded file id or sticker id.
 */
public class OobExtension implements PacketExtension {

    private final String name;
    private final String url;

    public OobExtension(String name, String url) {
        this.name = name;
        this.url = url;
    }

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "indoona:x:oob";
    }

    /**
     * Gives e.g. <x xmlns="indoona:x:oob"><name>picture</name><url>f12</url></x>. A null value
     * leaves out its element.
     */
    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
        if (name != null) {
            sb.append("<name>").append(TextUtils.htmlEncode(name)).append("</name>");
        }
        if (url != null) {
            sb.append("<url>").append(TextUtils.htmlEncode(url)).append("</url>");
        }
        sb.append("</").append(getElementName()).append(">");
        return sb.toString();
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public static class OobProvider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
            boolean done = false;
            String name = null;
            String url = null;

            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("name")) {
                        name = parser.nextText();
                    } else if (parser.getName().equals("url")) {
                        url = parser.nextText();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("x")) {
                        done = true;
                    }
                }
            }

            // Without a url there is nothing to fetch, so the extension is dropped.
            return (url != null) ? new OobExtension(name, url) : null;
        }
    }
}
