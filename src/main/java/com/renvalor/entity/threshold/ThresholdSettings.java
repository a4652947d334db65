/*
 * Groups the global threshold values with a list of per-app AppThreshold entries.
 */
package com.renvalor.entity.threshold;

import java.util.List;

/**
 * The shape of threshold-settings.json.
 */
public class ThresholdSettings {

    private ThresholdValues globalSetting;
    /**
     * Null until set; Threshold.value reads only globalSetting, so nothing shown here consults
     * this list.
     */
    private List<AppThreshold> appsSetting;

    public ThresholdValues getGlobalSetting() {
        return globalSetting;
    }

    public void setGlobalSetting(ThresholdValues globalSetting) {
        this.globalSetting = globalSetting;
    }

    public List<AppThreshold> getAppsSetting() {
        return appsSetting;
    }

    public void setAppsSetting(List<AppThreshold> appsSetting) {
        this.appsSetting = appsSetting;
    }
}
