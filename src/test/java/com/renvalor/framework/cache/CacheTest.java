package com.renvalor.framework.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renvalor.WebTestSupport;
import com.renvalor.common.dao.APIAccessDAO;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CacheTest {

    @Test
    public void entriesAreReadBackThenRemovedAfterTheirTTL() throws Exception {
        Cache<String, String> cache = new Cache<>(100);
        cache.add("key", "value");
        assertEquals("value", cache.read("key"));
        Thread.sleep(400);
        assertNull(cache.read("key"));
        cache.shutdown();
    }

    @Test
    public void apiAccessIsFoundByUserIdAndByKey() throws Exception {
        int userId = WebTestSupport.insertUser("cache-api@mail.example", "x", true);
        assertNull(CacheAPIAccess.getAPIAccessByUserId(userId));
        new APIAccessDAO().insert(userId, "cache-key-" + userId, 20, 24, "127.0.0.1");

        assertEquals("cache-key-" + userId, CacheAPIAccess.getAPIAccessByUserId(userId).getApiKey());
        assertEquals(userId, CacheAPIAccess.getAPIAccessByAPIKey("cache-key-" + userId).getUserId());
        assertNull(CacheAPIAccess.getAPIAccessByAPIKey("no-such-key"));
    }

    @Test
    public void prototypeMainPrintsTheFirstValue() {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            CachePrototype.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        assertEquals("0.0", printed.toString().trim());
    }
}
