/*
 * Serves GET and POST alike by reading the request payload into memory, passing it with the file
 * path, name and origin parameter to a subclass's analyze, and writing the result back as JSON. An
 * exception while reading or analysing becomes a JSON error reply whose reason and description are
 * both the exception message, so a failure there still produces a response body.
 */
package com.renvalor.framework.api.regression;

import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the regression test APIs: reads the payload and answers what analyze returns.
 */
public abstract class RTBaseAPIServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(RTBaseAPIServlet.class);

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doProcess(request, response);
    }

    protected void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String result;
        try {
            FileIdentifier fid = PayloadReaderOne.readPayload(request, PayloadReaderOne.Mode.READ_TO_MEMORY, false);
            // analyze gets a blank AuthData and a null xmlRootElement; String.valueOf turns a null
            // result into the text null rather than failing.
            result = String.valueOf(analyze(fid.getPath(), fid.getFileName(), fid.getContent(), request, new AuthData(),
                    request.getParameter("origin"), AcceptType.JSON, null, false));
        } catch (Exception e) {
            s_logger.error("Failed to process the regression test API - " + ExceptionUtil.getDetails(e));
            // The status flag is false; a null message leaves reason and description null.
            result = BaseAPIResponseBuilder.buildBaseErrorResponse(new BaseJSONResponse(), e.getMessage(), e.getMessage(),
                    AcceptType.JSON, null, Boolean.FALSE);
        }
        HttpResponseUtil.writeResponse(response, result, AcceptType.JSON);
    }

    /**
     * Subclasses get the payload as lines in dumpLines and return an object whose toString is the
     * JSON sent back.
     */
    protected abstract Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request,
                                      AuthData authData, String origin, AcceptType acceptType, String xmlRootElement,
                                      boolean isNormalizedUnits) throws Exception;
}
