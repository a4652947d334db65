/*
 * Provides a generic in-memory key/value store whose entries expire by age. Each value is wrapped
 * in a CacheObject stamped at insertion. A single scheduler thread repeatedly runs TTLThread,
 * which removes entries older than the ttl, so an entry lives between one and about two ttl
 * periods. Callers must call shutdown to stop that thread.
 */
package com.renvalor.framework.cache;

import com.renvalor.util.ExceptionUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Cache<X, Y> {

    private static final Logger s_logger = LogManager.getLogger(Cache.class);

    /**
     * ConcurrentHashMap lets the sweeper iterate and remove while other threads read and add,
     * without ConcurrentModificationException.
     */
    private final Map<X, CacheObject<Y>> store = new ConcurrentHashMap<X, CacheObject<Y>>();

    private final ScheduledExecutorService ttlExecutor = new ScheduledThreadPoolExecutor(1);

    public static final int DEFAULT_TTL = 3_600_000; // 60 minutes

    private int ttlInMilliSeconds;

    public Cache() {
        this(DEFAULT_TTL);
    }

    public Cache(int ttlInMilliSeconds) {
        this.ttlInMilliSeconds = ttlInMilliSeconds;
        // The first sweep runs one ttl after construction, and each later sweep runs one ttl after
        // the previous one finishes. Example: with ttl 1000 and an entry added at 100 ms, the
        // sweep at 1000 sees 900 elapsed and keeps it; the next sweep, near 2000, sees about 1900
        // and removes it. A ttl of zero or less makes scheduleWithFixedDelay throw
        // IllegalArgumentException.
        this.ttlExecutor.scheduleWithFixedDelay(new TTLThread(), ttlInMilliSeconds, ttlInMilliSeconds, TimeUnit.MILLISECONDS);
    }

    public Y read(X key) {
        CacheObject<Y> cacheObject = this.store.get(key);
        // A miss, a swept entry and a stored null value all read as null, so callers cannot tell
        // them apart.
        return cacheObject != null ? cacheObject.getActualObject() : null;
    }

    public void add(X key, Y actualObject) {
        // Adding an existing key replaces its entry and restarts its age.
        this.store.put(key, new CacheObject<>(actualObject));
    }

    private class TTLThread implements Runnable {
        @Override
        public void run() {
            try {
                long currentTime = System.currentTimeMillis();
                Iterator<X> iterator = store.keySet().iterator();
                while (iterator.hasNext()) {
                    X key = iterator.next();
                    CacheObject<Y> cacheObject = store.get(key);
                    long elapsedTime = currentTime - cacheObject.getLaunchTime();
                    // The comparison is strict, so an entry exactly ttl old survives this sweep.
                    if (elapsedTime > ttlInMilliSeconds) {
                        iterator.remove();
                    }
                }
            } catch (Exception e) {
                s_logger.error("Failed un ttl: " + ExceptionUtil.getDetails(e));
            }
        }
    }

    public void shutdown() {
        this.ttlExecutor.shutdown();
    }
}
