/*
 * Handles a JSON update of the signed-in user's profile and plan, with GET and POST both routed to
 * doProcess. doProcess requires an auth value in the session, parses the body into a User, checks
 * the a and planType parameters, and checks that the body's user id matches the session user's.
 * setUserType then picks which type and subscription fields change, and buildQuery turns the
 * non-empty fields into one UPDATE statement that UserDAO runs. Afterwards the row is reloaded and
 * may replace the session user, and every outcome ends as a JSON Response with a status flag and,
 * on failure, a message.
 */
package com.renvalor.common.servlet;

import com.google.gson.Gson;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.AESUtil;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HTTPRequestReader;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet implementation class UpdateUserInformationServlet2
 */
public class UpdateUserInformationServlet2 extends HttpServlet {
	
	private static final Logger s_logger = LogManager.getLogger(UpdateUserInformationServlet2.class);
	
	/**
	 * Sent to the client as the message for any rejected body or parameters, because
	 * IllegalStateException messages pass through to the response.
	 */
	public static final String INVALID_REQUEST = "Sorry! Failed to update user information due to invalid request.";
	
	public static final String AUTH_KEY   = "authKey";
	public static final String AUTH_VALUE = "YOUR_AUTH_VALUE";
	
   /**
    * Default constructor.
    */
   public UpdateUserInformationServlet2() {
       ;
   }

	/**
	 * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		// Exceptions are only logged here, because doProcess already writes its own JSON reply in
		// a finally block.
		try {
			doProcess(req, resp);
		} catch (Exception e) {
			s_logger.error("Failed to update user informatin - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		try {
			doProcess(req, resp);
		} catch (Exception e) {
			s_logger.error("Failed to update user informatin - " + ExceptionUtil.getDetails(e));
		}
	}
	
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		Response res  				= new Response();
		
		// Content type and encoding are set before getWriter so that the writer encodes its output
		// as UTF-8.
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8"); 
		PrintWriter out 			= response.getWriter();		

		Gson gson 					= new Gson();

		String str 					= "";
		String authValue 			= "";
		String app 					= "";
		
		User u						= null;
		
		// Defaults to true, so the reloaded user is stored in the session unless the userSession
		// parameter turns it off.
		boolean shouldStoreUserInSession = Boolean.TRUE;
		
	    try {
	    		String query		 		= "";
	    		
	    		// getSession() creates a session if none exists; in that case the attribute is
	    		// null and the request is refused.
	    		authValue 					= (String) request.getSession().getAttribute(AUTH_KEY);

	    		if (!StringUtil.isValid(authValue)) {
	    			throw new IllegalStateException("Sorry! Access Denied");
	    		}
    		   
	    		str 					= HTTPRequestReader.readRequestBody(request);
	    		
    		   	// Gson returns null for an empty body, and the next check rejects that.
    		   	u 					= gson.fromJson(str, User.class);
    		   
	    		boolean isValidRequest	= (u != null) ? true : false;
	    		
	    		if (!isValidRequest) {
	    			throw new IllegalStateException(INVALID_REQUEST);
	    		}
	    		
	    		isValidRequest			= false;
	    		
	    		app 					= request.getParameter("a");
	    		String planType 		= request.getParameter("planType");
	    		
	    		// All three values are required, and a user id of 0 counts as absent.
	    		if (StringUtil.isValid(app) && StringUtil.isValid(planType) && (u.getUserId() != 0)) {
	    			
	    			isValidRequest 		= true;
	    		}
	    		
	    		if (!isValidRequest) {
	    			throw new IllegalStateException(INVALID_REQUEST);
	    		}
	    		
	    		// only the signed-in user's own record may be updated
	    		User sessionUser 		= (User) request.getSession().getAttribute("user");
	    		// A missing session user is refused the same way as a mismatched id.
	    		if (sessionUser == null || sessionUser.getUserId() != u.getUserId()) {
	    			throw new IllegalStateException("Sorry! Access Denied");
	    		}
	   
	    		// set the user type for the requested app
	    		setUserType(app, planType, u);

			   // now update remaining user properties (if any)
			   query = buildQuery(u);
			   // An empty string from buildQuery means building failed, and buildQuery has already
			   // logged the cause.
			   if (!StringUtil.isValid(query)) {
				   String errMsg = "Failed to build the update dynamic query.";
				   s_logger.error(errMsg);
				   throw new IllegalStateException(INVALID_REQUEST);   
			   }
			   
			   UserDAO uDAO = new UserDAO();
			   uDAO.updateUserByDynamicQuery(query);
			   
			   // Reloads the row so the session holds the stored values rather than the partial
			   // object from the body; if select returns null, the session update is skipped.
			   u = uDAO.select(u.getUserId());
			   
			   String shouldStoreUserInSessionStr = request.getParameter("userSession");
			   if (StringUtil.isValid(shouldStoreUserInSessionStr)) {
				   // Boolean.valueOf gives true only for "true" in any letter case, so any other
				   // value turns session storage off.
				   shouldStoreUserInSession = Boolean.valueOf(shouldStoreUserInSessionStr);
			   }
			   
			   // A verified user is always stored, whatever userSession says.
			   if (u != null && (u.isVerified() || (shouldStoreUserInSession))) {
				   request.getSession().setAttribute("user", u);
			   }

			   res.setStatus(true);
			   
	    } catch (IllegalStateException ise) {
			   s_logger.error("Failed to update user informatin - " + ExceptionUtil.getDetails(ise));
			   res.setStatus(false);
			   res.setMessage(ise.getMessage());
			   
	    } catch (Exception e) {
	    		s_logger.error("Failed to update user informatin - " + ExceptionUtil.getDetails(e));
			   res.setStatus(false);
			   res.setMessage(SignupServletInternal.GENERIC_ERROR);
	    } finally {
	    	// Runs on success and failure alike, so each request gets exactly one JSON body.
	    	out.print(gson.toJson(res));
	    	out.flush();
	    }
	    
	}
	
	/**
	 * The a parameter is Base64-decoded to an app name and planType is AES-decrypted; if either
	 * step fails, the exception propagates and ends as the generic error. A plan of PRO in any
	 * case maps to PREMIUM, and anything else maps to PREMIUM_PP. For the GC_EASY app the main
	 * user type is set; for any other app the ft type is set, and the request's subscription id
	 * moves from the regular field to the ft field.
	 */
	private static void setUserType(String app, String planType, User u) throws Exception {
		app = CodecUtil.base64Decode(app);
		planType = AESUtil.decrypt(planType, "YOUR_AES_KEY");
		
		UserType userType = ("PRO".equalsIgnoreCase(planType)) ? UserType.PREMIUM : UserType.PREMIUM_PP;

		if (App.GC_EASY.toString().equals(app)) {
			u.setUserType(userType);
		} else {
			u.setFtUserType(userType);
			u.setFtStripeSubscriptionId(u.getStripeSubscriptionId());
			u.setStripeSubscriptionId(null);
		}
	}

	// escapes backslashes and double quotes so a value stays inside its quoted SQL literal
	private static String escapeSql(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Appends a quoted, escaped assignment for each non-empty string field and each non-null type,
	 * then drops the trailing comma. For example, user 7 with name Ann and an ft type gives UPDATE
	 * user set name="Ann", ft_user_type="..." WHERE user_id=7. setUserType always sets one type
	 * first, so the SET list is never empty when doProcess calls this. Any exception is logged and
	 * returned as an empty string.
	 */
	private static String buildQuery(User u) {

		try {

			StringBuilder sb = new StringBuilder();

			sb.append("UPDATE user set");

			if (StringUtil.isValid(u.getName())) sb.append(" name=").append("\"").append(escapeSql(u.getName())).append("\",");
			if (StringUtil.isValid(u.getEnterprise())) sb.append(" enterprise=").append("\"").append(escapeSql(u.getEnterprise())).append("\",");
			if (StringUtil.isValid(u.getPhoneNum())) sb.append(" phone_num=").append("\"").append(escapeSql(u.getPhoneNum())).append("\",");
			if (StringUtil.isValid(u.getStripeCustomerId())) sb.append(" stripe_customer_id=").append("\"").append(escapeSql(u.getStripeCustomerId())).append("\",");
			if (StringUtil.isValid(u.getStripeSubscriptionId())) sb.append(" stripe_subscription_id=").append("\"").append(escapeSql(u.getStripeSubscriptionId())).append("\",");
			if (StringUtil.isValid(u.getFtStripeSubscriptionId())) sb.append(" ft_stripe_subscription_id=").append("\"").append(escapeSql(u.getFtStripeSubscriptionId())).append("\",");
			// Type values do not pass through escapeSql; their string form is written as it is.
			if (u.getUserType() != null) sb.append(" user_type=").append("\"").append(u.getUserType()).append("\",");
			if (u.getFtUserType() != null) sb.append(" ft_user_type=").append("\"").append(u.getFtUserType()).append("\",");

			if (sb.charAt(sb.length() - 1) == ',') sb.deleteCharAt(sb.length() - 1);

			sb.append(" WHERE user_id=").append(u.getUserId());

			return sb.toString();

		} catch (Exception e) {
			String errMsg = "Failed to build query to update the user - " + ExceptionUtil.getDetails(e);
			s_logger.error(errMsg);
			return "";
		}
	}
}
