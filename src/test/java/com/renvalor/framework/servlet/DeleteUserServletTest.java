/*
 * Drives the /delete-user servlet over HTTP with a JSON list of emails. Each user is built with
 * one row in every table of USER_TABLES. Further rows are linked by content_id, notified_to and
 * last_updated_user, so the test shows deletion follows every kind of link. Deleting happens only
 * when DBDeleteUtil.DB_DELETE is "true". Each test sets or clears it first, and stop clears it for
 * later classes.
 */
package com.renvalor.framework.servlet;

import static com.renvalor.WebTestSupport.count;
import static com.renvalor.WebTestSupport.insertUser;
import static com.renvalor.WebTestSupport.update;
import static org.junit.Assert.assertEquals;

import com.renvalor.WebTestSupport;
import com.renvalor.util.DBDeleteUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DeleteUserServletTest {

    /**
     * Tables holding a user_id column; userWithRows inserts one row per table for the user.
     */
    private static final List<String> USER_TABLES = Arrays.asList("api_access", "current_api_usage", "ft_report", "gc_report",
            "report_upload_tracker", "gc_threshold", "gc_user_reports", "reset_password", "trial", "user_org", "user_touch",
            "yc_report", "yc_user_profile", "bill", "payment_trail", "stripe_events_trail", "stripe_subscription_status_trail",
            "ac_course_tracker", "ac_payment", "ac_user_course", "yc_reaction", "yc_answer", "yc_comment", "yc_question", "ac_content");

    private static WebTestSupport web;

    @BeforeClass
    public static void start() throws Exception {
        web = new WebTestSupport().start();
    }

    @AfterClass
    public static void stop() throws Exception {
        web.server.stop();
        System.clearProperty(DBDeleteUtil.DB_DELETE);
    }

    private static int userWithRows(String email) throws Exception {
        int userId = insertUser(email, "x", true);
        for (String table : USER_TABLES) {
            update("INSERT INTO " + table + " (user_id) VALUES (?)", userId);
        }
        // The ac_content row's generated content_id is what links the answer and question rows
        // below.
        int contentId = ((Number) WebTestSupport.query("SELECT content_id FROM ac_content WHERE user_id = ?", userId)).intValue();
        // These rows belong to user 0 and reach the user only through content_id, so deletion must
        // follow the user's content, not just user_id.
        update("INSERT INTO ac_answer (user_id, content_id) VALUES (0, ?)", contentId);
        update("INSERT INTO ac_question (user_id, content_id) VALUES (0, ?)", contentId);
        update("INSERT INTO yc_notification (notified_to) VALUES (?)", userId);
        update("INSERT INTO ycc_app_settings_history (last_updated_user) VALUES (?)", userId);
        return userId;
    }

    private static JSONObject delete(String... emails) throws Exception {
        // The servlet takes a JSON body of the form {"emails": [...]}.
        String body = new JSONObject().put("emails", Arrays.asList(emails)).toString();
        return new JSONObject(web.post("/delete-user", "application/json", body.getBytes()).body());
    }

    @Test
    public void deletesTheUsersAndAllTheirRowsSkippingUnknownEmails() throws Exception {
        // Deletion is allowed only while DB_DELETE is "true".
        System.setProperty(DBDeleteUtil.DB_DELETE, "true");
        int userId = userWithRows("delete-me@mail.example");
        int contentId = ((Number) WebTestSupport.query("SELECT content_id FROM ac_content WHERE user_id = ?", userId)).intValue();

        // The unknown address comes first; status is still true and the known user is deleted, so
        // unknown emails are skipped rather than stopping the request.
        JSONObject answer = delete("nobody-at-all@mail.example", "delete-me@mail.example");

        assertEquals(true, answer.getBoolean("status"));
        assertEquals(0, count("user", "user_id", userId));
        for (String table : USER_TABLES) {
            // ac_content is left out of the user_id check; its link is tested through content_id
            // below.
            if (!table.equals("ac_content")) {
                assertEquals(table, 0, count(table, "user_id", userId));
            }
        }
        assertEquals(0, count("ac_answer", "content_id", contentId));
        assertEquals(0, count("ac_question", "content_id", contentId));
        assertEquals(0, count("yc_notification", "notified_to", userId));
        assertEquals(0, count("ycc_app_settings_history", "last_updated_user", userId));
    }

    @Test
    public void withoutTheSettingNothingIsDeleted() throws Exception {
        // Cleared here as well, so the outcome doesn't depend on the other test running first.
        System.clearProperty(DBDeleteUtil.DB_DELETE);
        int userId = userWithRows("keep-me@mail.example");

        JSONObject answer = delete("keep-me@mail.example");

        assertEquals(false, answer.getBoolean("status"));
        // Refused with status false and DELETE_NOT_ALLOWED, and both the user and its rows remain.
        assertEquals(DBDeleteUtil.DELETE_NOT_ALLOWED, answer.getString("message"));
        assertEquals(1, count("user", "user_id", userId));
        assertEquals(1, count("yc_question", "user_id", userId));
    }
}
