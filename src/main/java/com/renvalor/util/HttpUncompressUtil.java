package com.renvalor.util;

import java.io.InputStream;

/**
 * Uncompresses a payload, into memory (the bytes are returned) or to a file (null is returned).
 */
public interface HttpUncompressUtil {

    /**
     * Each method returns the bytes when uncompressing into memory and null when writing to a
     * file. A null result is therefore not a failure by itself.
     */
    byte[] uncompressZip(InputStream iStream, boolean isContentAppend);

    byte[] uncompressGZ(InputStream iStream);

    byte[] uncompressXZ(InputStream iStream);

    byte[] uncompressZ(InputStream iStream);

    byte[] uncompressLZMA(InputStream iStream);

    byte[] uncompressDEFLATE(InputStream iStream);

    byte[] uncompressSZ(InputStream iStream);

    byte[] uncompressLZ4(InputStream iStream);

    byte[] uncompressBZ2(InputStream iStream);

    byte[] uncompressZSTD(InputStream iStream);

    byte[] uncompressTAR(InputStream iStream);

    byte[] uncompressTGZ(InputStream iStream);
}
