/*
 * Drives the update-user-information endpoint over HTTP and checks the user row in the database
 * afterwards. The passing cases set up three things in order: a user row from insertUser, a
 * session signed in as that user through /signin, and the X-Purchased header, which makes the
 * filter put AUTH_KEY into that same session. The query string carries the Base64 app name in a
 * and the AES-encrypted plan in planType. The JSON body names the user and the fields to write.
 */
package com.renvalor.common.servlet;

import static com.renvalor.WebTestSupport.insertUser;
import static com.renvalor.WebTestSupport.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvalor.WebTestSupport;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.jetty.servlet.FilterHolder;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UpdateUserInformationServlet2Test {

    /**
     * Shared by every test, so the client's cookie jar and its session carry over between tests.
     */
    private static WebTestSupport web;

    @BeforeClass
    public static void start() throws Exception {
        web = new WebTestSupport();
        // stands for the purchase flow, which puts authKey in the session before the update
        web.context.addFilter(new FilterHolder((req, resp, chain) -> {
            // Only the presence of the header counts, and its value is ignored. getSession(true)
            // makes a session when the request has none.
            if (((HttpServletRequest) req).getHeader("X-Purchased") != null) {
                ((HttpServletRequest) req).getSession(true).setAttribute(UpdateUserInformationServlet2.AUTH_KEY, "paid");
            }
            chain.doFilter(req, resp);
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        // The filter is added before start(), so it is in place from the first request.
        web.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        web.server.stop();
    }

    /** A plan value encrypted as the README says: AES/ECB/PKCS5Padding, key = SHA-256 of the key string. */
    private static String encryptPlan(String plan) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key is the 32-byte SHA-256 digest of the key string, which gives AES-256. ECB uses
        // no IV, so init takes none.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DigestUtils.sha256("YOUR_AES_KEY"), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plan.getBytes(StandardCharsets.UTF_8)));
    }

    private static HttpResponse<String> send(String query, String body, boolean purchased) throws Exception {
        // With an empty array, post adds no extra headers.
        String[] headers = purchased ? new String[] {"X-Purchased", "yes"} : new String[0];
        return web.post("/update-user-information?" + query, "application/json", body.getBytes(StandardCharsets.UTF_8), headers);
    }

    private static JSONObject update(String query, String body, boolean purchased) throws Exception {
        return new JSONObject(send(query, body, purchased).body());
    }

    /** Signs the user in, so that the session holds the user whose plan is bought. */
    private static void signIn(String email) throws Exception {
        // The password x matches what insertUser stored. The session cookie from this call stays
        // in the client's cookie jar for the update that follows.
        assertEquals(true, new JSONObject(web.postForm("/signin", "emailId=" + email + "&password=x").body()).getBoolean("status"));
    }

    private static String params(App app, String plan) throws Exception {
        // Both values are URL-encoded because Base64 output can hold +, / and =, which would
        // otherwise change meaning in a query string.
        return "a=" + URLEncoder.encode(CodecUtil.base64Encode(app.toString()), "UTF-8") + "&planType=" + URLEncoder.encode(encryptPlan(plan), "UTF-8");
    }

    @Test
    public void purchasedProPlanAndProfileAreWritten() throws Exception {
        int userId = insertUser("update-gc@mail.example", "x", true);
        signIn("update-gc@mail.example");
        // The quote and backslash check that the name is stored verbatim and not altered by
        // escaping along the way.
        String body = new JSONObject().put("userId", userId).put("name", "O\"Brien \\ Co").put("enterprise", "Acme")
                .put("phoneNum", "+1 555").put("stripeCustomerId", "cus_1").toString();

        HttpResponse<String> response = send(params(App.GC_EASY, "PRO"), body, true);
        JSONObject answer = new JSONObject(response.body());

        assertEquals(true, answer.getBoolean("status"));
        assertTrue(response.headers().firstValue("Content-Type").get().toLowerCase().contains("charset=utf-8"));
        assertEquals("PREMIUM", query("SELECT user_type FROM user WHERE user_id = ?", userId));
        assertEquals("O\"Brien \\ Co", query("SELECT name FROM user WHERE user_id = ?", userId));
        assertEquals("Acme", query("SELECT enterprise FROM user WHERE user_id = ?", userId));
        assertEquals("+1 555", query("SELECT phone_num FROM user WHERE user_id = ?", userId));
        assertEquals("cus_1", query("SELECT stripe_customer_id FROM user WHERE user_id = ?", userId));
    }

    @Test
    public void otherAppsGetTheirOwnUserTypeAndSubscription() throws Exception {
        int userId = insertUser("update-ft@mail.example", "x", true);
        signIn("update-ft@mail.example");
        String body = new JSONObject().put("userId", userId).put("stripeSubscriptionId", "sub_9").toString();

        // The BASIC plan for FAST_THREAD is expected to land as PREMIUM_PP in ft_user_type.
        JSONObject answer = update(params(App.FAST_THREAD, "BASIC"), body, true);

        assertEquals(true, answer.getBoolean("status"));
        assertEquals("PREMIUM_PP", query("SELECT ft_user_type FROM user WHERE user_id = ?", userId));
        // user_type stays at the PREMIUM that insertUser wrote, and the subscription goes only to
        // the ft_ column.
        assertEquals("PREMIUM", query("SELECT user_type FROM user WHERE user_id = ?", userId));
        assertEquals("sub_9", query("SELECT ft_stripe_subscription_id FROM user WHERE user_id = ?", userId));
        assertNull(query("SELECT stripe_subscription_id FROM user WHERE user_id = ?", userId));
    }

    @Test
    public void withoutAuthKeyOrRequiredFieldsNothingIsWritten() throws Exception {
        int userId = insertUser("update-denied@mail.example", "x", true);
        String body = new JSONObject().put("userId", userId).put("name", "Changed").toString();

        // Built by hand without X-Purchased, so the filter adds no AUTH_KEY, though the same
        // client still sends its cookies.
        JSONObject denied = new JSONObject(web.client.send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create(web.url("/update-user-information?" + params(App.GC_EASY, "PRO"))))
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString()).body());
        assertEquals(false, denied.getBoolean("status"));
        assertEquals("Sorry! Access Denied", denied.getString("message"));

        // A missing a parameter gives INVALID_REQUEST, and so does a body without userId on the
        // next line.
        assertEquals(UpdateUserInformationServlet2.INVALID_REQUEST, update("planType=x", body, true).getString("message"));
        assertEquals(UpdateUserInformationServlet2.INVALID_REQUEST, update(params(App.GC_EASY, "PRO"), "{\"name\":\"Changed\"}", true).getString("message"));
        // None of the refused calls changed the name that insertUser set.
        assertEquals("Test", query("SELECT name FROM user WHERE user_id = ?", userId));

        // another user's record, with the plan bought by the signed-in user
        insertUser("update-buyer@mail.example", "x", true);
        signIn("update-buyer@mail.example");
        // A signed-in buyer who holds AUTH_KEY still can't write to a different user's userId.
        assertEquals("Sorry! Access Denied", update(params(App.GC_EASY, "PRO"), body, true).getString("message"));
        assertEquals("Test", query("SELECT name FROM user WHERE user_id = ?", userId));
    }
}
