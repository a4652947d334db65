package com.renvalor.util;

/**
 * Each constant lists its names, and the first is its file extension.
 */
public enum ContentEncoding {
    ZIP("zip"),
    GZ("gz", "gzip"),
    PIGZ("pigz"),
    XZ("xz"),
    Z("z"),
    LZMA("lzma"),
    DEFLATE("deflate"),
    SNAPPY("sz", "snappy"),
    LZ4("lz4"),
    ZSTD("zst", "zstd"),
    BZ2("bz2", "bzip2"),
    TAR("tar"),
    TGZ("tgz"),
    /**
     * The extension contains a dot, so fromType matches only the full "tar.gz". A "x.tar.gz" name
     * is also an extension of GZ.
     */
    TAR_GZ("tar.gz");

    private String[] types;

    private ContentEncoding(String... types) {
        this.types = types;
    }

    public String fileExtension() {
        return types[0];
    }

    /**
     * True when the name, or a bare extension such as ".gz", ends in one of this format's extensions.
     */
    public boolean isExtensionOf(String name) {
        if (name == null) {
            return false;
        }
        for (String type : types) {
            // Lower-casing only the name is enough, since every listed type is already lower case.
            if (name.toLowerCase().endsWith("." + type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a Content-Encoding value or a file extension to its format, null when none matches.
     */
    public static ContentEncoding fromType(String type) {
        // Returns the first constant in declaration order. No name is listed twice, so the order
        // does not change the result.
        for (ContentEncoding encoding : values()) {
            for (String name : encoding.types) {
                if (name.equalsIgnoreCase(type)) {
                    return encoding;
                }
            }
        }
        return null;
    }

    public static String getSupportedEncodings() {
        StringBuilder content = new StringBuilder();
        for (ContentEncoding encoding : values()) {
            // Leaves a trailing ", " after the last name, giving "zip, gz, …, tar.gz, ".
            content.append(encoding.types[0]).append(", ");
        }
        return content.toString();
    }

    public static String getMessage(ContentEncoding encoding, String cause) {
        return "Failed to uncompress the content as " + encoding.fileExtension() + " format, because: " + cause;
    }
}
