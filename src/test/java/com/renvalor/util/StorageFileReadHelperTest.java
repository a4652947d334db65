/*
 * Tests StorageFileReadHelper, which turns an uploaded stream into lines or into a decompressed
 * file, choosing how to read it by the path's extension. Payloads are built in memory by TestData
 * and by the local zip and tar helpers. storagePath is pointed at a fresh temporary folder once,
 * before any test. The tests cover every compression format, merging of zip and tar entries,
 * archive entries that lead out of their folder, a Latin-1 fallback, and the refusal messages.
 */
package com.renvalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

public class StorageFileReadHelperTest {

    /**
     * String.split drops trailing empty strings, so TEXT's final newline adds no empty last line.
     */
    private static final List<String> LINES = Arrays.asList(TestData.TEXT.split("\n"));

    @BeforeClass
    public static void storage() throws Exception {
        System.setProperty("storagePath", Files.createTempDirectory("storage").toString());
    }

    private static ByteArrayInputStream stream(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }

    /** A zip of the named entries, each followed by its text; a name ending in '/' is a folder. */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes());
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] zipOfTwoEntries() throws Exception {
        // Builds two files and a folder entry: "first.log" with two lines, "dir/", and
        // "dir/second.log" with one line.
        return zip("first.log", "one\ntwo\n", "dir/", "", "dir/second.log", "three\n");
    }

    /** A tar of the named entries, each followed by its text. */
    private static byte[] tar(OutputStream target, String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(target != null ? target : bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                TarArchiveEntry entry = new TarArchiveEntry(namesAndTexts[i]);
                entry.setSize(namesAndTexts[i + 1].length());
                out.putArchiveEntry(entry);
                out.write(namesAndTexts[i + 1].getBytes());
                out.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void readsPlainCompressedAndTarFiles() throws Exception {
        // An uncompressed ".log" is read straight into lines.
        assertEquals(LINES, StorageFileReadHelper.readStorageFileContents(stream(TestData.TEXT.getBytes()), "logs/gc.log"));
        for (ContentEncoding format : Arrays.asList(ContentEncoding.GZ, ContentEncoding.XZ, ContentEncoding.Z, ContentEncoding.LZMA,
                ContentEncoding.DEFLATE, ContentEncoding.SNAPPY, ContentEncoding.LZ4, ContentEncoding.ZSTD, ContentEncoding.BZ2,
                ContentEncoding.TGZ, ContentEncoding.TAR)) {
            // Each format is read from a path ending in its own extension, and the path is the
            // assertion message so a failure names the format.
            String path = "logs/server." + format.fileExtension();
            assertEquals(path, LINES, StorageFileReadHelper.readStorageFileContents(stream(TestData.compress(format, TestData.TEXT)), path));
        }
        // The double extension ".tar.gz" is read like ".tgz".
        assertEquals(LINES, StorageFileReadHelper.readStorageFileContents(stream(TestData.compress(ContentEncoding.TGZ, TestData.TEXT)), "logs/server.tar.gz"));
    }

    @Test
    public void zipEntriesAreMergedOrListedApart() throws Exception {
        // readStorageFileContents merges the lines of every file entry and skips the folder. With
        // true, readStorageZipFileWithMultipleEntries returns one list per file entry instead.
        assertEquals(Arrays.asList("one", "two", "three"), StorageFileReadHelper.readStorageFileContents(stream(zipOfTwoEntries()), "dumps.zip"));
        assertEquals(Arrays.asList(Arrays.asList("one", "two"), Arrays.asList("three")),
                StorageFileReadHelper.readStorageZipFileWithMultipleEntries(stream(zipOfTwoEntries()), "dumps.zip", true));

        ByteArrayOutputStream tgz = new ByteArrayOutputStream();
        // Closing the tar stream also closes the GZIPOutputStream, which writes the gzip trailer,
        // so tgz holds a complete archive.
        tar(new GZIPOutputStream(tgz), "first.log", "one\ntwo\n", "second.log", "three\n");
        assertEquals(Arrays.asList("one", "two", "three"), StorageFileReadHelper.readStorageFileContents(stream(tgz.toByteArray()), "dumps.tgz"));
    }

    @Test
    public void archiveEntriesLeadingOutOfTheirFolderAreRefused() throws Exception {
        // For each archive, the second entry's name climbs out with "../". The whole read is
        // expected to be refused, and no file named after the archive may appear in the upload
        // folder.
        File uploads = new File(FileUtil.getUploadDir());
        for (String path : new String[] {"zipped.zip", "tarred.tar"}) {
            String[] entries = {"a.log", "one\n", "../" + path + ".log", "two\n"};
            byte[] archive = path.endsWith(".zip") ? zip(entries) : tar(null, entries);
            try {
                StorageFileReadHelper.readStorageFileContents(stream(archive), path);
                fail(path);
            } catch (IllegalArgumentException e) {
                assertEquals("There are no contents in the file", e.getMessage());
            }
            assertFalse(path, new File(uploads, path + ".log").exists());
        }
        // the first entry of a zip read again under the same name
        StorageFileReadHelper.decompressFile("first.zip", stream(zip("a.log", "one\n")));
        // A zip whose first entry leads out of its folder gives null, and nothing is written under
        // that name.
        assertNull(StorageFileReadHelper.decompressFile("first.zip", stream(zip("../first.zip.log", "one\n"))));
        assertFalse(new File(uploads, "first.zip.log").exists());
    }

    @Test
    public void decompressFileGivesTheDecompressedFile() throws Exception {
        // The returned file must hold exactly the decompressed text, compared as UTF-8.
        File file = StorageFileReadHelper.decompressFile("heap/gc.log.lz4", stream(TestData.compress(ContentEncoding.LZ4, TestData.TEXT)));
        assertEquals(TestData.TEXT, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void latin1ContentIsReadWhenItIsNotUTF8() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // In ISO-8859-1, "é" is the single byte 0xE9, which is not valid UTF-8, so the helper is
        // expected to fall back to Latin-1.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write("caf\u00e9".getBytes(StandardCharsets.ISO_8859_1));
        }
        assertEquals(Arrays.asList("caf\u00e9"), StorageFileReadHelper.readStorageFileContents(stream(bytes.toByteArray()), "latin.log.gz"));
    }

    @Test
    public void unsupportedFormatsAndEmptyFilesAreRefused() {
        // Both paths get an empty stream: ".rar" fails on its format before reading, while an
        // empty ".log" fails for having no content.
        for (String path : new String[] {"dump.rar", "empty.log"}) {
            try {
                StorageFileReadHelper.readStorageFileContents(stream(new byte[0]), path);
                fail(path);
            } catch (IllegalArgumentException e) {
                assertEquals(path, path.equals("empty.log") ? "There are no contents in the file"
                        : "Failed to read the compressed file format you have sent. We only support .zip, .gz, .xz, .lzma, .tgz, .z, .lz4, .sz, .deflate, compressed file formats.",
                        e.getMessage());
            }
        }
    }
}
