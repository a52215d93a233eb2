/*
 * Serializable holder for one emoji string, made through three static factories from a code point,
 * a char or a string. Equality and hash code depend only on that string.
 */
package com.rockerhieu.emojicon.model;

import java.io.Serializable;

public class Emojicon implements Serializable {
    private Emojicon() {}

    private String value;

    public static Emojicon fromCodePoint(int codePoint) {
        Emojicon emoji = new Emojicon();
        emoji.value = codePointToString(codePoint);
        return emoji;
    }

    public static Emojicon fromChar(char ch) {
        Emojicon emoji = new Emojicon();
        emoji.value = Character.toString((char)ch);
        return emoji;
    }

    public static Emojicon fromString(String value) {
        Emojicon emoji = new Emojicon();
        emoji.value = value;
        return emoji;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // value must be non-null here and in hashCode(), or a NullPointerException is thrown.
        return o instanceof Emojicon && this.value.equals(((Emojicon)o).value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    public static final String codePointToString(int codePoint) {
        final String str;
        // Code points below 0x10000 take one char. Higher ones, such as 0x1F600, become a
        // surrogate pair of two chars.
        if (Character.charCount(codePoint) == 1) {
            str = String.valueOf((char) codePoint);
        } else {
            str = new String(Character.toChars(codePoint));
        }
        return str;
    }
}
