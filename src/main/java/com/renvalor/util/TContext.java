/*
 * Keeps one lazily created TContext per thread, and each TContext wraps a synchronized,
 * insertion-ordered map of named values. The static getters read through getTContext(), so every
 * read creates an empty context when the thread has none. A missing flag reads as false, and a
 * missing string or user reads as null. init() or clear() replaces or drops the thread's context.
 * setTContext() installs a given instance, and because its map is synchronized, a thread handed
 * the same instance shares its values.
 */
package com.renvalor.util;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.renvalor.entity.User;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * class that maintain all the ThreadLocal data in single container
 */
public class TContext {

    /**
     * Holds at most one context per thread; a null here means the thread has none yet.
     */
    private static final ThreadLocal<TContext> threadLocalTContext = new ThreadLocal<>();

    public static final String IS_TEST = "isTest";

    public static final String IS_SYNCH = "isSynchronous";

    public static final String IS_NETWORK_ERROR = "isNetworkError";

    public static final String STORAGE_PATH = "storagePath";

    public static final String IS_SLEEP = "isSleep";

    public static final String IS_USAGE = "isUsage";

    public static final String COUNT = "count";

    public static final String FILE_UPLOAD_COUNT = "fileUploadcount";

    public static final String ACADEMY_TEST_PARITYDEALS_RESP = "test-paritydeals-response";

    public static final String USER = "user";

    public static final String DATE = "date";

    public static boolean isSynch(){
        // The unchecked cast throws ClassCastException if a non-Boolean was stored under this key;
        // null and false both give false.
        Boolean isSynch = (Boolean) getTContext().get(IS_SYNCH);
        if(isSynch == null || !isSynch){
            return FALSE;
        }
        return TRUE;
    }

    public static boolean isTest(){
        Boolean isTest = (Boolean) getTContext().get(IS_TEST);
        if(isTest == null || !isTest){
            return FALSE;
        }
        return TRUE;
    }

    public static boolean isUsageCount(){
        Boolean isUsageCount = (Boolean) getTContext().get(IS_USAGE);
        if(isUsageCount == null || !isUsageCount){
            return FALSE;
        }
        return TRUE;
    }

    public static boolean isSleep(){
        Boolean isSleep = (Boolean) getTContext().get(IS_SLEEP);
        if(isSleep == null || !isSleep){
            return FALSE;
        }
        return TRUE;
    }

    public static boolean isNetworkError(){
        Boolean isNetwork = (Boolean) getTContext().get(IS_NETWORK_ERROR);
        if(isNetwork == null || !isNetwork){
            return FALSE;
        }
        return TRUE;
    }

    public static String storagePath(){
        return (String) getTContext().get(STORAGE_PATH);
    }

    public static String getTestParityDealResponse(){
        return (String) getTContext().get(ACADEMY_TEST_PARITYDEALS_RESP);
    }

    public static User getUser(){
        return (User) getTContext().get(USER);
    }

    public static String getDate(){
        return (String) getTContext().get(DATE);
    }

    /**
     * Creates and stores a context on first use, so two calls on the same thread return the same
     * instance until clear() or setTContext() replaces it.
     */
    public static TContext getTContext() {

        TContext context = threadLocalTContext.get();
        if (context == null) {
            context = new TContext();
            threadLocalTContext.set(context);
        }

        return context;
    }

    public static void clear() {
        threadLocalTContext.set(null);
    }

    public static void init() {
        // Dropping the old context first means the next call builds a new, empty one rather than
        // reusing stale values.
        clear();
        getTContext();
    }

    public static void setTContext(TContext context) {
        threadLocalTContext.set(context);
    }

    public static boolean isTContextPresent() {
        // Unlike getTContext(), this only checks and never creates a context.
        return (threadLocalTContext.get() != null);
    }

    private final Map<String, Object> map = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

    public void put(String key, Object value) {
        map.put(key, value);
    }

    public Object get(String key) {
        return map.get(key);
    }
}
