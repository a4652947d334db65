package com.renvalor.framework.acl;

import java.util.UUID;

public class KeyGenerator {

    /**
     * A new random API key.
     */
    public static String generateKey() {
        // Removing the four dashes leaves 32 lower-case hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
