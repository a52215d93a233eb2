// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack.util;

import java.security.SecureRandom;

/** JID parts, hex and XML escaping. */
public class StringUtils {

    private static final SecureRandom random = new SecureRandom();

    /** The local part of user@server/resource, "" when there is none. */
    public static String parseName(String jid) {
        if (jid == null) {
            return null;
        }
        // Only an @ before the first slash counts here. Smack's parseName uses the last @
        // anywhere, so a resource containing @ gives a different result.
        int at = jid.lastIndexOf('@', slash(jid));
        return at <= 0 ? "" : jid.substring(0, at);
    }

    /** The server of user@server/resource. */
    public static String parseServer(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = slash(jid);
        int at = jid.lastIndexOf('@', slash);
        return jid.substring(at + 1, slash);
    }

    /** The resource of user@server/resource, "" when there is none. */
    public static String parseResource(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return slash < 0 ? "" : jid.substring(slash + 1);
    }

    /** user@server/resource without the resource. */
    public static String parseBareAddress(String jid) {
        if (jid == null) {
            return null;
        }
        return jid.substring(0, slash(jid));
    }

    private static int slash(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid.length() : slash;
    }

    public static String encodeHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    public static String escapeForXML(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String randomString(int length) {
        String chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
