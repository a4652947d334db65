/*
 * Tests SignupUtil's input checks. The overload taking a request throws IllegalArgumentException
 * listing every missing field. The overload taking a Response returns false and writes the problem
 * into it. Email rules, company-name extraction and cookie lookup are checked too.
 */
package com.renvalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renvalor.entity.Response;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class SignupUtilTest {

    @Test
    public void signUpInputThrowsEveryMissingFieldAndSparesTestAccountsTheCaptcha() {
        try {
            // Four missing values are expected to come back together in one message, in the order
            // name, password, terms, captcha.
            SignupUtil.isInputValid(null, "someone@mail.example", "", "Acme", null, null, (javax.servlet.http.HttpServletRequest) null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Please enter name, Please enter password, Please accept terms & conditions, Please select captcha", e.getMessage());
        }
        // The test email passes even with no captcha and a null request.
        assertTrue(SignupUtil.isInputValid("n", RTUtil.TEST_EMAIL, "p", "Acme", "on", null, (javax.servlet.http.HttpServletRequest) null));
    }

    @Test
    public void signUpInputWithResponseSetsTheMessage() {
        Response res = new Response();
        // A missing email is reported through the Response: its message is set and its status is
        // false.
        assertFalse(SignupUtil.isInputValid("n", "", "p", "on", "captcha", null, res));
        assertEquals("Please enter email address", res.getMessage());
        assertFalse(res.isStatus());
        assertTrue(SignupUtil.isInputValid("n", "someone@mail.example", "p", "on", "captcha", null, new Response()));
    }

    @Test
    public void signInInputNamesMissingPassword() {
        Response res = new Response();
        // A blank password of a single space counts as missing.
        assertFalse(SignupUtil.isSignInInputValid("someone@mail.example", " ", App.GC_EASY, res));
        assertEquals("Please enter password", res.getMessage());
        assertTrue(SignupUtil.isSignInInputValid("someone@mail.example", "p", App.GC_EASY, new Response()));
    }

    @Test
    public void emailRules() {
        // A plus tag and nested subdomains are accepted. A one-letter top-level domain is refused.
        assertTrue(SignupUtil.validateEmail("first+tag.last@sub.mail.example"));
        assertFalse(SignupUtil.validateEmail("no-at-sign.example"));
        assertFalse(SignupUtil.validateEmail("user@host.c"));
        // The company name is the label after '@', up to the first dot. A null email gives null.
        assertEquals("acme", SignupUtil.getCompanyName("jo@acme.example"));
        assertNull(SignupUtil.getCompanyName(null));
        // A free-mail domain marks a customer as not serious. isCorporateEmailId is true for
        // renvalor.example and false for yahoo.com.
        assertFalse(SignupUtil.isSeriousCustomer("jo@gmail.com"));
        assertTrue(SignupUtil.isSeriousCustomer("jo@acme.example"));
        assertTrue(SignupUtil.isCorporateEmailId("jo@renvalor.example"));
        assertFalse(SignupUtil.isCorporateEmailId("jo@yahoo.com"));
    }

    @Test
    public void cookieValueIsFoundByName() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // A request with no cookies gives null. Among several cookies, the one with the matching
        // name is picked.
        assertNull(SignupUtil.getCookieValue(request, SignupUtil.COOKIE_NAME));
        request.setCookies(new Cookie("other", "1"), new Cookie(SignupUtil.COOKIE_NAME, "abc"));
        assertEquals("abc", SignupUtil.getCookieValue(request, SignupUtil.COOKIE_NAME));
    }
}
