/*
 * Fetches a page during construction, reads it only up to </head>, and scans the meta tags with
 * two regexes for property and content pairs whose property starts with "og:". Matches are stored
 * under the name without the prefix and looked up through getProperty. All network work happens in
 * the constructor, which blocks and may throw IOException; afterwards getProperty only reads the
 * map.
 */
package com.jalletec.indoona.core.model.cache;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Open Graph properties (meta tags "og:...") of a web page, for link previews.
 */
public class OpenGraphParser {

    private static final Pattern META_TAG = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the attribute name, group 3 a double-quoted value and group 4 a single-quoted
     * one; unquoted values are not matched.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

    private final Map<String, String> properties = new HashMap<String, String>();

    /**
     * Fetches the page at url and keeps its og: properties; only the head is read.
     */
    public OpenGraphParser(String url, boolean followRedirects) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(followRedirects);
        try {
            // Decoded as UTF-8 whatever charset the page declares.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder head = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lowercasing also catches "</HEAD>". The rest of that line is cut off, e.g.
                // "<meta ...></head><body>" keeps only the meta tag.
                int end = line.toLowerCase().indexOf("</head>");
                head.append(end < 0 ? line : line.substring(0, end)).append('\n');
                if (end >= 0)
                    break;
            }
            parse(head.toString());
        } finally {
            // Runs whether reading succeeded or threw.
            connection.disconnect();
        }
    }

    private void parse(String html) {
        Matcher tag = META_TAG.matcher(html);
        while (tag.find()) {
            String property = null, content = null;
            Matcher attribute = ATTRIBUTE.matcher(tag.group());
            while (attribute.find()) {
                // Only one of groups 3 and 4 matches, depending on which quote the value used.
                String value = attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
                String name = attribute.group(1).toLowerCase();
                if (name.equals("property"))
                    property = value;
                else if (name.equals("content"))
                    content = value;
            }
            // The prefix test is case-sensitive, and the first tag wins: of two og:image tags,
            // "image" keeps the first. Content is entity-decoded, e.g. "&amp;" becomes "&".
            if (property != null && content != null && property.startsWith("og:") && !properties.containsKey(property.substring(3)))
                properties.put(property.substring(3), Html.fromHtml(content).toString());
        }
    }

    /**
     * The content of "og:" + name, or null where the page has none.
     */
    public String getProperty(String name) {
        return properties.get(name);
    }
}
