/*
 * Mutable bean describing one report record: owner, original file name and stored path, report
 * type and status, counts of problems, thread dumps, threads and thread groups, origin, two
 * timestamps, an active flag and tags. Fields are filled through setters and start at 0, false or
 * null.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.framework.entity.ReportStatus;

import java.util.Date;

public class FTReport {

    private int id;
    private int userId;
    private String oFileName;
    private String filePath;
    /**
     * One of GC_LOG, THREAD_DUMP or HEAP_DUMP; null until set.
     */
    private ReportType reportType;
    /**
     * SUCCESS or FAILED, or null before a status is set; ReportStatus.fromCode maps stored text
     * back case-insensitively.
     */
    private ReportStatus status;
    private int problems;
    private int threadDumps;
    private int threadCount;
    private int threadGroups;
    private String origin;
    /**
     * Both dates are stored as given, so later changes to a passed Date object show through here.
     */
    private Date lastUpdated;
    private Date uploadedDate;
    private boolean reportActive;
    /**
     * A single string; any separator between tags is left to callers.
     */
    private String tags;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setoFileName(String oFileName) {
        this.oFileName = oFileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public ReportType getReportType() {
        return reportType;
    }

    public void setReportType(ReportType reportType) {
        this.reportType = reportType;
    }

    public ReportStatus getStatus() {
        return status;
    }

    public void setStatus(ReportStatus status) {
        this.status = status;
    }

    public int getProblems() {
        return problems;
    }

    public void setProblems(int problems) {
        this.problems = problems;
    }

    public void setThreadDumps(int threadDumps) {
        this.threadDumps = threadDumps;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public void setThreadGroups(int threadGroups) {
        this.threadGroups = threadGroups;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setUploadedDate(Date uploadedDate) {
        this.uploadedDate = uploadedDate;
    }

    public boolean isReportActive() {
        return reportActive;
    }

    public void setReportActive(boolean reportActive) {
        this.reportActive = reportActive;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
}
