/*
 * Outcome of a report.
 */
package com.renvalor.framework.entity;

public enum ReportStatus {
    SUCCESS,
    FAILED;

    /**
     * Case-insensitive; "success" gives SUCCESS, and null or unknown text gives null.
     */
    public static ReportStatus fromCode(String code) {
        for (ReportStatus status : values()) {
            if (status.name().equalsIgnoreCase(code)) {
                return status;
            }
        }
        return null;
    }
}
