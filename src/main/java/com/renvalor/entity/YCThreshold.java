/*
 * Holds threshold values for one orgId and appName: GC pause time and throughput, CPU, memory and
 * disk percentages, a thread CPU percentage, and a genericError flag. The limits are kept as text,
 * and nothing here parses them or checks a range, so any String, including null, is accepted and
 * returned unchanged.
 */
package com.renvalor.entity;

public class YCThreshold {
	private int orgId;
	private String appName;
	private String gcPauseTimeLimit;
	private String gcThroughputLimit;
	private String cpuPercentageLimit;
	private String memoryPercentageLimit;
	private String diskPercentageLimit;
	private String threadCpuPercentage;
	private boolean genericError;
	
	/**
	 * Leaves orgId at 0, every String null and genericError false until the setters are called.
	 */
	public YCThreshold(){}
	
	/**
	 * Seven String parameters sit side by side, so passing them in the wrong order still compiles;
	 * the order is pause time, throughput, CPU, memory, disk, then thread CPU percentage.
	 */
	public YCThreshold(int orgId, String appName, String gcPauseTimeLimit, String gcThroughputLimit, String cpuPercentageLimit,
			String memoryPercentageLimit, String diskPercentageLimit, String threadCpuPercentage, boolean genericError){
		this.orgId = orgId;
		this.appName = appName;
		this.gcPauseTimeLimit = gcPauseTimeLimit;
		this.gcThroughputLimit = gcThroughputLimit;
		this.cpuPercentageLimit = cpuPercentageLimit;
		this.memoryPercentageLimit = memoryPercentageLimit;
		this.diskPercentageLimit = diskPercentageLimit;
		this.threadCpuPercentage = threadCpuPercentage;
		this.genericError = genericError;
	}
	
	public int getOrgId() {
		return orgId;
	}
	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getGcPauseTimeLimit() {
		return gcPauseTimeLimit;
	}
	public void setGcPauseTimeLimit(String gcPauseTimeLimit) {
		this.gcPauseTimeLimit = gcPauseTimeLimit;
	}
	public String getGcThroughputLimit() {
		return gcThroughputLimit;
	}
	public void setGcThroughputLimit(String gcThroughputLimit) {
		this.gcThroughputLimit = gcThroughputLimit;
	}
	public String getCpuPercentageLimit() {
		return cpuPercentageLimit;
	}
	public void setCpuPercentageLimit(String cpuPercentageLimit) {
		this.cpuPercentageLimit = cpuPercentageLimit;
	}
	public String getMemoryPercentageLimit() {
		return memoryPercentageLimit;
	}
	public void setMemoryPercentageLimit(String memoryPercentageLimit) {
		this.memoryPercentageLimit = memoryPercentageLimit;
	}
	public String getDiskPercentageLimit() {
		return diskPercentageLimit;
	}
	public void setDiskPercentageLimit(String diskPercentageLimit) {
		this.diskPercentageLimit = diskPercentageLimit;
	}
	/**
	 * The only boolean field; it is not a limit and is set independently of the String values.
	 */
	public boolean isGenericError() {
		return genericError;
	}
	public void setGenericError(boolean genericError) {
		this.genericError = genericError;
	}

	public String getThreadCpuPercentage() {
		return threadCpuPercentage;
	}

	public void setThreadCpuPercentage(String threadCpuPercentage) {
		this.threadCpuPercentage = threadCpuPercentage;
	}
}
