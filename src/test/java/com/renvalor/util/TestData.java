/*
 * Builds the test payloads. compress encodes TEXT as UTF-8 and wraps it in the requested
 * ContentEncoding. ZIP and TAR hold a single entry named "data.txt", and TGZ is that tar inside
 * gzip. Z is made by a small hand-written encoder, and every other format by the commons-compress
 * stream that compressor returns. Everything stays in memory.
 */
package com.renvalor.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.deflate.DeflateCompressorOutputStream;
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorOutputStream;
import org.apache.commons.compress.compressors.lzma.LZMACompressorOutputStream;
import org.apache.commons.compress.compressors.snappy.FramedSnappyCompressorOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorOutputStream;

/**
 * Makes the test payloads: a text, compressed or archived in each format.
 */
public class TestData {

    /**
     * Mixes a GC log line with thread-dump lines and ends with a newline, so readers must handle a
     * final line break.
     */
    public static final String TEXT = "2026-12-10T10:00:00 GC pause 12ms\nFull thread dump OpenJDK\n\"main\" #1 prio=5 RUNNABLE\n";

    public static byte[] compress(ContentEncoding encoding, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        switch (encoding) {
            case ZIP:
                // Closing the zip stream in try-with-resources writes the central directory before
                // the bytes are read.
                try (ZipOutputStream out = new ZipOutputStream(bytes)) {
                    out.putNextEntry(new ZipEntry("data.txt"));
                    out.write(data);
                }
                break;
            case Z:
                // Returns the encoder's array directly, so the shared buffer is not used.
                return compressZ(data);
            case TAR:
                writeTar(bytes, data);
                break;
            case TGZ:
                // writeTar closes its tar stream, which closes the GZIPOutputStream and writes the
                // gzip trailer before toByteArray runs.
                writeTar(new GZIPOutputStream(bytes), data);
                break;
            default:
                // Closing the compressor flushes its final block. Reading the bytes before the
                // close would give truncated data.
                try (OutputStream out = compressor(encoding, bytes)) {
                    out.write(data);
                }
        }
        return bytes.toByteArray();
    }

    /**
     * Any encoding not listed here, BZ2 among them, gets a BZip2 stream. ZIP, Z, TAR and TGZ are
     * handled in compress and never reach this method.
     */
    private static OutputStream compressor(ContentEncoding encoding, OutputStream out) throws Exception {
        switch (encoding) {
            case GZ:
                return new GZIPOutputStream(out);
            case XZ:
                return new XZCompressorOutputStream(out);
            case LZMA:
                return new LZMACompressorOutputStream(out);
            case DEFLATE:
                return new DeflateCompressorOutputStream(out);
            case SNAPPY:
                return new FramedSnappyCompressorOutputStream(out);
            case LZ4:
                return new FramedLZ4CompressorOutputStream(out);
            case ZSTD:
                return new ZstdCompressorOutputStream(out);
            default:
                return new BZip2CompressorOutputStream(out);
        }
    }

    /**
     * The size must be set before putArchiveEntry, because the tar header records it. Writing more
     * bytes than the size causes an error.
     */
    private static void writeTar(OutputStream target, byte[] data) throws Exception {
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(target)) {
            TarArchiveEntry entry = new TarArchiveEntry("data.txt");
            entry.setSize(data.length);
            out.putArchiveEntry(entry);
            out.write(data);
            out.closeArchiveEntry();
        }
    }

    /** The Unix compress (.Z) format holding only literal 9 bit codes, enough for texts under 250 bytes. */
    private static byte[] compressZ(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Three fixed header bytes come before the codes.
        out.write(0x1f);
        out.write(0x9d);
        out.write(0x90);
        // buffer holds the bits not yet written, lowest first, and bits counts them.
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            // Each byte's value is its own 9-bit code, placed above the pending bits. For example,
            // 0x32 with no pending bits gives bits = 9: one byte 0x32 is written and one zero bit
            // remains. The next code is then shifted left by 1.
            buffer |= (b & 0xff) << bits;
            bits += 9;
            while (bits >= 8) {
                out.write(buffer & 0xff);
                buffer >>>= 8;
                bits -= 8;
            }
        }
        // Any remaining bits, padded with zeros, go out as one last byte.
        if (bits > 0) {
            out.write(buffer & 0xff);
        }
        return out.toByteArray();
    }
}
