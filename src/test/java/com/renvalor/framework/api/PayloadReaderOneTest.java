/*
 * Covers PayloadReaderOne.readPayload beyond plain formats: plain bodies, a multipart Part, a
 * local file under storage, an HTTP location with forwarded headers, and stored-file naming. It
 * also covers the refusals. Bad names, encodings, file types and locations raise
 * IllegalArgumentException with a fixed message. Empty or oversized bodies raise
 * IllegalStateException. Tests change process-wide settings: the memory size, TIGHT_SECURE and
 * LOCATION_HOSTS. The @After method resets all of them, so test order doesn't matter.
 */
package com.renvalor.framework.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renvalor.framework.api.PayloadReaderOne.Mode;
import com.renvalor.util.ContentEncoding;
import com.renvalor.util.FileUtil;
import com.renvalor.util.MemorySizeValidator;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.TestData;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.Part;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class PayloadReaderOneTest {

    private static final List<String> LINES = Arrays.asList(TestData.TEXT.split("\n"));

    @BeforeClass
    public static void storage() throws Exception {
        // storagePath must be set before anything reads the upload or shared folders, so it is set
        // once per class.
        System.setProperty("storagePath", Files.createTempDirectory("payload").toString());
    }

    @After
    public void reset() {
        // Undo whatever a test changed: a shrunk memory limit, tight security or allowed location
        // hosts. Without this, later tests would be refused.
        MemorySizeValidator.resetMemorySize();
        System.clearProperty(SecurityUtil.TIGHT_SECURE);
        System.clearProperty(PayloadReaderOne.LOCATION_HOSTS);
    }

    /**
     * Passes only if the read raises IllegalArgumentException with exactly this message. fail()
     * throws an AssertionError, which the catch doesn't take, so a read that succeeds fails the
     * test.
     */
    private static void assertRefused(MockHttpServletRequest request, Mode mode, String message) throws Exception {
        try {
            PayloadReaderOne.readPayload(request, mode, false);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private static MockHttpServletRequest request(byte[] body) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/api");
        request.setContent(body);
        return request;
    }

    @Test
    public void readsAPlainBody() throws Exception {
        // With no header, parameter or file name, the body is read as plain text.
        assertEquals(LINES, PayloadReaderOne.readPayload(request(TestData.TEXT.getBytes()), Mode.READ_TO_MEMORY, false).getContent());
    }

    @Test
    public void readsAMultipartPart() throws Exception {
        // The body is empty, so the lines can only come from the Part.
        MockHttpServletRequest request = request(new byte[0]);
        byte[] gz = TestData.compress(ContentEncoding.GZ, TestData.TEXT);
        // a part whose stream is the uploaded file
        Part part = (Part) Proxy.newProxyInstance(Part.class.getClassLoader(), new Class<?>[] {Part.class},
                (proxy, method, args) -> method.getName().equals("getInputStream") ? new ByteArrayInputStream(gz) : null);
        // The proxy answers getInputStream with the gzip bytes and null for every other Part
        // method.
        request.setAttribute(PayloadReaderOne.PART, part);
        // The ".gz" suffix of the raw file name tells the reader to gunzip the part's stream.
        request.setParameter(PayloadReaderOne.RAW_FILE_NAME, "gc.log.gz");
        assertEquals(LINES, PayloadReaderOne.readPayload(request, Mode.READ_TO_MEMORY, false).getContent());
    }

    @Test
    public void readsALocalFileOfTheStorageAndAnHttpLocationWithItsHeaders() throws Exception {
        // Local locations are read only under the upload folder, so the file is created there; its
        // ".log.xz" suffix selects XZ.
        File uploads = new File(FileUtil.getUploadDir());
        uploads.mkdirs();
        File file = File.createTempFile("gclog", ".log.xz", uploads);
        Files.write(file.toPath(), TestData.compress(ContentEncoding.XZ, TestData.TEXT));
        MockHttpServletRequest local = request(new byte[0]);
        local.setParameter(PayloadReaderOne.LOCATION, file.getPath());
        assertEquals(LINES, PayloadReaderOne.readPayload(local, Mode.WRITE_TO_DISK_THEN_READ_TO_MEMORY, false).getContent());

        // a file outside the storage folder
        File outside = File.createTempFile("gclog", ".log");
        Files.write(outside.toPath(), TestData.TEXT.getBytes());
        MockHttpServletRequest other = request(new byte[0]);
        other.setParameter(PayloadReaderOne.LOCATION, outside.getPath());
        // The same kind of path outside the storage folder is refused with NO_DATA_IN_LOCATION
        // followed by the path.
        assertRefused(other, Mode.READ_TO_MEMORY, PayloadReaderOne.NO_DATA_IN_LOCATION + outside.getPath());

        byte[] zstd = TestData.compress(ContentEncoding.ZSTD, TestData.TEXT);
        // Port 0 lets the system pick a free port; the real port is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logs/gc.log.zst", exchange -> {
            boolean authorized = "Bearer t0k".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            // A length of -1 sends a 403 with no body when the token is missing or wrong.
            exchange.sendResponseHeaders(authorized ? 200 : 403, authorized ? zstd.length : -1);
            if (authorized) {
                exchange.getResponseBody().write(zstd);
            }
            exchange.close();
        });
        server.start();
        try {
            // The "?v=1" query after ".zst" still leaves the location readable as zstd.
            String location = "http://127.0.0.1:" + server.getAddress().getPort() + "/logs/gc.log.zst?v=1";
            MockHttpServletRequest remote = request(new byte[0]);
            remote.setParameter(PayloadReaderOne.LOCATION, location);
            // The read succeeds only if the server receives Authorization "Bearer t0k", so the
            // reader forwards this header without its "location-" prefix.
            remote.addHeader("location-Authorization", "Bearer t0k");
            // this machine's addresses only where the setting names them
            assertRefused(remote, Mode.READ_TO_MEMORY, PayloadReaderOne.NO_DATA_IN_LOCATION + location);
            System.setProperty(PayloadReaderOne.LOCATION_HOSTS, "localhost,127.0.0.1");
            assertEquals(LINES, PayloadReaderOne.readPayload(remote, Mode.READ_TO_MEMORY, false).getContent());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void storedFilesStayInTheDaysSharedFolder() throws Exception {
        MockHttpServletRequest named = request(TestData.TEXT.getBytes());
        named.setParameter(PayloadReaderOne.FILE_NAME, "../gc.log");
        // A file name that climbs out of the folder is refused before anything is written.
        assertRefused(named, Mode.WRITE_TO_DISK, "Sorry, the file name or time stamp isn't valid: ../gc.log");

        MockHttpServletRequest stamped = request(TestData.TEXT.getBytes());
        stamped.setParameter(PayloadReaderOne.FILE_NAME, "gc.log");
        stamped.setParameter(PayloadReaderOne.TIME_STAMP, "2026-12-11T../..");
        // A bad time stamp is refused too, but the message names only the file name.
        assertRefused(stamped, Mode.WRITE_TO_DISK, "Sorry, the file name or time stamp isn't valid: gc.log");

        stamped.setParameter(PayloadReaderOne.TIME_STAMP, "2026-12-11T10-20-30");
        String path = PayloadReaderOne.readPayload(stamped, Mode.WRITE_TO_DISK, false).getPath();
        // Only the time after the T, 10-20-30 here, becomes a subfolder of today's shared folder,
        // and the file name goes under it.
        assertEquals(FileUtil.createTodaysSharedDir() + "10-20-30" + File.separator + "gc.log", path);
    }

    @Test
    public void unsupportedEncodingsAndFileTypesAreRefused() throws Exception {
        // An unsupported encoding is refused before the three body bytes are decoded; the message
        // starts with the name as given and then lists the supported formats.
        MockHttpServletRequest request = request(new byte[] {1, 2, 3});
        request.addHeader("Content-Encoding", "rar");
        try {
            PayloadReaderOne.readPayload(request, Mode.READ_TO_MEMORY, false);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("rar content-encoding format is not supported yet. We support only zip, gz"));
        }

        // File types are checked only with tight security on: "setup.exe" is refused, while
        // "gc.log" below is read.
        System.setProperty(SecurityUtil.TIGHT_SECURE, "true");
        MockHttpServletRequest exe = request(TestData.TEXT.getBytes());
        exe.setParameter(PayloadReaderOne.RAW_FILE_NAME, "setup.exe");
        try {
            PayloadReaderOne.readPayload(exe, Mode.READ_TO_MEMORY, false);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("setup.exe format not supported yet. We support only out, gc, txt"));
        }
        MockHttpServletRequest log = request(TestData.TEXT.getBytes());
        log.setParameter(PayloadReaderOne.RAW_FILE_NAME, "gc.log");
        assertEquals(LINES, PayloadReaderOne.readPayload(log, Mode.READ_TO_MEMORY, false).getContent());
    }

    @Test
    public void emptyAndTooLargeBodiesAreRefused() throws Exception {
        try {
            // An empty body raises IllegalStateException with NO_CONTENT, not the
            // IllegalArgumentException used for refusals.
            PayloadReaderOne.readPayload(request(new byte[0]), Mode.WRITE_TO_DISK, false);
            fail();
        } catch (IllegalStateException e) {
            assertEquals(PayloadReaderOne.NO_CONTENT, e.getMessage());
        }

        // A 200-byte body is already too large under a 300-byte setting, so less than the whole
        // setting is allowed for one file.
        MemorySizeValidator.initMemorySize(300);
        byte[] body = new byte[200];
        Arrays.fill(body, (byte) 'a');
        try {
            PayloadReaderOne.readPayload(request(body), Mode.READ_TO_MEMORY, false);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().startsWith("Your file size (200 B) is too large."));
        }

        // a small archive whose content would outgrow the memory
        MemorySizeValidator.initMemorySize(1 << 20);
        // 600 << 10 is 614400 'a' characters. Gzip shrinks them far below the limit, so only the
        // uncompressed size can trip the check.
        MockHttpServletRequest gz = request(TestData.compress(ContentEncoding.GZ, "a".repeat(600 << 10)));
        gz.setParameter(PayloadReaderOne.RAW_FILE_NAME, "gc.log.gz");
        try {
            PayloadReaderOne.readPayload(gz, Mode.READ_TO_MEMORY, false);
            fail();
        } catch (IllegalStateException e) {
            // The message gives the uncompressed size in KB, so the reader checks the size after
            // decoding, not only the bytes received.
            assertTrue(e.getMessage(), e.getMessage().matches("Your file size \\(.* KB when uncompressed\\) is too large.*"));
        }
    }
}
