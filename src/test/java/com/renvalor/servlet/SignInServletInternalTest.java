/*
 * Tests the sign-in endpoint end to end, using the embedded web server from WebTestSupport and an
 * in-memory GreenMail SMTP server. Both servers are started once for the class and stopped after
 * it. Each test inserts a user row with insertUser, posts a form to /signin, and checks the JSON
 * answer against database rows read back with query and count. An extra servlet at /session-state
 * prints the session's user email and org id, so a test can read, through the same web.client that
 * posted the form, what sign-in put into the session. All tests share one database and one server,
 * so each test uses its own email address.
 */
package com.renvalor.servlet;

import static com.renvalor.WebTestSupport.count;
import static com.renvalor.WebTestSupport.insertUser;
import static com.renvalor.WebTestSupport.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.renvalor.WebTestSupport;
import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.util.CodecUtil;

import java.net.http.HttpResponse;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SignInServletInternalTest {

    private static final String PASSWORD = "s3cret-Pass";
    /**
     * The stored form the tests expect: the MD5 hex of the password, then Base64-encoded. Verified
     * accounts are inserted with it directly, and the plain-text test compares the rewritten
     * column against it.
     */
    private static final String STORED_PASSWORD = CodecUtil.base64Encode(CodecUtil.md5Hex(PASSWORD));

    private static WebTestSupport web;
    private static GreenMail greenMail;

    @BeforeClass
    public static void start() throws Exception {
        // GreenMail listens on the fixed ServerSetupTest SMTP port. That port goes into the
        // smtpPort system property before the web server is built and started, so the code under
        // test can read it when it sends mail.
        greenMail = new GreenMail(ServerSetupTest.SMTP);
        greenMail.start();
        System.setProperty("smtpPort", String.valueOf(ServerSetupTest.SMTP.getPort()));
        web = new WebTestSupport();
        // shows what the session holds after a sign-in
        web.context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
                User user = (User) req.getSession().getAttribute("user");
                Org org = (Org) req.getSession().getAttribute("org");
                resp.getWriter().print((user != null ? user.getEmail() : "") + "|" + (org != null ? org.getOrgId() : ""));
            }
        }), "/session-state");
        web.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The web server is stopped before the mail server, in the reverse of the start order.
        web.server.stop();
        greenMail.stop();
    }

    /**
     * Posts the url-encoded form and parses the body as JSON. A body that is not JSON makes the
     * JSONObject constructor throw, which fails the test.
     */
    private static JSONObject signIn(String form) throws Exception {
        return new JSONObject(web.postForm("/signin", form).body());
    }

    /**
     * Sends a plain GET to /session-state through the client that signed in, and returns the
     * printed "email|orgId" text.
     */
    private static String sessionState() throws Exception {
        return web.client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(web.url("/session-state"))).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    public void signInWithoutFieldsAsksForThem() throws Exception {
        // An empty form is expected to report both missing fields in one message: email first,
        // then password, joined by ", ".
        JSONObject answer = signIn("");
        assertEquals(false, answer.getBoolean("status"));
        assertEquals("Please enter email address, Please enter password", answer.getString("message"));
    }

    @Test
    public void verifiedUserSignsInToGCeasy() throws Exception {
        // The last argument is true for the accounts the test names call verified, and false in
        // the unverified test.
        int userId = insertUser("signin-gc@mail.example", STORED_PASSWORD, true);

        JSONObject answer = signIn("emailId=signin-gc@mail.example&password=" + PASSWORD + "&app=GC_EASY");

        assertEquals(true, answer.getBoolean("status"));
        // Only the email half is checked here, because the org part of the session is not asserted
        // for this app value.
        assertTrue(sessionState().startsWith("signin-gc@mail.example|"));
        // A successful sign-in is expected to create a gc_threshold row with a 5000 max pause and
        // a 95 throughput, and an api_access row holding a key.
        assertEquals(5000f, ((Number) query("SELECT max_pause FROM gc_threshold WHERE user_id = ?", userId)).floatValue(), 0f);
        assertEquals(95f, ((Number) query("SELECT throughput FROM gc_threshold WHERE user_id = ?", userId)).floatValue(), 0f);
        assertNotNull(query("SELECT api_key FROM api_access WHERE user_id = ?", userId));
    }

    @Test
    public void verifiedUserWithoutOrgGetsOneOnYCrashCloud() throws Exception {
        int userId = insertUser("signin-ycc@mail.example", STORED_PASSWORD, true);

        JSONObject answer = signIn("emailId=signin-ycc@mail.example&password=" + PASSWORD + "&app=YCC");

        assertEquals(true, answer.getBoolean("status"));
        // For this app value, a user without an org gets a new org in which they are admin and
        // whose invitation_status is 'n/a'.
        Number orgId = (Number) query("SELECT org_id FROM user_org WHERE user_id = ? AND is_yc_admin = TRUE AND invitation_status = 'n/a'", userId);
        assertNotNull(orgId);
        assertEquals("signin-ycc", query("SELECT org_name FROM org WHERE org_id = ?", orgId));
        // The new org must be recorded as the last visited org and must also be the org stored in
        // the session.
        assertEquals(orgId.intValue(), ((Number) query("SELECT last_visited_org_id FROM user WHERE user_id = ?", userId)).intValue());
        assertEquals("signin-ycc@mail.example|" + orgId, sessionState());
    }

    @Test
    public void plainTextPasswordIsStoredBackAsBase64OfMD5AndRememberMeSetsTheCookie() throws Exception {
        // The user is stored with the raw password, so sign-in has to match it in plain text and
        // then rewrite the column in the hashed form.
        int userId = insertUser("signin-plain@mail.example", PASSWORD, true);

        // Posts through postForm directly instead of signIn, because the response headers are
        // needed to find the cookie.
        HttpResponse<String> response = web.postForm("/signin", "emailId=signin-plain@mail.example&password=" + PASSWORD + "&rememberMe=true");

        assertEquals(true, new JSONObject(response.body()).getBoolean("status"));
        assertEquals(STORED_PASSWORD, query("SELECT password FROM user WHERE user_id = ?", userId));
        // get() throws when no REMEMBER_ME cookie was set, which fails the test. The value is cut
        // between the "=" and the first ';', so at least one cookie attribute is assumed to follow
        // it.
        String cookie = response.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("REMEMBER_ME=")).findFirst().get();
        assertEquals(cookie.substring("REMEMBER_ME=".length(), cookie.indexOf(';')), query("SELECT cookie_id FROM user WHERE user_id = ?", userId));
        // Exactly one api_access row is expected for this user after sign-in.
        assertEquals(1, count("api_access", "user_id", userId));
    }

    @Test
    public void unverifiedUserIsMailedTheVerificationLink() throws Exception {
        int userId = insertUser("signin-unverified@mail.example", STORED_PASSWORD, false);

        // the link names the application's address of the settings, not the request's host
        System.setProperty("appUrl", "https://app.example");
        JSONObject answer;
        // The finally block clears appUrl even if the request throws, so later tests do not build
        // links from it.
        try {
            answer = signIn("emailId=signin-unverified@mail.example&password=" + PASSWORD + "&app=FAST_THREAD");
        } finally {
            System.clearProperty("appUrl");
        }

        assertEquals(true, answer.getBoolean("status"));
        assertTrue(answer.getString("message").contains("We have sent a verification link to <span id=\"resend-link\">signin-unverified@mail.example</span>"));
        // Waits up to 5000 ms for one message to arrive, and returns false on timeout.
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        // Takes the first message GreenMail holds for the mail.example domain.
        MimeMessage mail = greenMail.getReceivedMessagesForDomain("mail.example")[0];
        assertEquals("signin-unverified@mail.example", mail.getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(mail).contains("https://app.example/verify?userId=" + userId + "&app=FAST_THREAD"));
        // An unverified sign-in is expected to create no api_access row.
        assertEquals(0, count("api_access", "user_id", userId));
    }

    @Test
    public void unknownAccountAndWrongPasswordAreRefused() throws Exception {
        insertUser("signin-wrong@mail.example", STORED_PASSWORD, true);

        // An unknown email and a wrong password must produce different refusal messages.
        JSONObject unknown = signIn("emailId=nobody-here@mail.example&password=x");
        assertEquals(false, unknown.getBoolean("status"));
        assertEquals("Sorry! Your account doesn't exist", unknown.getString("message"));

        JSONObject wrong = signIn("emailId=signin-wrong@mail.example&password=not-it");
        assertEquals(false, wrong.getBoolean("status"));
        assertEquals("Sorry! Your password is incorrect", wrong.getString("message"));
    }
}
