/*
 * Tests where ThresholdLoader gets its threshold settings. By default they come from the bundled
 * JSON. When the config folder lacks the file, they come over HTTP from the configured storage
 * bucket. When a cloud instance type is set, they come from the org's rows through YCThresholdDAO.
 * The DAO's update, column-clearing and delete calls are also checked, and every system property a
 * test sets is cleared after it.
 */
package com.renvalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvalor.dao.OrgDAO;
import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.YCThreshold;
import com.renvalor.entity.threshold.AppThreshold;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.entity.threshold.ThresholdSettings;
import com.renvalor.framework.cache.CacheYCThreshold;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class ThresholdLoaderTest {

    @After
    public void reset() {
        // Clearing these keeps an empty config folder or a cloud instance type from changing where
        // the next test reads its settings.
        System.clearProperty(FileUtil.CONFIG_PATH);
        System.clearProperty(CloudUtil.INSTANCE_TYPE);
        System.clearProperty(StorageConfigurations.STORAGE_ENDPOINT);
        System.clearProperty(StorageConfigurations.STORAGE_BUCKET);
    }

    /**
     * Inserts a new org row on each call, so each test's threshold rows belong to their own org.
     */
    private static Org org() {
        Org org = new Org();
        org.setOrgId(new OrgDAO().insert("threshold-org", 0, 0));
        return org;
    }

    /**
     * The org goes into the session under CloudUtil.ORG, where settings for a cloud instance are
     * looked up.
     */
    private static MockHttpServletRequest requestOf(Org org) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.getSession().setAttribute(CloudUtil.ORG, org);
        return request;
    }

    @Test
    public void settingsComeFromTheShippedJson() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Bundled defaults: a 5000 max pause and 80 CPU, with the device generic error off when
        // there is no org.
        assertEquals(5000f, ThresholdLoader.settings(request).getGlobalSetting().getGcMaxPauseTime(), 0f);
        assertEquals(80f, Threshold.CPU_PERCENTAGE.value(request), 0f);
        assertFalse(ThresholdLoader.isDeviceGenericErrorEnabled(null, request));
    }

    @Test
    public void withoutALocalFileSettingsComeFromRemoteStorage() throws Exception {
        // An empty temporary folder as the config path means there is no local file. With no
        // storage configured either, the global setting is null.
        Path emptyConfig = Files.createTempDirectory("config");
        System.setProperty(FileUtil.CONFIG_PATH, emptyConfig.toString());
        assertNull(ThresholdLoader.settings(new MockHttpServletRequest()).getGlobalSetting());

        byte[] json = "{\"globalSetting\":{\"gcMaxPauseTime\":250,\"deviceGenericError\":true}}".getBytes();
        // Binding port 0 makes the JDK HttpServer take any free port. It serves the JSON at
        // "/bucket/file", the path the loader is expected to request from the endpoint.
        HttpServer store = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        store.createContext("/settings-bucket/threshold-settings.json", exchange -> {
            // The declared length equals the body size, so the exchange can be closed right after
            // writing.
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        store.start();
        try {
            System.setProperty(StorageConfigurations.STORAGE_ENDPOINT, "http://127.0.0.1:" + store.getAddress().getPort());
            System.setProperty(StorageConfigurations.STORAGE_BUCKET, "settings-bucket");
            // Both the loader and CacheYCThreshold are expected to pick up the remote values: a
            // 250 pause and the generic error on.
            assertEquals(250f, Threshold.GC_MAX_PAUSE_TIME.value(new MockHttpServletRequest()), 0f);
            assertTrue(CacheYCThreshold.isDeviceGenericErrorEnabled(new MockHttpServletRequest()));
        } finally {
            // Stopped with no delay inside the finally block, so the port is freed even when an
            // assert fails.
            store.stop(0);
        }
    }

    @Test
    public void cloudInstancesReadTheOrgsRows() {
        Org org = org();
        YCThresholdDAO dao = new YCThresholdDAO();
        // A null app name makes the global row. The test reads the values as pause, throughput,
        // CPU, two further limits, thread CPU, and then the generic-error flag. The app row leaves
        // most values empty.
        dao.insert(org.getOrgId(), null, "400", "97.5", "70", "75", "85", "60", true);
        dao.insert(org.getOrgId(), "checkout-service", "", "99", null, "", "", "", false);
        // The "dashboard" instance type makes settings come from the org's rows instead of the
        // JSON.
        System.setProperty(CloudUtil.INSTANCE_TYPE, "dashboard");

        ThresholdSettings settings = ThresholdLoader.settings(requestOf(org));

        assertEquals(400f, settings.getGlobalSetting().getGcMaxPauseTime(), 0f);
        assertEquals(97.5f, settings.getGlobalSetting().getGcThroughputPercentage(), 0f);
        assertEquals(60f, settings.getGlobalSetting().getThreadConsistentCpuPercentage(), 0f);
        AppThreshold app = settings.getAppsSetting().get(0);
        assertEquals("checkout-service", app.getApp());
        assertEquals(99f, app.getThreshold().getGcThroughputPercentage(), 0f);
        // An empty string in the app row is read as 0.
        assertEquals(0f, app.getThreshold().getCpuPercentage(), 0f);
        assertTrue(ThresholdLoader.isDeviceGenericErrorEnabled(org, new MockHttpServletRequest()));
        assertTrue(CacheYCThreshold.isDeviceGenericErrorEnabled(requestOf(org)));

        // The "receiver" instance type also reads the org's rows, so CPU comes from the global
        // row's 70.
        System.setProperty(CloudUtil.INSTANCE_TYPE, "receiver");
        assertEquals(70f, Threshold.CPU_PERCENTAGE.value(requestOf(org)), 0f);
    }

    @Test
    public void thresholdRowsAreUpdatedClearedAndDeleted() {
        int orgId = org().getOrgId();
        YCThresholdDAO dao = new YCThresholdDAO();
        dao.insert(orgId, null, "1", "2", "3", "4", "5", "6", false);
        dao.insert(orgId, "app", "1", "2", "3", "4", "5", "6", false);

        // For the global row, the third, fourth and fifth values land in CPU (30), memory (40) and
        // disk (50).
        dao.updateByOrgIdGlobal("10", "20", "30", "40", "50", "60", orgId, null);
        YCThreshold global = dao.selectByOrgIdForGlobal(orgId, null);
        assertEquals("30", global.getCpuPercentageLimit());
        assertEquals("50", global.getDiskPercentageLimit());

        // updateByOrgId takes its middle values in a different order: the third goes to disk (51),
        // the fourth to memory (41) and the fifth to CPU (31).
        dao.updateByOrgId("11", "21", "51", "41", "31", "61", orgId, "app");
        YCThreshold app = dao.selectByOrgId(orgId, "app");
        assertEquals("31", app.getCpuPercentageLimit());
        assertEquals("41", app.getMemoryPercentageLimit());
        assertEquals("51", app.getDiskPercentageLimit());

        // Each call clears one threshold's column and must touch exactly one row. After all of
        // them every limit is null, but both rows still exist.
        for (Threshold threshold : Threshold.values()) {
            assertEquals(1, dao.updateAppSettingsRows(orgId, "app", threshold.name()));
        }
        app = dao.selectByOrgId(orgId, "app");
        assertNull(app.getGcPauseTimeLimit());
        assertNull(app.getGcThroughputLimit());
        assertNull(app.getCpuPercentageLimit());
        assertNull(app.getMemoryPercentageLimit());
        assertNull(app.getDiskPercentageLimit());
        assertNull(app.getThreadCpuPercentage());
        assertEquals(2, dao.select(orgId).size());

        // Deleting by org removes both the global row and the app row.
        dao.deleteByOrgId(orgId);
        assertEquals(0, dao.select(orgId).size());
        assertNull(dao.selectByOrgId(orgId, "app"));
    }
}
