package com.renvalor.util;

/**
 * Settings of the remote object store: storageEndpoint (its base URL) and storageBucket.
 */
public class StorageConfigurations {

    public static final String STORAGE_ENDPOINT = "storageEndpoint";
    public static final String STORAGE_BUCKET = "storageBucket";

    public static boolean isStorageConfigured() {
        // Both values must be non-blank. An endpoint without a bucket counts as not configured.
        return StringUtil.isValid(endpoint()) && StringUtil.isValid(bucketName());
    }

    public static String endpoint() {
        // Read on every call, so a changed property takes effect at once.
        return System.getProperty(STORAGE_ENDPOINT);
    }

    public static String bucketName() {
        return System.getProperty(STORAGE_BUCKET);
    }
}
