/*
 * Keeps two per-org read-through caches: one holds threshold lists and the other holds the device
 * generic-error flag. Both are keyed by the org id resolved from the request through
 * CloudUtil.getOrg and filled from YCThresholdDAO on a miss. The static block builds both with the
 * default ttl, and each can be replaced on its own through init(int) or ycInit(int).
 */
package com.renvalor.framework.cache;

import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.YCThreshold;
import com.renvalor.entity.threshold.ThresholdValues;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ThresholdLoader;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class CacheYCThreshold {

    private static Cache<Integer, List<YCThreshold>> singleton;
    /**
     * Holds the per-org device generic-error flags, separate from the threshold lists so each
     * cache can have its own ttl.
     */
    private static Cache<Integer, Boolean> ycsingleton;

    static {
        init();
        ycInit();
    }

    public static void init() {
        singleton = new Cache<>();
    }

    public static void init(int ttlInMillis) {
        if (singleton != null) {
            singleton.shutdown();
        }
        singleton = new Cache<>(ttlInMillis);
    }

    public static void ycInit() {
        ycsingleton = new Cache<>();
    }

    public static void ycInit(int ttlInMillis) {
        if (ycsingleton != null) {
            ycsingleton.shutdown();
        }
        ycsingleton = new Cache<>(ttlInMillis);
    }

    public static Cache<Integer, List<YCThreshold>> getInstance() {
        return singleton;
    }

    public static Cache<Integer, Boolean> ycgetInstance() {
        return ycsingleton;
    }

    /**
     * Requires the request to resolve to an org; getOrgId is called on the result without a null
     * check.
     */
    public static List<YCThreshold> getThresholdSettings(HttpServletRequest request) {
        Cache<Integer, List<YCThreshold>> cacheYCThreshold = getInstance();
        int orgId = CloudUtil.getOrg(request).getOrgId();
        List<YCThreshold> ycThreshold = cacheYCThreshold.read(orgId);
        if (ycThreshold == null) {
            ycThreshold = new YCThresholdDAO().select(orgId);
            cacheYCThreshold.add(orgId, ycThreshold);
        }
        return ycThreshold;
    }

    public static Boolean isDeviceGenericErrorEnabled(HttpServletRequest request) {
        Org org = CloudUtil.getOrg(request);
        // With no org, the global setting loaded from JSON decides, FALSE if it is absent, and
        // this result is not cached.
        if (org == null) {
            ThresholdValues values = ThresholdLoader.loadThresholdSettingsFromJSON(request).getGlobalSetting();
            return values != null ? values.isDeviceGenericError() : Boolean.FALSE;
        }

        Cache<Integer, Boolean> cacheDevice = ycgetInstance();
        int orgId = org.getOrgId();
        Boolean deviceGenericErrorEnabled = cacheDevice.read(orgId);
        // A null from the DAO is stored but reads back as null, so the next call for this org
        // queries again.
        if (deviceGenericErrorEnabled == null) {
            deviceGenericErrorEnabled = new YCThresholdDAO().selectGenericErrorByOrgId(org.getOrgId());
            cacheDevice.add(orgId, deviceGenericErrorEnabled);
        }
        return deviceGenericErrorEnabled;
    }
}
