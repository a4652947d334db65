package com.renvalor.framework.notification;

/**
 * Mail settings: smtpHost, smtpPort, mailFrom, supportEmail and appUrl.
 */
public class EmailConfig {

    public static String supportEmail() {
        return System.getProperty("supportEmail", "support@vendor.example");
    }

    public static String smtpHost() {
        return System.getProperty("smtpHost", "localhost");
    }

    public static String smtpPort() {
        return System.getProperty("smtpPort", "25");
    }

    /**
     * The application's own address, which the links in mails name.
     */
    public static String appUrl() {
        // Callers append paths that begin with '/', so the value should not end with one.
        return System.getProperty("appUrl", "http://localhost:8080");
    }

    /**
     * Falls back to supportEmail, which has its own default, so this is never null.
     */
    public static String mailFrom() {
        return System.getProperty("mailFrom", supportEmail());
    }
}
