package com.renvalor.util;

public class DBDeleteUtil {

    public static final String DB_DELETE = "dbDelete";
    public static final String DELETE_NOT_ALLOWED = "Sorry, deleting records is not allowed here. Start with -D" + DB_DELETE + "=true to allow it.";

    /**
     * Guards every destructive call: throws unless deleting is switched on by the setting dbDelete=true.
     */
    public static void canDelete() {
        // Any value other than "true" in any case, including an absent property, keeps deletes
        // refused. The message names the flag to set.
        if (!"true".equalsIgnoreCase(System.getProperty(DB_DELETE))) {
            throw new IllegalStateException(DELETE_NOT_ALLOWED);
        }
    }
}
