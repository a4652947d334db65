/*
 * Gathers file helpers: suffix tests that delegate to ContentEncoding constants, a folder layout
 * under one storage root, path containment, and reading of text and settings files. The upload,
 * archived and shared folders all hang off getStorageDir, so a thread's TContext storage path
 * moves all of them together. Text is read either through UncompressedContentReader or through
 * Files, trying UTF-8 first and then ISO-8859-1.
 */
package com.renvalor.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileUtil {

    private static final Logger s_logger = LogManager.getLogger(FileUtil.class);

    public static final String CONFIG_PATH = "configPath";
    public static final String DEFAULT_CONFIG_PATH = "config";

    public static boolean isZipFile(String fileName) {
        return ContentEncoding.ZIP.isExtensionOf(fileName);
    }

    /**
     * A name matched by both GZ and TAR_GZ counts as tar.gz, so isGZFile and isTarGZFile are never
     * both true for it.
     */
    public static boolean isGZFile(String fileName) {
        return ContentEncoding.GZ.isExtensionOf(fileName) && !isTarGZFile(fileName);
    }

    public static boolean isPIGZFile(String fileName) {
        return ContentEncoding.PIGZ.isExtensionOf(fileName);
    }

    public static boolean isXZFile(String fileName) {
        return ContentEncoding.XZ.isExtensionOf(fileName);
    }

    public static boolean isLZMAFile(String fileName) {
        return ContentEncoding.LZMA.isExtensionOf(fileName);
    }

    public static boolean isDEFLATEFile(String fileName) {
        return ContentEncoding.DEFLATE.isExtensionOf(fileName);
    }

    public static boolean isSnappyFile(String fileName) {
        return ContentEncoding.SNAPPY.isExtensionOf(fileName);
    }

    public static boolean isLz4File(String fileName) {
        return ContentEncoding.LZ4.isExtensionOf(fileName);
    }

    public static boolean isZstandardFile(String fileName) {
        return ContentEncoding.ZSTD.isExtensionOf(fileName);
    }

    public static boolean isBZip2File(String fileName) {
        return ContentEncoding.BZ2.isExtensionOf(fileName);
    }

    public static boolean isZFile(String fileName) {
        return ContentEncoding.Z.isExtensionOf(fileName);
    }

    public static boolean isTGZFile(String fileName) {
        return ContentEncoding.TGZ.isExtensionOf(fileName);
    }

    public static boolean isTarGZFile(String fileName) {
        return ContentEncoding.TAR_GZ.isExtensionOf(fileName);
    }

    public static boolean isTarFile(String fileName) {
        return ContentEncoding.TAR.isExtensionOf(fileName);
    }

    public static String getFileName(String filePath) {
        return FilenameUtils.getName(filePath);
    }

    public static void createParentDirectory(String filePath) {
        // getAbsoluteFile comes first, so a bare name like out.txt gets the working folder as its
        // parent instead of null; only a root path has no parent.
        File parent = new File(filePath).getAbsoluteFile().getParentFile();
        if (parent != null) {
            // mkdirs also makes any missing ancestors, and an existing folder is left as it is.
            parent.mkdirs();
        }
    }

    /**
     * True where the path, its ".." parts resolved, lies inside the folder.
     */
    public static boolean isInside(String folder, String path) {
        // Path.startsWith compares whole name parts, so /s/uploads2/x is not inside /s/uploads;
        // normalize turns /s/uploads/../etc into /s/etc, which is outside too.
        return new File(path).getAbsoluteFile().toPath().normalize().startsWith(new File(folder).getAbsoluteFile().toPath().normalize());
    }

    public static List<String> readFileContents(String filePath) throws IOException {
        // Decodes as UTF-8 without the ISO-8859-1 fallback; the stream reader puts replacement
        // characters in place of bad bytes instead of failing.
        return UncompressedContentReader.read(filePath);
    }

    /**
     * The storage folder: the thread's TContext storage path where set, else the setting storagePath.
     */
    public static String getStorageDir() {
        String storagePath = TContext.storagePath();
        // isValid treats an empty or blank TContext value as unset.
        if (!StringUtil.isValid(storagePath)) {
            // With neither value set, the root is renvalor-storage under java.io.tmpdir.
            storagePath = System.getProperty(TContext.STORAGE_PATH, System.getProperty("java.io.tmpdir") + File.separator + "renvalor-storage");
        }
        return storagePath;
    }

    public static String getUploadDir() {
        return getStorageDir() + File.separator + "upload";
    }

    public static String getArchivedDir() {
        return getStorageDir() + File.separator + "archived";
    }

    /**
     * Creates the shared folder of the day and returns its path, ending in a separator.
     */
    public static String createTodaysSharedDir() {
        // A new SimpleDateFormat is made on each call because that class holds state and can't be
        // shared across threads. The date comes from the JVM's default time zone.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File dir = new File(getStorageDir() + File.separator + "shared" + File.separator + today);
        dir.mkdirs();
        // The trailing separator lets callers append a file name directly.
        return dir.getPath() + File.separator;
    }

    /**
     * Reads the decompressed file's lines as UTF-8, or as ISO-8859-1 where it isn't UTF-8.
     */
    public static List<String> readDecompressedFileEntryWithMultipleCharset(File file, String folder, String filePath) throws IOException {
        try {
            // readAllLines throws MalformedInputException on bytes that aren't valid UTF-8, and
            // that exception switches to the second read.
            return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (MalformedInputException e) {
            s_logger.info("File " + filePath + " isn't UTF-8, reading it as ISO-8859-1");
            // ISO-8859-1 maps every byte to a character, so this second read can't fail on
            // decoding; in this case the file is read twice.
            return Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
        }
    }

    public static List<String> merge(List<List<String>> contents) {
        List<String> merged = new ArrayList<>();
        // A null outer list gives an empty result, but each inner list must be non-null.
        if (contents != null) {
            for (List<String> content : contents) {
                merged.addAll(content);
            }
        }
        return merged;
    }

    /**
     * The text of the named file in the local settings folder (configPath), null where it is absent.
     */
    public static String loadPropertiesBF(String fileName) {
        // A relative configPath resolves against the working folder, and so does the default,
        // config.
        File file = new File(System.getProperty(CONFIG_PATH, DEFAULT_CONFIG_PATH), fileName);
        try {
            // isFile is false both for a missing path and for a folder, and either gives null.
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            s_logger.error("Failed to read " + file + ": " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
}
