/*
 * Classifies uploaded file names as archive formats that are rejected, other rejected formats, or
 * compression formats that are accepted. The first two checks match names against static string
 * lists filled in the initializer, while the supported check hands the file's last dotted suffix
 * to FileUtil predicates. A null or invalid name is classified as false by all three checks.
 */
package com.renvalor.util;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class UnCompressUtil {

    /**
     * Public and mutable, so entries added elsewhere change what isUnsupportedCompressedFormat
     * rejects.
     */
    public static List<String> unsupportedCompressedFormats = new ArrayList<>();

    public static List<String> unsupportedFormats;

    public static final String UNSUPPORTED_FORMATS = ".hprof";

    static {
        // Each format is also matched with a trailing '-'
        unsupportedCompressedFormats.add("mar-");
        unsupportedCompressedFormats.add("mar");

        unsupportedCompressedFormats.add("lz-");
        unsupportedCompressedFormats.add("lzo-");
        unsupportedCompressedFormats.add("lzo");

        unsupportedCompressedFormats.add("apk-");
        unsupportedCompressedFormats.add("apk");
        unsupportedCompressedFormats.add("7z-");
        unsupportedCompressedFormats.add("7z");
        unsupportedCompressedFormats.add("tlz-");
        unsupportedCompressedFormats.add("tlz");
        unsupportedCompressedFormats.add("wim");
        unsupportedCompressedFormats.add("wim-");

        unsupportedCompressedFormats.add("rar");
        unsupportedCompressedFormats.add("rar-");

        unsupportedFormats = new ArrayList<>();

        unsupportedFormats.add(".hprof-");
    }

    /**
     * Returns true if the file extension matches or contains one of the
     * unsupported compressed formats.
     *
     * @param fileName
     * @return
     */
    public static boolean isUnsupportedCompressedFormat(String fileName) {
        if (!StringUtil.isValid(fileName)) {
            return FALSE;
        }

        for (String compressedFormat : unsupportedCompressedFormats) {
            String fileExtension = FilenameUtils.getExtension(fileName);
            // The contains() test makes the trailing-dash entries redundant with their plain forms
            // and also catches longer extensions. For example, "dump.7z-2" has extension "7z-2",
            // which contains "7z", and "x.lzo" is caught by "lz-"'s sibling "lzo". A name without
            // a dot has an empty extension and matches nothing.
            if (fileExtension.equalsIgnoreCase(compressedFormat) || fileExtension.contains(compressedFormat)) {
                return TRUE;
            }
        }

        return FALSE;
    }

    public static boolean isUnSupportedFormat(String fileName) {
        if (!StringUtil.isValid(fileName)) {
            return FALSE;
        }

        for (String unSupportedFormat : unsupportedFormats) {
            // Matches anywhere in the name, so "heap.hprof-part1.gz" is flagged, while a plain
            // "heap.hprof" without the dash is not.
            if (fileName.indexOf(unSupportedFormat) != -1) {
                return TRUE;
            }
        }

        return FALSE;
    }

    public static boolean isSupportedCompressedFormat(String fileName) {

        if (!StringUtil.isValid(fileName)) {
            return FALSE;
        }

        if (!fileName.contains(".")) {
            return FALSE;
        }

        // The suffix keeps its leading dot and covers only the last segment. For example,
        // "logs.tar.gz" yields ".gz", and "a.b/c" yields ".b/c".
        String extention = fileName.substring(fileName.lastIndexOf("."), fileName.length());
        return FileUtil.isZipFile(extention) ||
                FileUtil.isGZFile(extention) ||
                FileUtil.isPIGZFile(extention) ||
                FileUtil.isXZFile(extention) ||
                FileUtil.isLZMAFile(extention) ||
                FileUtil.isDEFLATEFile(extention) ||
                FileUtil.isSnappyFile(extention) ||
                FileUtil.isLz4File(extention) ||
                FileUtil.isZstandardFile(extention) ||
                FileUtil.isBZip2File(extention) ||
                FileUtil.isZFile(extention) ||
                FileUtil.isTGZFile(extention) ||
                FileUtil.isTarGZFile(extention);
    }
}
