package com.renvalor.util;

public enum AppOfferingEnum {
    FREE,
    ENTERPRISE;

    public static final String APP_OFFERING = "appOffering";

    /**
     * True unless the setting appOffering names the enterprise edition.
     */
    public static boolean isFree() {
        // The match ignores case, and an unset property counts as free.
        return !ENTERPRISE.name().equalsIgnoreCase(System.getProperty(APP_OFFERING));
    }
}
