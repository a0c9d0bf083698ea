/*
 * Replacement for the maker's own utility library, which is not served anywhere: written from
 * this project's callers, with only the members they call.
 */
package com.seltarex.core.util;

public class StringUtil {

    /**
     * Pads the text with spaces on the right to the given width; longer text is kept whole and
     * null is written as "null".
     */
    public static String rightPadding(String text, int width) {
        return String.format("%-" + width + "s", text);
    }
}
