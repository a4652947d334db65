/*
 * Holds one process-wide Cache of APIAccessData with read-through lookups by user id or by API
 * key. Both lookups share the same string-keyed cache. On a miss, the record is loaded from
 * APIAccessDAO and stored under the lookup key.
 */
package com.renvalor.framework.cache;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.entity.APIAccessData;

public class CacheAPIAccess {

    private static Cache<String, APIAccessData> singleton;

    static {
        init();
    }

    public static void init() {
        singleton = new Cache<>();
    }

    /**
     * Shuts down the old cache's sweeper and drops all of its entries before the new ttl takes
     * effect.
     */
    public static void init(int ttlInMillis) {
        if (singleton != null) {
            singleton.shutdown();
        }
        singleton = new Cache<>(ttlInMillis);
    }

    public static Cache<String, APIAccessData> getInstance() {
        return singleton;
    }

    public static APIAccessData getAPIAccessByUserId(int userId) {
        Cache<String, APIAccessData> cacheAPIAccessData = getInstance();
        // The user id becomes its decimal text (42 becomes "42") and shares the key space with API
        // keys, so an API key equal to that text reads the same entry.
        APIAccessData apiAccessData = cacheAPIAccessData.read(String.valueOf(userId));
        if (apiAccessData == null) {
            // A null DAO result is stored, but it reads back as null, so the next lookup queries
            // the DAO again.
            apiAccessData = new APIAccessDAO().selectAPIAccessByUserId(userId);
            cacheAPIAccessData.add(String.valueOf(userId), apiAccessData);
        }
        return apiAccessData;
    }

    public static APIAccessData getAPIAccessByAPIKey(String key) {
        Cache<String, APIAccessData> cacheAPIAccessData = getInstance();
        APIAccessData apiAccessData = cacheAPIAccessData.read(key);
        if (apiAccessData == null) {
            apiAccessData = new APIAccessDAO().select(key);
            cacheAPIAccessData.add(key, apiAccessData);
        }
        return apiAccessData;
    }
}
