/*
 * Mutable bean for an organisation: its id and name, the two monthly limits acMonthlyLimit and
 * icMonthlyLimit, and an attached UserOrg. CloudUtil keeps one in the HTTP session under the key
 * org.
 */
package com.renvalor.entity;

public class Org {

	private int orgId;
	private String orgName;
	private int acMonthlyLimit;
	private int icMonthlyLimit;
	/**
	 * The user's membership in this org; null until setUserOrg is called.
	 */
	private UserOrg userOrg;

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public int getACMonthlyLimit() {
		return acMonthlyLimit;
	}

	public void setACMonthlyLimit(int acMonthlyLimit) {
		this.acMonthlyLimit = acMonthlyLimit;
	}

	public int getICMonthlyLimit() {
		return icMonthlyLimit;
	}

	public void setICMonthlyLimit(int icMonthlyLimit) {
		this.icMonthlyLimit = icMonthlyLimit;
	}

	public UserOrg getUserOrg() {
		return userOrg;
	}

	public void setUserOrg(UserOrg userOrg) {
		this.userOrg = userOrg;
	}
}
