package com.renvalor.util;

public class StringParserUtil {

    /**
     * Returns the text before the last occurrence of the token, null when the token is absent.
     */
    public static String ploughBeforeLastIndex(String text, String token, int tokenLength) {
        int index = text.lastIndexOf(token);
        // For "a.b.c" and ".", returns "a.b". A token at index 0 gives the empty string.
        return index == -1 ? null : text.substring(0, index);
    }
}
