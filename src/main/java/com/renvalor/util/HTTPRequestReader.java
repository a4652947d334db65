/*
 * Reads the whole body of a servlet request into one string, decoding it as UTF-8 whatever charset
 * the request declares.
 */
package com.renvalor.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

public class HTTPRequestReader {

    public static String readRequestBody(HttpServletRequest request) throws IOException {
        return IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
    }
}
