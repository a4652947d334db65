/*
 * Resolves threshold settings for a request. Dashboard or receiver instances build them from
 * cached database rows, and any other instance reuses settings already stored on the request or
 * parses a JSON file. That file is tried first from local storage and then from remote storage. A
 * parsed JSON result is stored on the request under the threshold attribute, so later lookups in
 * the same request skip reading and parsing. Any exception during resolution is logged and
 * replaced with an empty ThresholdSettings, so settings(), init() and the internal loader never
 * return null.
 */
package com.renvalor.util;

import static java.lang.Boolean.FALSE;

import com.google.gson.Gson;
import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.YCThreshold;
import com.renvalor.entity.threshold.AppThreshold;
import com.renvalor.entity.threshold.ThresholdSettings;
import com.renvalor.entity.threshold.ThresholdValues;
import com.renvalor.framework.cache.CacheYCThreshold;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utilty class for loading the threshold settings.
 *
 */
public class ThresholdLoader {

    private static final Logger s_logger = LogManager.getLogger(ThresholdLoader.class);

    /**
     * Request attribute name that caches the parsed JSON settings for the life of one request.
     */
    private static final String THRESHOLD = "threshold";

    public static final String THRESHOLD_SETTINGS_LOCATION = "threshold-settings.json";

    public static ThresholdSettings settings(HttpServletRequest request) {
        return loadThresholdSettings(request);
    }

    private static ThresholdSettings loadThresholdSettings(HttpServletRequest request) {
        s_logger.info(THRESHOLD_SETTINGS_LOCATION + " initialization started");
        try {
            // The database path neither reads nor writes the request attribute, so each call on
            // these instances rebuilds the settings from the cache.
            if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
                return loadThresholdSettingsFromDB(request);
            }

            // when we already have the threshold settings from the request attribute then use it
            ThresholdSettings threshold = (ThresholdSettings) request.getAttribute(THRESHOLD);
            if (threshold != null) {
                return threshold;
            }
            return loadThresholdSettingsFromJSON(request);
        } catch (Exception e) {
            s_logger.info("Failed to load threshold settings: " + ExceptionUtil.getDetails(e));
        }
        // Reached only when an exception escaped, such as a NumberFormatException from an
        // unparsable global limit in the database path.
        return new ThresholdSettings();
    }

    /**
     * Falls back to remote storage when the local content is absent or fails to parse, and returns
     * a new empty object, without caching it, when both fail. It does not check the request
     * attribute itself, so direct callers read and parse on every call.
     */
    public static ThresholdSettings loadThresholdSettingsFromJSON(HttpServletRequest request) {
        // Try to read the threshold-settings.json form local storage
        String localSettingsJson = loadFromLocalStorage();
        if (localSettingsJson != null) {
            s_logger.info(THRESHOLD_SETTINGS_LOCATION + " loaded from local storage");
            ThresholdSettings settings = parse(localSettingsJson);
            if (settings != null) {
                s_logger.info("returning local storage threshold settings");
                request.setAttribute(THRESHOLD, settings);
                return settings;
            }
        }

        // Try to read the threshold-settings.json from remote storage
        String remoteSettingsJson = loadFromRemoteStorage();
        if (remoteSettingsJson != null) {
            s_logger.info(THRESHOLD_SETTINGS_LOCATION + " loaded from remote storage");
            ThresholdSettings settings = parse(remoteSettingsJson);
            if (settings != null) {
                s_logger.info("returning remote storage threshold settings");
                request.setAttribute(THRESHOLD, settings);
                return settings;
            }
        }

        return new ThresholdSettings();
    }

    /**
     * This method used to check the generic threshold value
     * @param org Org's Current Organisation
     * @return True if user ask to show the generic error, false otherwise.
     */
    public static Boolean isDeviceGenericErrorEnabled(Org org, HttpServletRequest request) {
        // Without an organisation, use the global setting from the JSON settings.
        if (org == null) {
            // The JSON loader never returns null, so only a missing global section needs the null
            // check here.
            ThresholdValues values = loadThresholdSettingsFromJSON(request).getGlobalSetting();
            return values != null ? values.isDeviceGenericError() : FALSE;
        }

        // Otherwise use the organisation level setting.
        return new YCThresholdDAO().selectGenericErrorByOrgId(org.getOrgId());
    }

    /**
     * This method used to load the threshold settings from DB for YCrash cloud
     */
    private static ThresholdSettings loadThresholdSettingsFromDB(HttpServletRequest request) {
        s_logger.info("load the threshold settings for ycrash cloud");
        ThresholdSettings thresholdSettings = new ThresholdSettings();

        List<YCThreshold> values = CacheYCThreshold.getThresholdSettings(request);

        List<AppThreshold> appSettings = new ArrayList<>();
        for (YCThreshold ycThreshold : values) {
            String appName = ycThreshold.getAppName();
            // A row with no valid app name is treated as the global setting. All six limits are
            // parsed without checks, so a null limit throws NullPointerException and a blank or
            // non-numeric one throws NumberFormatException; either aborts the whole load.
            if (!StringUtil.isValid(appName)) {
                ThresholdValues globalThresholdValues = new ThresholdValues();
                globalThresholdValues.setCpuPercentage(Float.parseFloat(ycThreshold.getCpuPercentageLimit()));
                globalThresholdValues.setDiskPercentage(Float.parseFloat(ycThreshold.getDiskPercentageLimit()));
                globalThresholdValues.setGcMaxPauseTime(Float.parseFloat(ycThreshold.getGcPauseTimeLimit()));
                globalThresholdValues.setGcThroughputPercentage(Float.parseFloat(ycThreshold.getGcThroughputLimit()));
                globalThresholdValues.setMemoryPercentage(Float.parseFloat(ycThreshold.getMemoryPercentageLimit()));
                globalThresholdValues.setThreadConsistentCpuPercentage(Float.parseFloat(ycThreshold.getThreadCpuPercentage()));
                // With several app-less rows, each overwrites the previous one and the last row
                // wins.
                thresholdSettings.setGlobalSetting(globalThresholdValues);
                s_logger.info("load the threshold global settings for ycrash cloud");
            } else {
                AppThreshold appThreshold = new AppThreshold();

                ThresholdValues appThresholdValues = new ThresholdValues();
                // App rows parse only the limits that are present, so unset limits keep whatever
                // defaults ThresholdValues gives them. A present but non-numeric value still
                // throws.
                if (StringUtil.isValid(ycThreshold.getCpuPercentageLimit())) {
                    appThresholdValues.setCpuPercentage(Float.parseFloat(ycThreshold.getCpuPercentageLimit()));
                }
                if (StringUtil.isValid(ycThreshold.getDiskPercentageLimit())) {
                    appThresholdValues.setDiskPercentage(Float.parseFloat(ycThreshold.getDiskPercentageLimit()));
                }
                if (StringUtil.isValid(ycThreshold.getGcPauseTimeLimit())) {
                    appThresholdValues.setGcMaxPauseTime(Float.parseFloat(ycThreshold.getGcPauseTimeLimit()));
                }
                if (StringUtil.isValid(ycThreshold.getGcThroughputLimit())) {
                    appThresholdValues.setGcThroughputPercentage(Float.parseFloat(ycThreshold.getGcThroughputLimit()));
                }
                if (StringUtil.isValid(ycThreshold.getMemoryPercentageLimit())) {
                    appThresholdValues.setMemoryPercentage(Float.parseFloat(ycThreshold.getMemoryPercentageLimit()));
                }
                if (StringUtil.isValid(ycThreshold.getThreadCpuPercentage())) {
                    appThresholdValues.setThreadConsistentCpuPercentage(Float.parseFloat(ycThreshold.getThreadCpuPercentage()));
                }

                appThreshold.setApp(appName);
                appThreshold.setThreshold(appThresholdValues);
                appSettings.add(appThreshold);
                s_logger.info("load the threshold app level settings for ycrash cloud");
            }
        }
        // Set even when no app rows exist, giving an empty list rather than null.
        thresholdSettings.setAppsSetting(appSettings);
        return thresholdSettings;
    }

    /**
     * Try to read the content from the remote storage
     *
     * @return the threshold-settings.json contents if storage is configured, null otherwise
     */
    private static String loadFromRemoteStorage() {
        try {
            // A null return tells the caller there is no remote content to try.
            if (!StorageConfigurations.isStorageConfigured()) {
                s_logger.info(THRESHOLD_SETTINGS_LOCATION + " will not be read from remote storage. Since no storage configuration is present.");
                return null;
            }

            StorageReader reader = StorageUtil.getReader();
            // The stream is closed by try-with-resources. A read failure falls to the catch below
            // and yields null, just like a missing configuration.
            try (InputStream iStream = reader.getStorageInputStream(StorageConfigurations.bucketName(), THRESHOLD_SETTINGS_LOCATION)) {
                return IOUtils.toString(iStream, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            s_logger.info("Failed to read " + THRESHOLD_SETTINGS_LOCATION + " from remote storage.");
        }

        // return null if unable to load the contents from remote storage
        return null;
    }

    /**
     * Parse json payload into ThresholdSettings Object JSON body received from the threshold-settings.json file
     *
     * @return an object of class ThresholdSettings
     */
    public static ThresholdSettings parse(String payload) {
        try {
            Gson gson = new Gson();
            // Gson returns null for empty input and throws on malformed JSON. Both end as null,
            // which callers treat as "try the next source".
            return gson.fromJson(payload, ThresholdSettings.class);
        } catch (Exception exception) {
            s_logger.error("Failed to parse ThresholdSettings: " + ExceptionUtil.getDetails(exception));
        }
        return null;
    }

    /**
     * read the content from the local storage
     *
     * @return string content of the threshold-settings.json
     */
    private static String loadFromLocalStorage() {
        // A null result makes loadThresholdSettingsFromJSON go on to remote storage.
        return FileUtil.loadPropertiesBF(THRESHOLD_SETTINGS_LOCATION);
    }

    /**
     * Reset the current threshold
     *
     * @param request
     * @return
     */
    public static ThresholdSettings reset(HttpServletRequest request) {
        // The load still runs and can store settings on the request attribute, but the method
        // always returns null.
        ThresholdSettings threshold = loadThresholdSettings(request);
        threshold = null;
        return threshold;
    }

    /**
     * Same path as settings().
     */
    public static ThresholdSettings init(HttpServletRequest request) {
        return loadThresholdSettings(request);
    }
}
