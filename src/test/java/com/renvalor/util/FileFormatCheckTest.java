/*
 * Checks that SupportedFileType and UnCompressUtil decide support from the file name alone,
 * without reading any content.
 */
package com.renvalor.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FileFormatCheckTest {

    @Test
    public void supportedFileTypesGoByExtension() {
        // The match ignores case, so "HEAP.HPROF" counts, while a null name gives false instead of
        // throwing.
        assertTrue(SupportedFileType.isFileTypeSupported("HEAP.HPROF"));
        assertFalse(SupportedFileType.isFileTypeSupported("setup.exe"));
        assertFalse(SupportedFileType.isFileTypeSupported(null));
        assertTrue(SupportedFileType.getSupportedEncodings().startsWith("out, gc, txt, log, hprof"));
    }

    @Test
    public void unsupportedCompressedFormatsAndSuffixes() {
        // A "-2" suffix after an extension is still recognised as an unsupported compressed
        // format. isUnSupportedFormat flags a supported extension only when such a suffix follows
        // it.
        assertTrue(UnCompressUtil.isUnsupportedCompressedFormat("dump.7z-2"));
        assertTrue(UnCompressUtil.isUnsupportedCompressedFormat("dump.LZO"));
        assertFalse(UnCompressUtil.isUnsupportedCompressedFormat("dump.gz"));
        assertFalse(UnCompressUtil.isUnsupportedCompressedFormat(""));
        assertTrue(UnCompressUtil.isUnSupportedFormat("heap.hprof-2"));
        assertFalse(UnCompressUtil.isUnSupportedFormat("heap.hprof"));
    }

    @Test
    public void supportedCompressedFormatsGoByTheLastExtension() {
        // Only the last extension decides: "logs.tar.gz" counts because of "gz". A bare "gz" with
        // no dot does not count, and neither does "logs.tar".
        assertTrue(UnCompressUtil.isSupportedCompressedFormat("logs.tar.gz"));
        assertFalse(UnCompressUtil.isSupportedCompressedFormat("gc.log"));
        assertFalse(UnCompressUtil.isSupportedCompressedFormat("gz"));
        assertFalse(UnCompressUtil.isSupportedCompressedFormat("logs.tar"));
    }
}
