package com.renvalor.framework.notification;

/**
 * Mail settings: smtpHost, smtpPort, mailFrom and supportEmail.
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

    public static String mailFrom() {
        return System.getProperty("mailFrom", supportEmail());
    }
}
