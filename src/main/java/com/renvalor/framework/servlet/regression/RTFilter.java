/*
 * Blocks or passes requests for regression-test APIs based on the JVM system property `rtApis`.
 * The servlet container calls `doFilter` for each matching request. `doFilter` asks
 * `isRTApisConfigured()`, which reads the property once and caches the answer in a static field.
 * While the property is not "true" (any letter case), the filter writes a JSON "Access Denied!"
 * error and does not call the rest of the chain. Otherwise it hands the request on unchanged.
 */
package com.renvalor.framework.servlet.regression;

import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RTFilter implements Filter {

    private static final Logger s_logger = LogManager.getLogger(RTFilter.class);

    public static final String RT_APIS      = "rtApis";
    public static final String ERR_REASON   = "Access Denied!";
    public static final String ERR_DESC     = "Sorry! Your don't have permission to access API";

    /**
     * Cache for `isRTApisConfigured()`: null until the first call, then fixed for the life of the
     * class, so later changes to the system property are not seen.
     */
    private static Boolean isRTApisConfigured = null;
    public static final String TRUE_STR = "true";

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain filterChain)
                                 throws IOException, ServletException {

        // The casts assume an HTTP container; a non-HTTP request would throw ClassCastException
        // here, before the try block.
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;

        try {

            // 1. Validate for regression tests API access
            if (!isRTApisConfigured()) {

                // The error body is built as a JSON `BaseJSONResponse` from the class's reason and
                // description constants, then turned into a string for writing.
                String errorMsg = BaseAPIResponseBuilder.buildBaseErrorResponse(new BaseJSONResponse(),
                                                                                ERR_REASON,
                                                                                ERR_DESC,
                                                                                AcceptType.JSON,
                                                                                null,
                                                                                Boolean.FALSE)
                                            .toString();
                HttpResponseUtil.writeResponse(response, errorMsg, AcceptType.JSON);
                // Returning without calling `filterChain.doFilter` stops the request from reaching
                // any later filter or servlet.
                return;
            }

            // 2. Proceed to chain
            filterChain.doFilter(request, response);
        } catch (Exception e) {
            // Exceptions from the chain or from writing the response are only logged, not
            // rethrown, so the container sees the filter finish normally.
            s_logger.error("Failed to filter regression test API's - " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * The result is computed once and reused. For example, `-DrtApis=TRUE` yields true, while
     * "yes" or an unset property yields false.
     */
    public static boolean isRTApisConfigured() {
        if (isRTApisConfigured != null) {
            return isRTApisConfigured;
        }

        // The field is set to FALSE before the property is read, so an unset property is also
        // cached and is not looked up again.
        isRTApisConfigured = Boolean.FALSE;
        String rtApis = System.getProperty(RT_APIS);
        if (rtApis != null &&
            TRUE_STR.equalsIgnoreCase(rtApis)) {

            isRTApisConfigured = Boolean.TRUE;
        }

        return isRTApisConfigured;
    }
}
