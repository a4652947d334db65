/*
 * Validates signup and sign-in form input, classifies email addresses by their domain, and manages
 * the remember-me cookie in a servlet web app. The validators collect one message per missing
 * field into a single comma-separated string. They then either throw an IllegalArgumentException
 * or mark a Response as failed and return false. The email helpers split the address after the
 * first '@' and test the domain against a few public mail providers. addCookie(response, user)
 * creates a random token, sets it as the REMEMBER_ME cookie and stores it against the user through
 * UserDAO, so getCookieValue can later read it back from a request.
 */
package com.renvalor.util;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.lang.util.ContentProvider;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SignupUtil {

	public static final String RQ_PARAM_NAME = "name";
	public static final String RQ_PARAM_EMAILID = "emailId";
	public static final String RQ_PARAM_PASSWORD = "password";
	public static final String RQ_PARAM_COMPANY_NAME = "companyName";
	public static final String RQ_PARAM_CAPTCHA = "captcha";
	public static final String PARAM_TERMS = "terms";
	/**
	 * Matched case-insensitively by validateEmail; the address must end in a dot followed by at
	 * least two letters, so "user@host" with no dot in the domain does not match.
	 */
	public static final String EMAIL_REGEX = "^[\\w-\\+]+(\\.[\\w]+)*@[\\w-]+(\\.[\\w]+)*(\\.[a-z]{2,})$";
	public static final String USER = "user";
	public static final String REPORT_TYPE_PARAM = "report_type";
	public static final String MISSING = "is missing";
	public static final String DASHBOARD_PAGE_URL = "./gc-dashboard-web.jsp";
	public final static String AUTHENTICATEION_FAILED="Sorry, failed to authenticate you. ";
	public final static String SIGN_UP_URL = "./signup";
	
	public final static String GMAIL = "gmail";
	public final static String YAHOO = "yahoo";
	public final static String HOTMAIL = "hotmail";
	public final static String RENVALOR = "renvalor";
	
	/**
	 * Built once when the class is initialised, so the support address taken from EmailConfig
	 * stays fixed for the life of the class.
	 */
	public final static String GENERIC_ERROR = "Failed to process the request. Please reach to "+EmailConfig.supportEmail()+"";
	
	public final static String EMAIL_NOT_FOUND = "Sorry! Your account doesn't exist";
	public final static String WRONG_PASSWORD = "Sorry! Your password is incorrect";
	public final static String SIGN_IN_URL = "./signin";
	public static final String COOKIE_NAME = "REMEMBER_ME";
	/**
	 * Value is in seconds, as Cookie.setMaxAge expects: 30*24*60*60 = 2592000, which is 30 days.
	 */
	public final static int COOKIE_AGE_IN_DAYS = 30*24*60*60;
	
	/** is captcha required **/
	protected boolean isCaptchaRequired =  Boolean.TRUE;

	/**
	 * Checks every field before deciding, so all problems are reported together; a missing name
	 * and password give "Please enter name, Please enter password". On any failure it throws
	 * IllegalArgumentException with the joined text, otherwise it returns true, so it never
	 * returns false.
	 */
	public static boolean isInputValid (String userName, String emailId, String password,String companyName,String terms,String gRecaptchaResponse, HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		if(!StringUtil.isValid(userName)) {
			builder.append("Please enter name");
		}
		if(!StringUtil.isValid(emailId)) {
			builder.append(builder.length() > 0 ? ", Please enter email address" : "Please enter email address");
		}
		if(!StringUtil.isValid(password)) {
			builder.append(builder.length() > 0 ? ", Please enter password" : "Please enter password");
		}
		if(!StringUtil.isValid(companyName)) {
			builder.append(builder.length() > 0 ? ", Please enter company" : "Please enter company");
		}
		if(!StringUtil.isValid(terms)) {
			builder.append(builder.length() > 0 ? ", Please accept terms & conditions" : "Please accept terms & conditions");
		}
		// Addresses in RTUtil's test list skip the captcha check, and when no email is given the
		// captcha is not checked at all.
		if(StringUtil.isValid(emailId)) {
			if(!RTUtil.getTestEmailIds().contains(emailId)){
				if(!StringUtil.isValid(gRecaptchaResponse)) {
					builder.append(builder.length() > 0 ? ", Please select captcha" : "Please select captcha");
				}
			}
		}
		
		String errText = builder.toString();
		if(StringUtil.isValid(errText))
			throw new IllegalArgumentException(errText);
		return Boolean.TRUE;
	}
	
	
	/**
	 * Runs the same checks as the overload above without the company field, but reports a failure
	 * through res (status false, message set) and returns false instead of throwing.
	 */
	public static boolean isInputValid (String userName, String emailId, String password,String terms,String gRecaptchaResponse, HttpServletRequest request, Response res) {
		StringBuilder builder = new StringBuilder();
		if(!StringUtil.isValid(userName)) {
			builder.append("Please enter name");
		}
		if(!StringUtil.isValid(emailId)) {
			builder.append(builder.length() > 0 ? ", Please enter email address" : "Please enter email address");
		}
		if(!StringUtil.isValid(password)) {
			builder.append(builder.length() > 0 ? ", Please enter password" : "Please enter password");
		}
		if(!StringUtil.isValid(terms)) {
			builder.append(builder.length() > 0 ? ", Please accept terms & conditions" : "Please accept terms & conditions");
		}
		if(StringUtil.isValid(emailId)) {
			if(!RTUtil.getTestEmailIds().contains(emailId)){
				if(!StringUtil.isValid(gRecaptchaResponse)) {
					builder.append(builder.length() > 0 ? ", Please select captcha" : "Please select captcha");
				}
			}
		}
		
		String errText = builder.toString();
		if(StringUtil.isValid(errText)) {
			res.setStatus(Boolean.FALSE);
			res.setMessage(errText);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	
	/**
	 * Each message is looked up through cp before joining, so the text placed in res comes from
	 * the ContentProvider; app is not read.
	 */
	public static boolean isSignInInputValid(String emailId, String password, App app, ContentProvider cp, Response res) {
		StringBuilder builder = new StringBuilder();
		if(!StringUtil.isValid(emailId)) {
			String noEmail = cp.getContent("Please enter email address");
			builder.append(noEmail);
		}
		if(!StringUtil.isValid(password)) {
			String noPassword = cp.getContent("Please enter password");
			builder.append(builder.length() > 0 ? ", "+noPassword : noPassword);
		}
		
		String errText = builder.toString();
		if(StringUtil.isValid(errText)) {
			res.setMessage(errText);
			res.setStatus(Boolean.FALSE);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Uses fixed English messages; with both fields missing the message is "Please enter email
	 * address, Please enter password".
	 */
	public static boolean isSignInInputValid(String emailId, String password, App app, Response res) {
		StringBuilder builder = new StringBuilder();
		if(!StringUtil.isValid(emailId)) {
			String noEmail = "Please enter email address";
			builder.append(noEmail);
		}
		if(!StringUtil.isValid(password)) {
			String noPassword = "Please enter password";
			builder.append(builder.length() > 0 ? ", "+noPassword : noPassword);
		}
		
		String errText = builder.toString();
		if(StringUtil.isValid(errText)) {
			res.setMessage(errText);
			res.setStatus(Boolean.FALSE);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	
	/**
	 * Compiles the pattern on every call; a null email fails inside Pattern.matcher with a
	 * NullPointerException.
	 */
	public static boolean validateEmail(String email) {
		Pattern pattern = Pattern.compile(EMAIL_REGEX,
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}
	
	
	/**
	 * Returns everything after the first '@'; with no '@', indexOf gives -1, so the whole string
	 * comes back and "bob" stays "bob".
	 */
	public static String extractDomain (String email) {
		String domain = email.substring(email.indexOf('@') + 1);
		return domain;
	}

	public static String getCompanyName(String email) {
		if(!StringUtil.isValid(email)) {
			return null;
		}
		String domain = extractDomain(email);
		return domain.substring(0, domain.indexOf("."));
	}
	
	/**
	 * Uses a substring test, so any domain that contains a provider name counts, e.g.
	 * mail.yahoo.co.in. Unlike isCorporateEmailId, it also returns false for domains containing
	 * renvalor.
	 */
	public static boolean isSeriousCustomer (String email) {
		String domain = extractDomain(email);
		
		if(!StringUtil.isValid(domain)) {
			return Boolean.FALSE;
		}
		
		if(domain.contains(GMAIL) || domain.contains(YAHOO) || domain.contains(HOTMAIL) || domain.contains(RENVALOR) ) {
			return Boolean.FALSE;
		}
		
		return Boolean.TRUE;
	}
	
	
	/**
	 * Only the three public providers are excluded here, so renvalor addresses count as corporate.
	 */
	public static boolean isCorporateEmailId (String email) {
		String domain = extractDomain(email);
		
		if(!StringUtil.isValid(domain)) {
			return Boolean.FALSE;
		}

		if(domain.contains(GMAIL) || domain.contains(YAHOO) || domain.contains(HOTMAIL)) {
			return Boolean.FALSE;
		}
		
		return Boolean.TRUE;
	}
	
	/**
	 * The path "/" makes the browser send the cookie on every path of the site.
	 */
	public static void addCookie(HttpServletResponse response, String value, int age) {
		Cookie cookie = new Cookie(SignupUtil.COOKIE_NAME, value);
		cookie.setPath("/");
		cookie.setMaxAge(age);
		response.addCookie(cookie);
	}

	/**
	 * Sets a random UUID token as the cookie for 30 days and saves it to the user's record with
	 * UserDAO.updateCookieId, so the REMEMBER_ME value on a later request can be matched to this
	 * user.
	 */
	public static void addCookie(HttpServletResponse response, User userData) {
		String cookieId = UUID.randomUUID().toString();
		addCookie(response, cookieId, COOKIE_AGE_IN_DAYS);
		UserDAO userDao = new UserDAO();
		userDao.updateCookieId(userData.getUserId(), cookieId);
	}
	
	/**
	 * Returns the value of the first cookie whose name equals name, or null when the request has
	 * no cookies or none of them match.
	 */
	public static String getCookieValue(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if(cookies!=null){
			for (Cookie cookie : cookies) {
				if (name.equals(cookie.getName())) {
					return (cookie.getValue());
				}
			}
		}
		return null;
	}
	
	
	
}
