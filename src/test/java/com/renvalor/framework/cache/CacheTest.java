/*
 * Exercises the cache layer: expiry of a plain Cache entry after its TTL, and reloading of a
 * cached threshold flag once its TTL passes. It also checks API access looked up both by user id
 * and by key, and what CachePrototype.main prints. The threshold test shortens the shared TTL and
 * restores Cache.DEFAULT_TTL in finally, so the other tests keep the default.
 */
package com.renvalor.framework.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvalor.WebTestSupport;
import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.dao.OrgDAO;
import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class CacheTest {

    @Test
    public void entriesAreReadBackThenRemovedAfterTheirTTL() throws Exception {
        // With a TTL of 100, the entry is read back at once and is gone after sleeping 400 ms.
        Cache<String, String> cache = new Cache<>(100);
        cache.add("key", "value");
        assertEquals("value", cache.read("key"));
        Thread.sleep(400);
        assertNull(cache.read("key"));
        // Shut down once the test is done with the cache.
        cache.shutdown();
    }

    @Test
    public void deviceGenericErrorIsReadAgainOnceItsTTLHasPassed() throws Exception {
        Org org = new Org();
        org.setOrgId(new OrgDAO().insert("cache-org", 0, 0));
        // A threshold row whose generic-error flag starts false for the new org; the request's
        // session carries the org that the flag is looked up by.
        new YCThresholdDAO().insert(org.getOrgId(), null, "1", "2", "3", "4", "5", "6", false);
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.getSession().setAttribute(CloudUtil.ORG, org);
        // A short TTL of 200 so the changed flag shows up within the polling window below.
        CacheYCThreshold.ycInit(200);
        try {
            // The first read loads and caches false before the row is changed.
            assertFalse(CacheYCThreshold.isDeviceGenericErrorEnabled(request));
            WebTestSupport.update("UPDATE ycc_threshold SET genric_error = TRUE WHERE org_id = ?", org.getOrgId());
            // asked more often than the TTL, the flag still follows the database once the TTL has passed
            boolean enabled = false;
            // Polls every 50 ms for up to 2000 ms and stops as soon as the flag reads true; a flag
            // that never reloads fails the assertion.
            for (long end = System.currentTimeMillis() + 2000; !enabled && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
                enabled = CacheYCThreshold.isDeviceGenericErrorEnabled(request);
            }
            assertTrue(enabled);
        } finally {
            CacheYCThreshold.ycInit(Cache.DEFAULT_TTL);
        }
    }

    @Test
    public void apiAccessIsFoundByUserIdAndByKey() throws Exception {
        int userId = WebTestSupport.insertUser("cache-api@mail.example", "x", true);
        // The miss before the row exists doesn't stick: the same user id is found once the row is
        // inserted.
        assertNull(CacheAPIAccess.getAPIAccessByUserId(userId));
        new APIAccessDAO().insert(userId, "cache-key-" + userId, 20, 24, "127.0.0.1");

        assertEquals("cache-key-" + userId, CacheAPIAccess.getAPIAccessByUserId(userId).getApiKey());
        assertEquals(userId, CacheAPIAccess.getAPIAccessByAPIKey("cache-key-" + userId).getUserId());
        // An unknown key gives null rather than an exception.
        assertNull(CacheAPIAccess.getAPIAccessByAPIKey("no-such-key"));
    }

    @Test
    public void prototypeMainPrintsTheFirstValue() {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture the printed value and restored in finally, even if main
        // throws.
        System.setOut(new PrintStream(printed));
        try {
            CachePrototype.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        // trim drops the line separator that println adds.
        assertEquals("0.0", printed.toString().trim());
    }
}
