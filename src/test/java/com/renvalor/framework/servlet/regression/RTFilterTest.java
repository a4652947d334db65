/*
 * Checks that RTFilter denies each regression endpoint when the rtApis setting is absent. The
 * setting is cleared before the server starts. Each /rt path must then answer status false with
 * ERR_REASON.
 */
package com.renvalor.framework.servlet.regression;

import static org.junit.Assert.assertEquals;

import com.renvalor.WebTestSupport;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Without rtApis=true (this class's JVM never sets it) every regression API is denied.
 */
public class RTFilterTest {

    private static WebTestSupport web;

    @BeforeClass
    public static void start() throws Exception {
        // Cleared before start so the filter sees no rtApis, even if another class in the same JVM
        // had set it.
        System.clearProperty(RTFilter.RT_APIS);
        web = new WebTestSupport().start();
    }

    @AfterClass
    public static void stop() throws Exception {
        web.server.stop();
    }

    @Test
    public void everyRegressionApiIsDenied() throws Exception {
        for (String path : new String[] {"/rt/cloud-account-verification", "/rt/trial-instruction", "/rt/delete-user"}) {
            // An empty form post; the denial comes back as JSON, not an HTTP error.
            JSONObject answer = new JSONObject(web.postForm(path, "").body());
            assertEquals(false, answer.getBoolean("status"));
            assertEquals(RTFilter.ERR_REASON, answer.getString("reason"));
        }
    }
}
