/*
 * A string is valid when it is non-null and not only whitespace.
 */
package com.renvalor.util;

public class StringUtil {

    public static boolean isValid(String input) {
        return input != null && !input.trim().isEmpty();
    }
}
