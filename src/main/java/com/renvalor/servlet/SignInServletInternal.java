/*
 * Signs in a user from the `emailId`, `password` and optional `rememberMe` request parameters and
 * always answers with a JSON `Response`. `doGet` and `doPost` both call `doProcess`. It validates
 * input, loads the user by email and compares the password against the stored value. Two stored
 * forms are accepted: Base64 of an MD5 hex digest, or plain text. A plain-text match rewrites the
 * stored value into the first form. Unverified users get a verification link instead of a login.
 * Verified users are logged in and can get a remember-me cookie.
 */
package com.renvalor.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.lang.util.ContentProvider;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SignupInitManager;
import com.renvalor.util.SignupUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignInServletInternal extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(SignInServletInternal.class);

    /**
     * Any exception escaping `doProcess`, such as a failure in `getWriter`, is logged here and not
     * rethrown.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            doProcess(request, response);
        } catch (Exception e) {
            s_logger.error("Failed to signin - " + ExceptionUtil.getDetails(e));
        }
    }


    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        try {
            doProcess(request, response);
        } catch (Exception e) {
            s_logger.error("Failed to signin - " + ExceptionUtil.getDetails(e));
        }
    }


    /**
     * Every exit path, including early returns and caught exceptions, prints `res` as JSON in the
     * finally block.
     */
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException{
        Response res = new Response();
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        // The writer is obtained before the try block so that the finally block can always use it.
        PrintWriter out = response.getWriter();

        // The date format applies to any Date fields Gson finds while serialising `res`.
        Gson gson = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
                            .create();
        // `getSession(true)` creates an HTTP session if none exists, before any check runs.
        try {
            // 0. Get sessionId
            request.getSession(Boolean.TRUE);

            // 1. Fetch input params
            String email = request.getParameter("emailId");
            String password = request.getParameter("password");
            // Only the exact lowercase string "true" enables remember-me; "TRUE" or a missing
            // parameter gives false.
            boolean rememberMe = "true".equals(request.getParameter("rememberMe"));

            App app = App.getApp(request);

            // 2. Load content provider
            ContentProvider cp = new ContentProvider("gc-signin-modal", request);

            // 3. Validate input params
            boolean isInputValid = SignupUtil.isSignInInputValid(email, password, app, cp, res);
            // `SignupUtil.isSignInInputValid` is given `res`, so the message sent for invalid
            // input comes from that call.
            if (!isInputValid) {
                return;
            }

            // 4. Authenticate
            UserDAO userDao = new UserDAO();
            User userData = userDao.selectByEmail(email);
            if (userData == null) {
                res.setMessage(cp.getContent("Sorry! Your account doesn't exist"));
                res.setStatus(Boolean.FALSE);
                return;
            }

            String dbPassword = userData.getPassword();
            // A stored password that `StringUtil.isValid` rejects is reported as an incorrect
            // password, not as an error.
            if (!StringUtil.isValid(dbPassword)) {
                res.setMessage(cp.getContent("Sorry! Your password is incorrect"));
                res.setStatus(Boolean.FALSE);
                return;
            }

            // A stored value that is Base64 is decoded to the hex digest it is expected to hold.
            // Anything else is compared as it stands.
            boolean isBase64 = CodecUtil.isBase64(dbPassword);
            String decodePassword = dbPassword;
            if (isBase64) {
                decodePassword = CodecUtil.base64Decode(dbPassword);
            }

            // In the hashed form, the stored value is Base64 of a 32-character MD5 hex string.
            // Decoding it gives that hex string, which must equal `md5Hex` of the input. If a
            // plain-text password happens to look like Base64, the decoded text will not match,
            // and the else branch compares the input against the undecoded `dbPassword`.
            String inputPasswordMD5 = CodecUtil.md5Hex(password);

            // Md5
            if (inputPasswordMD5.equals(decodePassword)) {
                // An unverified user with a correct password gets a new verification link and
                // status TRUE but no login. The return also skips the remember-me step.
                if (!userData.isVerified()) {
                    SignupServletInternal.sendVerificationLink(userData.getEmail(), userData.getName(), userData.getUserId(), request, app.toString());

                    Map<String, Object> inputMap = new HashMap<>();
                    inputMap.put("email", userData.getEmail());

                    // `TextBuilder.buildText` fills the `@{email}` placeholder from `inputMap`.
                    res.setMessage(TextBuilder.buildText("<h1 class=\"split-message-heading txt-center word-break\">                        We have sent a verification link to <span id=\"resend-link\">@{email}</span>.                    </h1>                    <div class=\"form-text-line txt-center\">                    <p>                        Please click on that link to verify your account.                    </p>                    </div>                    <div class=\"form-text-line txt-center\">                    <p>                        Didn't get an email? <a onclick=\"resend()\" class=\"hyperlink cursor-p\">Send Again</a>                    </p>                    </div>", inputMap));
                    res.setStatus(Boolean.TRUE);
                    return;
                }

                SignupInitManager.loginInit(userData, request);
                res.setStatus(Boolean.TRUE);
            } else {
                // Plain text
                if (!password.equals(dbPassword)) {
                    // This is the plain-text fallback: the input must equal the stored string
                    // exactly.
                    res.setMessage(cp.getContent("Sorry! Your password is incorrect"));
                    res.setStatus(Boolean.FALSE);
                    return;
                }

                // 4a. Update MD5 and base64 in DB
                String md5Pwd = CodecUtil.md5Hex(dbPassword);
                String base64Pwd = CodecUtil.base64Encode(md5Pwd);
                userDao.updatePasswordByUserId(base64Pwd, userData.getUserId());

                if (!userData.isVerified()) {
                    SignupServletInternal.sendVerificationLink(userData.getEmail(), userData.getName(), userData.getUserId(), request, app.toString());

                    Map<String, Object> inputMap = new HashMap<>();
                    inputMap.put("email", userData.getEmail());

                    res.setMessage(TextBuilder.buildText("<h1 class=\"split-message-heading txt-center word-break\">                        We have sent a verification link to <span id=\"resend-link\">@{email}</span>.                    </h1>                    <div class=\"form-text-line txt-center\">                    <p>                        Please click on that link to verify your account.                    </p>                    </div>                    <div class=\"form-text-line txt-center\">                    <p>                        Didn't get an email? <a onclick=\"resend()\" class=\"hyperlink cursor-p\">Send Again</a>                    </p>                    </div>", inputMap));
                    res.setStatus(Boolean.TRUE);
                    return;
                }

                SignupInitManager.loginInit(userData, request);
                res.setStatus(Boolean.TRUE);
            }

            // 5. Generate remember me cookie
            if (rememberMe) {
                // This step is reached only for verified users, from either branch. A random UUID
                // becomes the cookie value and is also saved against the user.
                String cookieId = UUID.randomUUID().toString();
                SignupUtil.addCookie(response, cookieId, SignupUtil.COOKIE_AGE_IN_DAYS);
                userDao.updateCookieId(userData.getUserId(), cookieId);
            }

        } catch (IllegalArgumentException ie) {
            // An IllegalArgumentException's own message is returned to the client, while any other
            // exception yields `SignupUtil.GENERIC_ERROR`.
            s_logger.error("Failed to authenticate user " + ExceptionUtil.getDetails(ie));
            res.setMessage(ie.getMessage());
            res.setStatus(Boolean.FALSE);
            return;
        } catch (Exception e) {
            s_logger.error("Failed to authenticate the user: "+ExceptionUtil.getDetails(e));
            res.setMessage(SignupUtil.GENERIC_ERROR);
            res.setStatus(Boolean.FALSE);
            return;
        } finally {
            // Because this runs in finally, the JSON is written even after the returns above.
            out.print(gson.toJson(res));
            out.flush();
        }
    }
}
