/*
 * Hands out a new StorageReader on every call.
 */
package com.renvalor.util;

public class StorageUtil {

    public static StorageReader getReader() {
        return new StorageReader();
    }
}
