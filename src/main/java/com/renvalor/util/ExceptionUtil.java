package com.renvalor.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

    /**
     * Class, message and stack trace of the throwable as one string.
     */
    public static String getDetails(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // The trace is written to memory instead of stderr, so it can be logged as one string.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Class and message of the throwable.
     */
    public static String getBriefDetails(Throwable throwable) {
        // When getMessage is null, the text "null" appears after the colon.
        return throwable.getClass().getName() + ": " + throwable.getMessage();
    }
}
