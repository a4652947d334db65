/*
 * Pairs an app name with its own threshold values; ThresholdSettings.appsSetting holds a list of
 * these beside the global values.
 */
package com.renvalor.entity.threshold;

public class AppThreshold {

    private String app;
    private ThresholdValues threshold;

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public ThresholdValues getThreshold() {
        return threshold;
    }

    public void setThreshold(ThresholdValues threshold) {
        this.threshold = threshold;
    }
}
