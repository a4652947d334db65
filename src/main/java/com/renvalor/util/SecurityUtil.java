/*
 * True only when the tightSecure setting is "true" in any case; an unset or other value gives
 * false.
 */
package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

    public static final String TIGHT_SECURE = "tightSecure";

    public static boolean isTightSecure(HttpServletRequest request) {
        return "true".equalsIgnoreCase(System.getProperty(TIGHT_SECURE));
    }
}
