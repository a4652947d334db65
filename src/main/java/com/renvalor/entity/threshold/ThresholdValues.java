/*
 * Mutable bean of six float limits and one flag, which Threshold.value reads one field at a time,
 * keyed by the matching Threshold constant.
 */
package com.renvalor.entity.threshold;

public class ThresholdValues {

    /**
     * All floats start at 0 until set; no range is enforced, and the units of gcMaxPauseTime are
     * not fixed here.
     */
    private float cpuPercentage;
    private float diskPercentage;
    private float gcMaxPauseTime;
    private float gcThroughputPercentage;
    private float memoryPercentage;
    private float threadConsistentCpuPercentage;
    /**
     * Has a getter but no setter here; it is false on a new instance.
     */
    private boolean deviceGenericError;

    public float getCpuPercentage() {
        return cpuPercentage;
    }

    public void setCpuPercentage(float cpuPercentage) {
        this.cpuPercentage = cpuPercentage;
    }

    public float getDiskPercentage() {
        return diskPercentage;
    }

    public void setDiskPercentage(float diskPercentage) {
        this.diskPercentage = diskPercentage;
    }

    public float getGcMaxPauseTime() {
        return gcMaxPauseTime;
    }

    public void setGcMaxPauseTime(float gcMaxPauseTime) {
        this.gcMaxPauseTime = gcMaxPauseTime;
    }

    public float getGcThroughputPercentage() {
        return gcThroughputPercentage;
    }

    public void setGcThroughputPercentage(float gcThroughputPercentage) {
        this.gcThroughputPercentage = gcThroughputPercentage;
    }

    public float getMemoryPercentage() {
        return memoryPercentage;
    }

    public void setMemoryPercentage(float memoryPercentage) {
        this.memoryPercentage = memoryPercentage;
    }

    public float getThreadConsistentCpuPercentage() {
        return threadConsistentCpuPercentage;
    }

    public void setThreadConsistentCpuPercentage(float threadConsistentCpuPercentage) {
        this.threadConsistentCpuPercentage = threadConsistentCpuPercentage;
    }

    public boolean isDeviceGenericError() {
        return deviceGenericError;
    }
}
