/*
 * Prepares a logged-in user for the dashboard of the app resolved from the request. loginInit
 * dispatches to one initializer per App case, then adds an API key row if the access cache holds
 * none, and only after both stores the user in the HTTP session. The initializers log and swallow
 * their own exceptions and return the user they were given, so a failed lookup or insert does not
 * stop login.
 */
package com.renvalor.util;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.dao.GCThresholdDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.entity.GCThreshold;
import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.entity.UserOrg;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.framework.acl.KeyGenerator;
import com.renvalor.framework.cache.CacheAPIAccess;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignupInitManager {

	private static final Logger s_logger = LogManager.getLogger(SignupInitManager.class);

	/**
	 * user must be non-null, since getUserId is called after the switch whatever the app.
	 */
	public static void loginInit(User user, HttpServletRequest request) {
		App appName = App.getApp(request);
		s_logger.info("loginInit appName - " + appName);
		switch (appName) {
			case GC_EASY:
				user = gceasyDashboardInitialize(user, request);
				break;
			case FAST_THREAD:
				user = fastThreadDashboardInitialize(user);
				break;
			case HEAP_HERO:
				user = heapHeroDashboardInitialize(user);
				break;
			case YCC:
				user = ycrashCloudDashboardInitialize(user, request);
				break;
			default:
				break;
		 }
		 APIAccessData apiAccessData = CacheAPIAccess.getAPIAccessByUserId(user.getUserId());
		 if(apiAccessData == null) {
			 addAPIAccessData(user, request);
		 }
		 // getSession(TRUE) creates a session if none exists, so the attribute can always be set.
		 HttpSession session = request.getSession(Boolean.TRUE);
		 session.setAttribute("user", user);
		 s_logger.info("User object has been set in session");
	}

	/**
	 * Returns null when the DAO call throws, which gceasyDashboardInitialize treats the same as
	 * having no stored threshold.
	 */
	public static GCThreshold lookupThreshold(int userId) {
		try {
			GCThresholdDAO dao = new GCThresholdDAO();
			return dao.selectByUserId(userId);
		}catch(Exception e) {
			s_logger.error("Failed to lookup GCThreshold for the user: " + userId);
		}
		return null;
	}

	public static User gceasyDashboardInitialize(User user, HttpServletRequest request) {
		try {
			if(user == null || user.getUserId()<=0) return user;
			GCThreshold threshold = lookupThreshold(user.getUserId());
			// Without a stored threshold, defaults read from the request are both attached to the
			// user and inserted, so later logins find the row.
			if(threshold==null) {
				threshold = new GCThreshold(user.getUserId(), Threshold.GC_MAX_PAUSE_TIME.value(request), Threshold.GC_THROUGHPUT_PERCENTAGE.value(request));
				new GCThresholdDAO().insert(user.getUserId(), Threshold.GC_MAX_PAUSE_TIME.value(request), Threshold.GC_THROUGHPUT_PERCENTAGE.value(request));
			}
			user.setGCThreshold(threshold);
		}catch(Exception e) {
			s_logger.error("Error while initializing GCeasy user - " + ExceptionUtil.getDetails(e));
		}
		return user;
	}

	public static User fastThreadDashboardInitialize(User user) {
		try {
			if(user == null || user.getUserId()<=0) return user;
		}catch(Exception e) {
			s_logger.error("Error while initializing fastThread user - " + ExceptionUtil.getDetails(e));
		}
		return user;
	}

	public static User heapHeroDashboardInitialize(User user) {
		return user;
	}

	public static User ycrashCloudDashboardInitialize(User user, HttpServletRequest request) {
		try {
			if(user == null || user.getUserId()<=0) return user;
			List<UserOrg> userOrgs = new UserOrgDAO().selectByUserId(user.getUserId());
			// The org is created before the lookup below, so a verified user with no orgs still
			// gets an org set in session.
			if(user.isVerified() && userOrgs.size()==0) { // user is verified and does not have any orgs
				CloudUtil.createOrg(user);
			}
			Org dbOrgData = getUserOrgData(user);
			CloudUtil.setOrgInSession(dbOrgData, request);
			s_logger.info("Org object has been set in session");
		}catch(Exception e) {
			s_logger.error("Error while initializing ycrash dashboard - " + ExceptionUtil.getDetails(e));
		}
		return user;
	}

	/**
	 * The default org wins over the last visited one: a default of 0 and a last visited of 7
	 * selects org 7. With both at 0, the latest joined org is taken and saved as last visited. On
	 * any exception the value found so far, possibly null, is returned.
	 */
	public static Org getUserOrgData(User user) {
		Org dbOrgData = null;
		try {
			UserOrgDAO userOrgDAO = new UserOrgDAO();
			if(user.getDefaultOrgId()==0 && user.getLastVisitedOrgId()==0){
				dbOrgData = userOrgDAO.selectJoinedLatestDataByUserId(user.getUserId());
				new UserDAO().updateLastVisitedOrgByUserId(dbOrgData.getOrgId(), user.getUserId());
				return dbOrgData;
			}

			int orgId = user.getDefaultOrgId()!=0?user.getDefaultOrgId():user.getLastVisitedOrgId();
			dbOrgData = userOrgDAO.selectJoinedDataByUserIdOrgId(user.getUserId(), orgId);
			return dbOrgData;
		}catch(Exception e) {
			s_logger.error("Failed to get the org data - " + ExceptionUtil.getDetails(e));
			return dbOrgData;
		}
	}

	/**
	 * Upper-cases only the first character, so "report" becomes "Report"; an invalid name gives an
	 * empty string, and an exception returns the input.
	 */
	public static String formatName(String name) {
		try {
			if(!StringUtil.isValid(name)) {
				return "";
			}
			return name.substring(0, 1).toUpperCase()+name.substring(1);
		}catch(Exception e) {
			s_logger.error("Failed to format the name: " + name + ", because: " + ExceptionUtil.getDetails(e));
		}
		return name;
	}

	/**
	 * Mutable statics passed as the max count and time period of each new API key row; changing
	 * them affects only later inserts.
	 */
	public static int DEFAULT_MAX_COUNT = 20;
	public static int DEFAULT_TIME_PERIOD = 24;

	/**
	 * Failures are logged with the user id and not rethrown, so loginInit still goes on to set the
	 * session.
	 */
	public static void addAPIAccessData(User user, HttpServletRequest request) {
		try {
			String apiKey = KeyGenerator.generateKey();
			String ipAddress = request.getRemoteAddr();
			new APIAccessDAO().insert(user.getUserId(), apiKey, DEFAULT_MAX_COUNT, DEFAULT_TIME_PERIOD, ipAddress);
		}catch (Exception e) {
			s_logger.error("Failed to add apiKey in api_access table for user - " +user.getUserId()+ ", due to " + ExceptionUtil.getDetails(e));
		}
	}

}
