/*
 * Checks that each listed compression format is decoded by PayloadReaderOne.readPayload, with the
 * format named three ways: a Content-Encoding header, an upper-case Content-Encoding parameter, or
 * the suffix of rawFileName. The test runs once per format. Each run builds three fresh requests
 * from the same compressed text and uses a different Mode for each. The two memory modes are
 * compared line by line, and the disk mode by the whole written file.
 */
package com.renvalor.framework.api;

import static org.junit.Assert.assertEquals;

import com.renvalor.framework.api.PayloadReaderOne.Mode;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.util.ContentEncoding;
import com.renvalor.util.TestData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Each compressed format gives the plain text's lines, named by header, parameter or file name, in each mode.
 */
@RunWith(Parameterized.class)
public class PayloadReaderOneFormatsTest {

    /**
     * Expected lines for the memory modes; String.split drops trailing empty strings, so a text
     * ending in "\n" gives no final empty element.
     */
    private static final List<String> LINES = Arrays.asList(TestData.TEXT.split("\n"));

    /**
     * The "{0}" name labels each run with the format's toString.
     */
    @Parameters(name = "{0}")
    public static List<ContentEncoding> formats() {
        return Arrays.asList(ContentEncoding.ZIP, ContentEncoding.GZ, ContentEncoding.XZ, ContentEncoding.Z, ContentEncoding.LZMA,
                ContentEncoding.DEFLATE, ContentEncoding.SNAPPY, ContentEncoding.LZ4, ContentEncoding.ZSTD, ContentEncoding.BZ2,
                ContentEncoding.TAR, ContentEncoding.TGZ);
    }

    private final ContentEncoding format;

    public PayloadReaderOneFormatsTest(ContentEncoding format) {
        this.format = format;
    }

    @BeforeClass
    public static void storage() throws Exception {
        // Set once before any run, because the disk modes write under storagePath; a new temp
        // folder keeps runs apart from stored files.
        System.setProperty("storagePath", Files.createTempDirectory("payload").toString());
    }

    private MockHttpServletRequest request() throws Exception {
        // A new request is built for each lookup, because each request carries its own body.
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/api");
        request.setContent(TestData.compress(format, TestData.TEXT));
        return request;
    }

    @Test
    public void readsTheFormatInEveryMode() throws Exception {
        MockHttpServletRequest byHeader = request();
        // The header gets the extension as it is, while the parameter below gets it upper-cased,
        // so the test also shows that case is ignored.
        byHeader.addHeader("Content-Encoding", format.fileExtension());
        assertEquals(LINES, PayloadReaderOne.readPayload(byHeader, Mode.READ_TO_MEMORY, false).getContent());

        MockHttpServletRequest byParameter = request();
        byParameter.setParameter("Content-Encoding", format.fileExtension().toUpperCase());
        assertEquals(LINES, PayloadReaderOne.readPayload(byParameter, Mode.WRITE_TO_DISK_THEN_READ_TO_MEMORY, false).getContent());

        MockHttpServletRequest byFileName = request();
        // No encoding is given here, so only the file name's suffix can select the format.
        byFileName.setParameter("rawFileName", "server-1." + format.fileExtension());
        FileIdentifier fid = PayloadReaderOne.readPayload(byFileName, Mode.WRITE_TO_DISK, false);
        // WRITE_TO_DISK returns a FileIdentifier, not lines, so the decoded file is read back
        // whole as UTF-8 and compared with the original text.
        assertEquals(TestData.TEXT, new String(Files.readAllBytes(new File(fid.getPath()).toPath()), StandardCharsets.UTF_8));
    }
}
