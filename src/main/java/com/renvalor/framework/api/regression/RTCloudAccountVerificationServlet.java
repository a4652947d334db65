/*
 * Looks up each configured test email in the user table and returns the users it finds as
 * "email#userId" strings, in a JSON array under "ids". All the work happens in analyze, which
 * overrides the base servlet's hook. Emails with no user are skipped. An empty result gives a
 * "doesn't exist" response, and any exception is logged and turned into the fixed failure
 * response.
 */
package com.renvalor.framework.api.regression;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.RTUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class RTCloudAccountVerificationServlet extends RTBaseAPIServlet {

    private static final Logger s_logger = LogManager.getLogger(RTCloudAccountVerificationServlet.class);
    public static final String SUCCESS_MSG = "Successfully retrive user Id.";
    public static final String FAILED_MSG = "Failed to retrive user Id.";

    @Override
    protected Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request,
                             AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {

        BaseJSONResponse baseResponse = new BaseJSONResponse();
        try {
            List<String> emailIds = RTUtil.getTestEmailIds();
            s_logger.info("Support Email Id - " + emailIds);
            // Presized to the number of emails, but only emails that resolve to a user are added.
            List<String> list = new ArrayList<String>(emailIds.size());
            for (String emailId : emailIds) {
                // A null user means no account for this email, so it is skipped and the remaining
                // emails are still checked.
                User user = new UserDAO().selectByEmail(emailId);
                if (user == null) {
                    continue;
                }
                // Example: email "a@x" with user id 17 becomes "a@x#17".
                String entry = emailId + "#" + user.getUserId();
                list.add(entry);
            }
            // Empty both when getTestEmailIds returns no emails and when none of them match a
            // user.
            if (list.size() == 0) {
                s_logger.error("User doesn't exist in DB.");
                return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, "Sorry! User doesn't exist.", "Sorry! User doesn't exist.",
                        acceptType, xmlRootElement, Boolean.FALSE);
            }

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ids", list);

            String msg = "Congratulations! " + SUCCESS_MSG;
            // The JSON payload goes in the second message slot, and the flag is TRUE, whereas
            // every failure path passes FALSE.
            return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, msg, jsonObj.toString(), acceptType, xmlRootElement, Boolean.TRUE);
        } catch (Exception e) {
            // Catches failures from fetching the email list or from any DAO lookup, so the caller
            // gets a response instead of an exception.
            s_logger.error("RTCloudAccountVerificationServlet:- Failed to fetch user ID " + ExceptionUtil.getDetails(e));
            return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, FAILED_MSG, FAILED_MSG, acceptType, xmlRootElement, Boolean.FALSE);
        }
    }
}
