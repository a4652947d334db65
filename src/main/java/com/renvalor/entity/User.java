/*
 * Holds one account's data as a mutable bean: login email and password, profile details, external
 * account and subscription ids, three UserType values, a GCThreshold, subscription start dates,
 * organisation ids and two cloud limits. The no-argument constructor leaves every field at its
 * Java default except digestSubscription, which starts true; the long constructor sets all fields
 * positionally. Apart from getEmailPrefix, which derives a value from email, each method only
 * reads or writes one field.
 */
package com.renvalor.entity;

import com.renvalor.util.StringParserUtil;
import com.renvalor.util.StringUtil;

import java.util.Date;

public class User {
	private int userId;
	private String email;
	private String password;
	private String enterprise;
	private String phoneNum;
	private String linkedinId;
	private String stripeCustomerId;
	private String stripeSubscriptionId;
	private String ftStripeSubscriptionId;
	private String hhStripeSubscriptionId; 
	
	private UserType userType;
	private UserType ftUserType;
	private UserType hhUserType;
	private String pictureURL;
	private String name;
	private String twitterUserId;
	private GCThreshold gcThreshold;
	private String googleUserId;
	private String cookieId;
	private boolean newsletterSubscription;
	
	private Date gcSubscriptionStartDate;
	private Date ftSubscriptionStartDate;
	
	private boolean isVerified;
	private int defaultOrgId;
	private int lastVisitedOrgId;
	/**
	 * Defaults to true, so a user built with the no-argument constructor is subscribed to the
	 * digest until setDigestSubscription(false) is called; the full constructor overwrites it with
	 * its argument.
	 */
	private boolean digestSubscription = true;
	
	/**
	 * Like the other int fields, this is 0 when the no-argument constructor is used.
	 */
	private int gcCloudLimit;
	private int ftCloudLimit;
		
	public User(){}
	
	/**
	 * Arguments are positional and many adjacent ones share a type (for example the three
	 * subscription id Strings and the three UserType values), so swapping two of them still
	 * compiles and silently stores them in the wrong fields.
	 */
	public User(int userId, String email, String password, String enterprise, String phoneNum, String linkedinId, String stripeCustomerId, String stripeSubscriptionId,
					String ftStripeSubscriptionId, String hhStripeSubscriptionId, 
			UserType userType, UserType ftUserType, UserType hhUserType, String stripeEmailId, String pictureURL, String twitterUserId, String name, 
			GCThreshold gcThreshold, String googleUserId, String cookieId, boolean newsletterSubscription, Date gcSubscriptionStartDate, 
			Date ftSubscriptionStartDate, boolean isVerified, int defaultOrgId, int lastVisitedOrgId, boolean digestSubscription, int gcCloudLimit, int ftCloudLimit){
		this.userId = userId;
		this.email = email;
		this.password = password;
		this.enterprise = enterprise;
		this.phoneNum = phoneNum;
		this.linkedinId = linkedinId;
		this.stripeCustomerId = stripeCustomerId;
		this.stripeSubscriptionId = stripeSubscriptionId;
		this.ftStripeSubscriptionId = ftStripeSubscriptionId;
		this.hhStripeSubscriptionId = hhStripeSubscriptionId;
		this.userType = userType;
		this.pictureURL = pictureURL;
		this.ftUserType=ftUserType; 
		this.twitterUserId = twitterUserId;
		this.name = name;
		this.gcThreshold = gcThreshold;
		this.googleUserId = googleUserId;
		this.cookieId = cookieId;
		this.hhUserType=hhUserType;
		this.newsletterSubscription = newsletterSubscription;
		this.gcSubscriptionStartDate = gcSubscriptionStartDate;
		this.ftSubscriptionStartDate = ftSubscriptionStartDate;
		this.isVerified = isVerified;
		this.defaultOrgId = defaultOrgId;
		this.lastVisitedOrgId = lastVisitedOrgId;
		this.digestSubscription = digestSubscription;
		this.gcCloudLimit = gcCloudLimit;
		this.ftCloudLimit = ftCloudLimit;
		
	}

	public static final String AT = "@";
	/**
	 * Computed as AT.length(), which is 1 for the one-character separator, and passed to the
	 * parser together with AT.
	 */
	public static final int AT_LEN = AT.length();
	/**
	 * Returns null without calling the parser when StringUtil.isValid rejects the email, and also
	 * when the parser throws anything, since every Exception is caught; callers must handle null,
	 * which does not tell them which of the two cases happened.
	 */
	public String getEmailPrefix(){
		try{
			if(StringUtil.isValid(this.email)){
		 		// The result comes wholly from StringParserUtil.ploughBeforeLastIndex given the
		 		// email, AT and AT_LEN.
		 		return (StringParserUtil.ploughBeforeLastIndex(this.email, AT, AT_LEN));
		 	}else{return null;}
		}catch(Exception e){
			return null;
		}		
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTwitterUserId() {
		return this.twitterUserId;
	}

	public void setTwitterUserId(String twitterUserId) {
		this.twitterUserId = twitterUserId;
	}

	/**
	 * ftUserType and hhUserType are kept apart from userType and change only through the
	 * constructor or their own setters.
	 */
	public UserType getFtUserType() {
		return this.ftUserType;
	}

	public void setFtUserType(UserType ftUserType) {
		this.ftUserType = ftUserType;
	}

	public String getPictureURL() {
		return this.pictureURL;
	}

	public void setPictureURL(String pictureURL) {
		this.pictureURL = pictureURL;
	}
	public UserType getUserType() {
		return this.userType;
	}
	public void setUserType(UserType userType) {
		this.userType = userType;
	}
	public String getLinkedinId() {
		return this.linkedinId;
	}
	public void setLinkedinId(String linkedinId) {
		this.linkedinId = linkedinId;
	}
	public String getStripeCustomerId() {
		return this.stripeCustomerId;
	}
	public void setStripeCustomerId(String stripeCustomerId) {
		this.stripeCustomerId = stripeCustomerId;
	}
	public String getStripeSubscriptionId() {
		return this.stripeSubscriptionId;
	}
	public void setStripeSubscriptionId(String stripeSubscriptionId) {
		this.stripeSubscriptionId = stripeSubscriptionId;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getEnterprise() {
		return enterprise;
	}
	public void setEnterprise(String enterprise) {
		this.enterprise = enterprise;
	}
	public String getPhoneNum() {
		return phoneNum;
	}
	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}
	
	/**
	 * This pair and getGcThreshold/setGcThreshold below read and write the same field, so a value
	 * set through either is seen by both getters.
	 */
	public GCThreshold getGCThreshold(){
		return this.gcThreshold;
	}
	public void setGCThreshold(GCThreshold gcThreshold){
		this.gcThreshold = gcThreshold;
	}
	public GCThreshold getGcThreshold() {
		return gcThreshold;
	}
	public void setGcThreshold(GCThreshold gcThreshold) {
		this.gcThreshold = gcThreshold;
	}
	public String getGoogleUserId() {
		return googleUserId;
	}
	public void setGoogleUserId(String googleUserId) {
		this.googleUserId = googleUserId;
	}

	public String getCookieId() {
		return cookieId;
	}

	public void setCookieId(String cookieId) {
		this.cookieId = cookieId;
	}

	public UserType getHhUserType() {
		return hhUserType;
	}

	public void setHhUserType(UserType hhUserType) {
		this.hhUserType = hhUserType;
	}

	public String getFtStripeSubscriptionId() {
		return ftStripeSubscriptionId;
	}

	public void setFtStripeSubscriptionId(String ftStripeSubscriptionId) {
		this.ftStripeSubscriptionId = ftStripeSubscriptionId;
	}

	public String getHhStripeSubscriptionId() {
		return hhStripeSubscriptionId;
	}

	public void setHhStripeSubscriptionId(String hhStripeSubscriptionId) {
		this.hhStripeSubscriptionId = hhStripeSubscriptionId;
	}

	public boolean isNewsletterSubscription() {
		return newsletterSubscription;
	}

	public void setNewsletterSubscription(boolean newsletterSubscription) {
		this.newsletterSubscription = newsletterSubscription;
	}

	/**
	 * Returns the stored Date object itself, not a copy, so changing it through the returned
	 * reference changes this user's start date; the same holds for the setter and for the ft start
	 * date accessors.
	 */
	public Date getGcSubscriptionStartDate() {
		return gcSubscriptionStartDate;
	}

	public void setGcSubscriptionStartDate(Date gcSubscriptionStartDate) {
		this.gcSubscriptionStartDate = gcSubscriptionStartDate;
	}

	public Date getFtSubscriptionStartDate() {
		return ftSubscriptionStartDate;
	}

	public void setFtSubscriptionStartDate(Date ftSubscriptionStartDate) {
		this.ftSubscriptionStartDate = ftSubscriptionStartDate;
	}

	/**
	 * Written through setIsVerified, not setVerified.
	 */
	public boolean isVerified() {
		return isVerified;
	}

	public void setIsVerified(boolean isVerified) {
		this.isVerified = isVerified;
	}

	/**
	 * Both org id fields are plain ints with no check here, and are 0 on a user built with the
	 * no-argument constructor.
	 */
	public int getDefaultOrgId() {
		return defaultOrgId;
	}

	public void setDefaultOrgId(int defaultOrgId) {
		this.defaultOrgId = defaultOrgId;
	}

	public int getLastVisitedOrgId() {
		return lastVisitedOrgId;
	}

	public void setLastVisitedOrgId(int lastVisitedOrgId) {
		this.lastVisitedOrgId = lastVisitedOrgId;
	}

	public boolean isDigestSubscription() {
		return digestSubscription;
	}

	public void setDigestSubscription(boolean digestSubscription) {
		this.digestSubscription = digestSubscription;
	}

	/**
	 * Stored as given; no range or sign check is made, so a negative limit passes through
	 * unchanged.
	 */
	public int getGcCloudLimit() {
		return gcCloudLimit;
	}

	public void setGcCloudLimit(int gcCloudLimit) {
		this.gcCloudLimit = gcCloudLimit;
	}

	public int getFtCloudLimit() {
		return ftCloudLimit;
	}

	public void setFtCloudLimit(int ftCloudLimit) {
		this.ftCloudLimit = ftCloudLimit;
	}
}
