/*
 * Names compressed formats by their extension text, and fromType maps a string to its constant,
 * ignoring case.
 */
package com.renvalor.util;

/**
 * Compressed formats that are recognised but not supported yet.
 */
public enum ContentEncodingUnsupported {
    MAR("mar"),
    LZ("lz"),
    LZO("lzo"),
    APK("apk"),
    SEVEN_Z("7z"),
    TLZ("tlz"),
    WIM("wim"),
    RAR("rar");

    private String type;

    private ContentEncodingUnsupported(String type) {
        this.type = type;
    }

    public static ContentEncodingUnsupported fromType(String type) {
        for (ContentEncodingUnsupported encoding : values()) {
            if (encoding.type.equalsIgnoreCase(type)) {
                return encoding;
            }
        }
        // An unknown type falls through to null, and so does null, since equalsIgnoreCase(null) is
        // false.
        return null;
    }
}
