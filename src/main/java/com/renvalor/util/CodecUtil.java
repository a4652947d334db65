/*
 * Thin wrappers over Commons Codec; strings are turned into bytes and back as UTF-8.
 */
package com.renvalor.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class CodecUtil {

    public static boolean isBase64(String input) {
        // Checks only that every character is in the Base64 alphabet or whitespace, not length or
        // padding.
        return Base64.isBase64(input);
    }

    public static String base64Encode(String input) {
        return Base64.encodeBase64String(input.getBytes(StandardCharsets.UTF_8));
    }

    public static String base64Decode(String input) {
        return new String(Base64.decodeBase64(input), StandardCharsets.UTF_8);
    }

    public static String md5Hex(String input) {
        return DigestUtils.md5Hex(input);
    }
}
