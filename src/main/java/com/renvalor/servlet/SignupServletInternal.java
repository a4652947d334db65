/*
 * Mails a verification link to a user, building the link from the configured application address
 * and sending through the SMTP host and port of the settings.
 */
package com.renvalor.servlet;

import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.util.SignupUtil;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The parts of the sign-up that sign-in and the profile update use.
 */
public class SignupServletInternal {

    private static final Logger s_logger = LogManager.getLogger(SignupServletInternal.class);

    /**
     * Re-exports SignupUtil's constant so it can be reached through this class.
     */
    public static final String GENERIC_ERROR = SignupUtil.GENERIC_ERROR;

    public static final String VERIFY_PATH = "/verify";

    /**
     * Mails the user a link, built from the application's address of the settings, that verifies the account for the app.
     */
    public static void sendVerificationLink(String email, String name, int userId, HttpServletRequest request, String app) throws MessagingException {
        // For userId 42 and app GC_EASY the link is appUrl followed by
        // /verify?userId=42&app=GC_EASY; values are appended as given.
        String link = EmailConfig.appUrl() + VERIFY_PATH + "?userId=" + userId + "&app=" + app;

        Properties properties = new Properties();
        properties.put("mail.smtp.host", EmailConfig.smtpHost());
        properties.put("mail.smtp.port", EmailConfig.smtpPort());

        // A new mail session per call, with no authentication properties set.
        MimeMessage message = new MimeMessage(Session.getInstance(properties));
        message.setFrom(new InternetAddress(EmailConfig.mailFrom()));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email));
        message.setSubject("Please verify your account");
        message.setText("Hi " + (name != null ? name : email) + ",\n\nPlease click on this link to verify your account: " + link + "\n");
        // Blocks until the SMTP server accepts the message; a MessagingException from it reaches
        // the caller and skips the log line.
        Transport.send(message);
        s_logger.info("Verification link sent to " + email);
    }
}
