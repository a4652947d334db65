package com.renvalor.entity;

public enum UserType {
	PREMIUM,
	PREMIUM_PP;

	/**
	 * The user type of that name, null for null or an unknown name.
	 */
	public static UserType lineantValueOf(String name) {
		for (UserType userType : values()) {
			// Matching ignores case. A null name matches nothing, since equalsIgnoreCase(null) is
			// false.
			if (userType.name().equalsIgnoreCase(name)) {
				return userType;
			}
		}
		return null;
	}
}
