/*
 * Returns the trial id for one fixed account email and the product named by the "app" request
 * parameter. analyze finds the user by email, checks that the stored email matches ignoring case,
 * and then calls selectByUserId. That method queries the trial table and reads trial_id from the
 * first row. A failure in either step is logged and becomes the fixed failure response.
 */
package com.renvalor.framework.api.regression;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class RTTrialInstructionServlet extends RTBaseAPIServlet {

	private static final Logger s_logger = LogManager.getLogger(RTTrialInstructionServlet.class);
	public static final String SUCCESS_MSG = "Successfully retrive trial Id.";
	public static final String FAILED_MSG = "Failed to retrive trial Id.";

	@Override
	protected Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request,
			AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {

		BaseJSONResponse baseResponse = new BaseJSONResponse();
		try {
			String emailId = "regression-account@mail.example";
			s_logger.info("Support Email Id - " + emailId);
			User user = new UserDAO().selectByEmail(emailId);
			// Rejects a missing user and also a user whose stored email differs by more than
			// letter case; either case gives the "doesn't exist" error.
			if (user == null || !emailId.equalsIgnoreCase(user.getEmail())) {
				s_logger.error("User doesn't exist in DB.");
				return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, "Sorry! User doesn't exist.", "Sorry! User doesn't exist.",
						acceptType, xmlRootElement, Boolean.FALSE);
			}

			JSONObject jsonObj = new JSONObject();
			// If "app" is absent, getParameter returns null and the bound product is null; in SQL
			// "product = NULL" matches no row, so selectByUserId throws.
			jsonObj.put("trialId", selectByUserId(user.getUserId(), request.getParameter("app")));

			String msg = "Congratulations! " + SUCCESS_MSG;
			return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, msg, jsonObj.toString(), acceptType, xmlRootElement, Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("RTTrialInstructionServlet:- Failed to fetch trial ID " + ExceptionUtil.getDetails(e));
			return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, FAILED_MSG, FAILED_MSG, acceptType, xmlRootElement, Boolean.FALSE);
		}
	}

	/**
	 * The first placeholder is bound to the user id and the second to the product.
	 */
	private static String SELECT_TRIAL_ID_SQL_BY_USER_ID = "SELECT * FROM trial WHERE user_id = ? AND product = ?";

	/**
	 * Connection and statement are closed by try-with-resources, and closing the statement also
	 * closes its ResultSet. If several rows match, which one is read is not fixed, because the
	 * query has no ORDER BY.
	 */
	public int selectByUserId(int userID, String product) {
		try (Connection cxn = JDBCConnector.getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(SELECT_TRIAL_ID_SQL_BY_USER_ID);) {
				statement.setInt(1, userID);
				statement.setString(2, product);

				ResultSet resultSet = statement.executeQuery();
				// With no matching row, next() returns false and the cursor is not on a row, so
				// getInt throws and the catch below turns that into IllegalStateException.
				resultSet.next();

				return resultSet.getInt("trial_id");
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
			// The underlying cause is only logged; the thrown exception carries just this fixed
			// message, which analyze catches.
			throw new IllegalStateException("Sorry, couldn't retrieve trialId");
		}
	}
}
