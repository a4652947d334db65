/*
 * Mutable bean for one user's membership in one org: the link ids, an admin flag, an invitation
 * status, and display fields of the user and org. Everything is set through setters; ints default
 * to 0, flags to false and strings to null.
 */
package com.renvalor.entity;

public class UserOrg {

	private int userOrgId;
	private int userId;
	private int orgId;
	private boolean isYCAdmin;
	/**
	 * Free text with no check on its values; CloudUtil.createOrg records n/a for an org's creator.
	 */
	private String invitationStatus;
	private String name;
	private String email;
	private boolean verified;
	private String orgName;

	public int getUserOrgId() {
		return userOrgId;
	}

	public void setUserOrgId(int userOrgId) {
		this.userOrgId = userOrgId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public boolean isYCAdmin() {
		return isYCAdmin;
	}

	public void setYCAdmin(boolean isYCAdmin) {
		this.isYCAdmin = isYCAdmin;
	}

	public String getInvitationStatus() {
		return invitationStatus;
	}

	public void setInvitationStatus(String invitationStatus) {
		this.invitationStatus = invitationStatus;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
}
