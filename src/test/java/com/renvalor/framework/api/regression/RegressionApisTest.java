/*
 * Calls the /rt regression endpoints over HTTP with RTFilter's rtApis setting on, and checks each
 * JSON answer and the database rows behind it. The setting is turned on before the web server
 * starts. Before each test, every account from RTUtil's list and this class's own account is
 * deleted. That lets each test first see the "doesn't exist" answer and then build the users and
 * rows it needs.
 */
package com.renvalor.framework.api.regression;

import static com.renvalor.WebTestSupport.count;
import static com.renvalor.WebTestSupport.insertUser;
import static com.renvalor.WebTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvalor.WebTestSupport;
import com.renvalor.framework.servlet.regression.RTFilter;
import com.renvalor.util.RTUtil;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The regression APIs with rtApis=true, through RTFilter as web.xml maps it.
 */
public class RegressionApisTest {

    /**
     * An account outside RTUtil's list; the trial test uses it, and noTestAccounts deletes it as
     * well.
     */
    private static final String REGRESSION_ACCOUNT = "regression-account@mail.example";

    private static WebTestSupport web;

    @BeforeClass
    public static void start() throws Exception {
        // Set before start so the filter already lets the /rt paths through when the server comes
        // up.
        System.setProperty(RTFilter.RT_APIS, "true");
        web = new WebTestSupport().start();
    }

    @AfterClass
    public static void stop() throws Exception {
        web.server.stop();
    }

    @Before
    public void noTestAccounts() throws Exception {
        // Only user rows are deleted here. Rows in other tables that are left from earlier runs
        // keep their old user ids.
        for (String email : RTUtil.getTestEmailIds()) {
            update("DELETE FROM user WHERE email = ?", email);
        }
        update("DELETE FROM user WHERE email = ?", REGRESSION_ACCOUNT);
    }

    private static JSONObject call(String path) throws Exception {
        // Posts an empty form and parses the body as JSON; each endpoint answers with status,
        // reason and description fields.
        return new JSONObject(web.postForm(path, "").body());
    }

    @Test
    public void cloudAccountVerificationListsTheTestAccountsPresent() throws Exception {
        // With no test accounts present, the endpoint answers with a reason instead of an id list.
        assertEquals("Sorry! User doesn't exist.", call("/rt/cloud-account-verification").getString("reason"));

        int cloudId = insertUser(RTUtil.TEST_EMAIL, "x", true);
        int corporateId = insertUser(RTUtil.REGRESSION_TEST_EMAIL_CORPORATE, "x", true);
        JSONObject answer = call("/rt/cloud-account-verification");

        assertEquals(true, answer.getBoolean("status"));
        // The description is itself a JSON string whose "ids" array holds "email#userId" entries,
        // the cloud account before the corporate one.
        assertEquals("[\"" + RTUtil.TEST_EMAIL + "#" + cloudId + "\",\"" + RTUtil.REGRESSION_TEST_EMAIL_CORPORATE + "#" + corporateId + "\"]",
                new JSONObject(answer.getString("description")).getJSONArray("ids").toString());
    }

    @Test
    public void trialInstructionAnswersTheTrialIdOfTheApp() throws Exception {
        assertEquals("Sorry! User doesn't exist.", call("/rt/trial-instruction?app=FAST_THREAD").getString("reason"));

        int userId = insertUser(REGRESSION_ACCOUNT, "x", true);
        // A GC_EASY trial is inserted first, so the answer must be chosen by app rather than by
        // taking the user's first trial.
        update("INSERT INTO trial (user_id, product) VALUES (?, 'GC_EASY')", userId);
        int trialId = update("INSERT INTO trial (user_id, product) VALUES (?, 'FAST_THREAD')", userId);

        JSONObject answer = call("/rt/trial-instruction?app=FAST_THREAD");
        assertEquals(true, answer.getBoolean("status"));
        // update returns the new row's id, which the endpoint must report as trialId.
        assertEquals(trialId, new JSONObject(answer.getString("description")).getInt("trialId"));

        // The user has no HEAP_HERO trial, so status is false with FAILED_MSG.
        JSONObject noTrial = call("/rt/trial-instruction?app=HEAP_HERO");
        assertEquals(false, noTrial.getBoolean("status"));
        assertEquals(RTTrialInstructionServlet.FAILED_MSG, noTrial.getString("reason"));
    }

    @Test
    public void deleteRemovesTheTestAccountsAndTheirRows() throws Exception {
        assertEquals(RTDeleteUserServlet.DOESNOT_EXIST, call("/rt/delete-user").getString("reason"));

        int userId = insertUser(RTUtil.REGRESSION_TEST_EMAIL, "x", true);
        // Each table gets one row tied to the user by user_id, and the settings history below is
        // tied by last_updated_user, so deletion must cover both kinds of key.
        String[] tables = {"api_access", "gc_report", "ft_report", "trial", "gc_threshold", "bill", "yc_answer", "yc_comment",
            "yc_question", "yc_reaction", "user_org", "ac_answer", "ac_question", "ac_content", "ft_my_pattern"};
        for (String table : tables) {
            update("INSERT INTO " + table + " (user_id) VALUES (?)", userId);
        }
        update("INSERT INTO ycc_app_settings_history (last_updated_user) VALUES (?)", userId);

        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write("a body\nthat is read first\n".getBytes());
        }
        // The body is gzipped and labelled with Content-Encoding gzip; the endpoint still deletes
        // and answers, so a compressed body doesn't stop it.
        JSONObject answer = new JSONObject(web.post("/rt/delete-user", "text/plain", gzipped.toByteArray(), "Content-Encoding", "gzip").body());

        assertEquals(true, answer.getBoolean("status"));
        // The reason names each deleted address followed by SUCCESS_MSG.
        assertTrue(answer.getString("reason").contains(RTUtil.REGRESSION_TEST_EMAIL + RTDeleteUserServlet.SUCCESS_MSG));
        assertEquals(0, count("user", "user_id", userId));
        for (String table : tables) {
            assertEquals(table, 0, count(table, "user_id", userId));
        }
        assertEquals(0, count("ycc_app_settings_history", "last_updated_user", userId));
    }
}
