/*
 * Names six threshold metrics and looks up each one's value in the global threshold settings
 * loaded for a request. value fetches the settings through ThresholdLoader on every call and picks
 * the matching ThresholdValues field; app-specific settings are not consulted.
 */
package com.renvalor.entity.threshold;

import com.renvalor.util.ThresholdLoader;

import javax.servlet.http.HttpServletRequest;

public enum Threshold {
    GC_MAX_PAUSE_TIME,
    GC_THROUGHPUT_PERCENTAGE,
    CPU_PERCENTAGE,
    MEMORY_PERCENTAGE,
    DISK_PERCENTAGE,
    THREAD_CONSISTENT_CPU_PERCENTAGE;

    /**
     * This threshold's value in the global setting of the request's threshold settings.
     */
    public float value(HttpServletRequest request) {
        ThresholdValues values = ThresholdLoader.settings(request).getGlobalSetting();
        switch (this) {
            case GC_MAX_PAUSE_TIME:
                return values.getGcMaxPauseTime();
            case GC_THROUGHPUT_PERCENTAGE:
                return values.getGcThroughputPercentage();
            case CPU_PERCENTAGE:
                return values.getCpuPercentage();
            case MEMORY_PERCENTAGE:
                return values.getMemoryPercentage();
            case DISK_PERCENTAGE:
                return values.getDiskPercentage();
            // THREAD_CONSISTENT_CPU_PERCENTAGE lands here, as would any constant added without its
            // own case.
            default:
                return values.getThreadConsistentCpuPercentage();
        }
    }
}
