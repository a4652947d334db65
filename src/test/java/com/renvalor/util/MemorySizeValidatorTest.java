/*
 * Tests MemorySizeValidator, which compares a file's size, times a memory factor, with the size
 * set through initMemorySize. It returns the size when the file fits and throws
 * IllegalStateException with a message when it does not. The stored memory size, the edition
 * property and the troubleshooting flag are static or global, so they are reset after every test.
 */
package com.renvalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class MemorySizeValidatorTest {

    /**
     * A binary gigabyte (1024³ bytes), the unit the expected messages are written in.
     */
    private static final long GB = 1024L * 1024 * 1024;

    @After
    public void reset() {
        MemorySizeValidator.resetMemorySize();
        System.clearProperty(AppOfferingEnum.APP_OFFERING);
        System.clearProperty(MemorySizeValidator.ONLY_TROUBLESHOOTING_REPORT);
    }

    /**
     * Returns the message of the exception that validate must throw. If validate returns instead,
     * fail() ends the test.
     */
    private static String refusal(long size, String filePath) {
        try {
            MemorySizeValidator.validate(size, filePath);
            fail();
            return null;
        } catch (IllegalStateException e) {
            return e.getMessage();
        }
    }

    @Test
    public void freeEditionRefusesFilesOverHalfTheMemory() {
        // With 1 GB of memory, half a gigabyte is accepted and 600 MB is refused. A 100 MB ".gz"
        // file is reported as 600.00 MB, so compressed sizes are expected to be counted six times
        // over.
        MemorySizeValidator.initMemorySize(GB);
        assertEquals(GB / 2, MemorySizeValidator.validate(GB / 2, "gc.log"));
        assertEquals(MemorySizeValidator.PE_MAX_FILE_LIMIT_UNCOMPRESSED_MSG.replace("@size@", "600.00 MB"), refusal(600L * 1024 * 1024, "gc.log"));
        assertEquals(MemorySizeValidator.PE_MAX_FILE_LIMIT_COMPRESSED_MSG.replace("@size@", "600.00 MB"), refusal(100L * 1024 * 1024, "gc.log.gz"));
    }

    @Test
    public void enterpriseEditionNamesTheXmxToSet() {
        // In the enterprise edition, a 100 MB ".tar" is also counted as 600 MB. 600 MB × 2 = 1200
        // MB, which is rounded up to a whole gigabyte, giving -Xmx2g.
        System.setProperty(AppOfferingEnum.APP_OFFERING, "enterprise");
        MemorySizeValidator.initMemorySize(GB);
        assertEquals("Insufficient Memory_@_Your file's size, is 600.00 MB (when uncompressed), whereas this tool's allocated memory is only 1 GB. "
                + "Tool's memory size (i.e., -Xmx) has to be 2x the size of your file. Update -Xmx2g in the launch-yc-server.sh and restart the tool.",
                refusal(100L * 1024 * 1024, "dumps.tar"));

        // where the default locale writes decimals with a comma
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, and the -Xmx hint must still read 2g.
        // The finally block restores the previous default so other tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertTrue(refusal(100L * 1024 * 1024, "dumps.tar").contains("Update -Xmx2g in the launch-yc-server.sh"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void onlyTroubleshootingReportLowersTheFactor() {
        MemorySizeValidator.initMemorySize(GB);
        // The flag lowers the factor to 1.25: 600 MB × 1.25 = 750 MB fits in 1 GB, so the size is
        // returned rather than refused.
        System.setProperty(MemorySizeValidator.ONLY_TROUBLESHOOTING_REPORT, "true");
        assertEquals(1.25, MemorySizeValidator.getXmxThreshold(), 0);
        assertEquals(600L * 1024 * 1024, MemorySizeValidator.validate(600L * 1024 * 1024, "gc.log"));
    }

    @Test
    public void sizesAndXmxAreFormatted() {
        // Sizes up to 1024 stay whole bytes. Larger ones get two decimals: 1536 / 1024 = 1.50 KB.
        assertEquals("1024 B", MemorySizeValidator.convertSize(1024));
        assertEquals("1.50 KB", MemorySizeValidator.convertSize(1536));
        assertEquals("2.00 GB", MemorySizeValidator.convertSize(2 * GB));
        // The size can be passed as text or as bytes. "3.5 GB" × 2 = 7g, 1 GB × 2.5 = 2.5 rounds
        // up to 3g, and 150 MB × 2 = 300 MB stays in megabytes.
        assertEquals("-Xmx7g", MemorySizeValidator.getExpectedXmx("3.5 GB", 2.0));
        assertEquals("-Xmx3g", MemorySizeValidator.getExpectedXmx(GB, 2.5));
        assertEquals("-Xmx300m", MemorySizeValidator.getExpectedXmx(150L * 1024 * 1024, 2.0));
        // Trailing ".0" or ".00" is dropped, both for numbers and inside a size text. Real
        // fractions are kept.
        assertEquals("9", MemorySizeValidator.removeDecimal(9.0));
        assertEquals("2.5", MemorySizeValidator.removeDecimal(2.5));
        assertEquals("9 GB", MemorySizeValidator.removeDecimal("9.00 GB"));
    }
}
