/*
 * Carries a shared location as latitude, longitude and optional description strings inside a
 * geoloc element. toXML() writes lat and lon, and writes description only when it is non-empty.
 * The nested provider collects these child texts back into a new instance. getLocation() turns the
 * two strings into an Android Location.
 */
package com.jalletec.indoona.core.e.extensions;

import android.location.Location;
import android.text.TextUtils;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Geolocation implements PacketExtension {

    /**
     * Coordinates stay as the text received or given, and are parsed to numbers only in
     * getLocation().
     */
    private final   String latitude;
    private final   String longitude;
    private final  String description;

    public Geolocation(String latitude, String longitude, String description) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = description;
    }

    @Override
    public String getElementName() {
        return "geoloc";
    }

    @Override
    public String getNamespace() {
        return "http://jabber.org/protocol/geoloc";
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
        // String.valueOf writes a null coordinate as the text "null" rather than failing.
        sb.append("<").append("lat").append(">").append(TextUtils.htmlEncode(String.valueOf(latitude))).append("</").append("lat").append(">");
        sb.append("<").append("lon").append(">").append(TextUtils.htmlEncode(String.valueOf(longitude))).append("</").append("lon").append(">");
        if (!TextUtils.isEmpty(description)) {
            // free text, escaped so that it cannot break the XML
            sb.append("<").append("description").append(">").append(TextUtils.htmlEncode(description)).append("</").append("description").append(">");
        }
        sb.append("</").append(getElementName()).append(">");
        return sb.toString();
    }

    /**
     * Double.parseDouble throws if either coordinate is not numeric text, so this only works for
     * instances holding parseable values.
     */
    public Location getLocation() {
        Location location = new Location("indoona");
        location.setLatitude(Double.parseDouble(latitude));
        location.setLongitude(Double.parseDouble(longitude));
        return location;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getDescription() {
        return description;
    }

    public static class GeolocationProvider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
            // desc starts as "" so a missing description element gives an empty string, which
            // toXML() then leaves out.
            boolean done = false;
            String latitude = null;
            String longitude = null;
            String desc = "";

            while (!done) {
                // The first next() moves past the geoloc start tag the parser is positioned on.
                // Each child's text is read by stepping once onto it. A later pass skips the
                // child's own end tag because only the geoloc end tag stops the loop.
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("lat")) {
                        parser.next();
                        latitude = parser.getText();
                    } else if (parser.getName().equals("lon")) {
                        parser.next();
                        longitude = parser.getText();
                    } else if (parser.getName().equals("description")) {
                        parser.next();
                        desc = parser.getText();
                    }

                } else if (eventType == XmlPullParser.END_TAG){
                    if (parser.getName().equals("geoloc")){
                        done = true;
                    }
                }
            }

            // Both lat and lon are required. For example,
            // <geoloc><lat>45.1</lat><lon>9.2</lon></geoloc> gives Geolocation("45.1", "9.2", ""),
            // while a missing or empty lon gives null.
            return (latitude != null && longitude != null) ? new Geolocation(latitude, longitude, desc) : null;
        }
    }
}
