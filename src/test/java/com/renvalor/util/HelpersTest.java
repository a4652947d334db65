/*
 * Unit tests for helpers in TextUtil, User.getEmailPrefix, MenuItem and the per-thread TContext.
 * Requests are Spring MockHttpServletRequest objects, so no server runs.
 */
package com.renvalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.entity.User;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class HelpersTest {

    @Test
    public void urlPrefixesClimbOneLevelPerNesting() {
        // The servlet path "/a/b/page" sits two folders deep, so the prefix climbs twice with
        // "../../". A top-level "/page" needs no prefix.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/a/b/page");
        request.setServletPath("/a/b/page");
        assertEquals("../../", TextUtil.getUrlPrefix(request));
        assertEquals("../../x.css", TextUtil.getURLWithPrefix(request, "x.css"));
        assertEquals("", TextUtil.buildPrefix("/page"));

        // The forward-request prefix depends on the server name: localhost gives one level and any
        // other host gives two. The question-detail parameter adds a third level.
        request.setServerName("localhost");
        assertEquals("../", TextUtil.getUrlPrefixByForwardRequestURI(request));
        request.setServerName("tool.example");
        assertEquals("../../", TextUtil.getUrlPrefixByForwardRequestURI(request));
        request.setParameter(TextUtil.ISQUESTIONDETAILPAGE, TextUtil.QUESTION_DETAILPAGE_TRUE);
        assertEquals("../../../", TextUtil.getUrlPrefixByForwardRequestURI(request));
    }

    @Test
    public void maskingHidesPasswordsWhollyAndOthersByPercentage() {
        // A key containing "password" is masked whole, whatever the percentage. For "user" at 30%,
        // 6 × 0.3 = 1.8, and two leading characters are masked. A null percentage masks nothing,
        // and a null key gives NOT_REPORTED.
        assertEquals("******", TextUtil.getMaskData("db.password", "secret", null, 10.0));
        assertEquals("**cret", TextUtil.getMaskData("user", "secret", null, 30.0));
        assertEquals("secret", TextUtil.getMaskData("user", "secret", null, null));
        assertEquals(TextUtil.NOT_REPORTED, TextUtil.getMaskData(null, "secret", null, null));
    }

    @Test
    public void textRules() {
        // A leading plus and a single decimal point are accepted. A second point or a leading
        // minus makes the text non-numeric.
        assertTrue(TextUtil.isNumeric("+3.5"));
        assertFalse(TextUtil.isNumeric("3.3.0"));
        assertFalse(TextUtil.isNumeric("-1"));
        // Only the last "-" is replaced. Text without the separator comes back unchanged.
        assertEquals("a-b-c_d", TextUtil.replaceLastStringOccurance("a-b-c-d", "-", "_"));
        assertEquals("abc", TextUtil.replaceLastStringOccurance("abc", "-", "_"));
        // With the flag false and a limit of 10, seven characters plus "..." make exactly 10. Text
        // shorter than the limit is returned as is, and with the flag true the cut text ends in a
        // "read more..." span.
        assertEquals("abcdefg...", TextUtil.trimStr("abcdefghijklmnop", 10, false));
        assertEquals("short", TextUtil.trimStr("short", 10, true));
        assertEquals("abcdefg <span class=\"green\">read more...</span>", TextUtil.trimStr("abcdefghijklmnopqrstu", 20, true));
        assertEquals("Hello world", TextUtil.removeHTML("<p>Hello <b>world</b></p>"));
        assertEquals("a-b.c d", TextUtil.removeNonAlphanumeric("a-b.c d!@#"));
        assertEquals("jo.doe", TextUtil.getNameFromEmail("jo.doe@mail.example"));
        assertEquals("", TextUtil.getNameFromEmail("no-at-sign"));
        // With the flag true, escaped quotes are unescaped and the pieces are joined into one
        // line.
        assertEquals("{\"a\":1}", TextUtil.makeSingleLine(Arrays.asList("{\\\"a\\\"", ":1}"), true));
        // The escaped path is checked by round-tripping it through a real JSON parse, so
        // backslashes and quotes must survive.
        assertEquals("C:\\gc \"x\"\\", new JSONObject("{\"p\":\"" + TextUtil.escapeJSON("C:\\gc \"x\"\\") + "\"}").getString("p"));
        assertEquals("&quot;&lt;b&gt;", TextUtil.encodeSpecialCharacters("\"<b>"));
        assertEquals("", TextUtil.encodeSpecialCharacters(null));
        // Zero itself is not treated as having a zero after the decimal point. Only whole non-zero
        // values such as 9.0 are.
        assertTrue(TextUtil.hasZeroAfterDecimal(9.0));
        assertFalse(TextUtil.hasZeroAfterDecimal(0));
        assertFalse(TextUtil.hasZeroAfterDecimal(2.5));
        // Counts positions holding equal characters: a, b and d match, c and x do not, giving 3.
        assertEquals(3, TextUtil.findMatchingCharCount("abcd", "abxd"));
    }

    @Test
    public void emailPrefixIsTheTextBeforeTheLastAt() {
        User user = new User();
        user.setEmail("jo@team@mail.example");
        assertEquals("jo@team", user.getEmailPrefix());
        user.setEmail("no-at-sign");
        assertNull(user.getEmailPrefix());
        user.setEmail(null);
        assertNull(user.getEmailPrefix());
    }

    @Test
    public void menuItemsReadTheirType() {
        MenuItem child = new MenuItem(MenuItemType.MY_PROFILE, true, "./profile", MenuItem.NEWTAB);
        // An item built with children is a submenu. A null type gives empty UI text and no widget.
        MenuItem parent = new MenuItem(null, true, "#", Collections.singletonList(child), MenuItem.NONE, "menu");
        assertFalse(child.isSubMenu());
        assertTrue(parent.isSubMenu());
        assertEquals("", parent.uiText());
        assertFalse(parent.widget());
    }

    @Test
    public void contextIsKeptPerThread() throws Exception {
        // init and clear bracket the test so the context does not leak into other tests on this
        // thread.
        TContext.init();
        TContext.getTContext().put(TContext.IS_TEST, Boolean.TRUE);
        assertTrue(TContext.isTest());
        assertFalse(TContext.isSynch());

        // The result goes into a one-element array because a lambda can only capture effectively
        // final locals. join() ensures the write is seen before the assert.
        boolean[] otherThreadSees = new boolean[1];
        Thread other = new Thread(() -> otherThreadSees[0] = TContext.isTest());
        other.start();
        other.join();
        assertFalse(otherThreadSees[0]);
        TContext.clear();
        assertFalse(TContext.isTContextPresent());
    }
}
