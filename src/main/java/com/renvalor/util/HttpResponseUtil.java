/*
 * Writes text as the response body with the AcceptType's content type. UTF-8 is set before
 * getWriter, because the writer takes the encoding in force when it is obtained.
 */
package com.renvalor.util;

import com.renvalor.framework.api.AcceptType;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public class HttpResponseUtil {

    public static void writeResponse(HttpServletResponse response, String text, AcceptType acceptType) throws IOException {
        response.setContentType(acceptType.contentType());
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.print(text);
        out.flush();
    }
}
