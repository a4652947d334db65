/*
 * Holds three fixed test e-mail constants. getTestEmailIds builds a new mutable list of them on
 * each call, so a caller that changes its list does not affect other callers.
 */
package com.renvalor.util;

import java.util.ArrayList;
import java.util.List;

public class RTUtil {


	/*
	 * Regression test email accounts
	 */
	public static final String REGRESSION_TEST_EMAIL = "regression-test@mail.example";
	public static final String REGRESSION_TEST_EMAIL_CORPORATE = "regression-test-corp@mail.example";
	public static final String TEST_EMAIL = "cloud-test@mail.example";
	
	/*
	 * Test e-mail ids used during testing
	 */
	public static final List<String> getTestEmailIds() {
		List<String> emailIds = new ArrayList<>();
		emailIds.add(TEST_EMAIL);
		emailIds.add(REGRESSION_TEST_EMAIL);
		emailIds.add(REGRESSION_TEST_EMAIL_CORPORATE);
		return emailIds;
	}
}
