package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

public enum App {
    GC_EASY,
    FAST_THREAD,
    HEAP_HERO,
    YCC;

    public static final String APP = "app";

    /**
     * The product named by the request parameter app, GC_EASY where it is absent or unknown.
     */
    public static App getApp(HttpServletRequest request) {
        String name = request.getParameter(APP);
        for (App app : values()) {
            // Matching ignores case, so app=fast_thread selects FAST_THREAD.
            if (app.name().equalsIgnoreCase(name)) {
                return app;
            }
        }
        return GC_EASY;
    }
}
