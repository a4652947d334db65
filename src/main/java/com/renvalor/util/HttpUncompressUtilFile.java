/*
 * Decompresses an incoming stream in one of several archive or compression formats and writes the
 * decoded bytes to a single file fixed at construction, rather than returning them. Each public
 * method wraps the input in the matching decoder from zip4j, the JDK or Commons Compress, copies
 * it to the file in fixed-size chunks and returns null. Every method except the ZIP one always
 * appends, so repeated calls on one instance add to the same file. Any failure is logged and
 * rethrown as an IllegalStateException whose message comes from ContentEncoding.getMessage for
 * that format.
 */
package com.renvalor.util;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.deflate.DeflateCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorInputStream;
import org.apache.commons.compress.compressors.lzma.LZMACompressorInputStream;
import org.apache.commons.compress.compressors.snappy.FramedSnappyCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.compress.compressors.z.ZCompressorInputStream;
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpUncompressUtilFile implements HttpUncompressUtil {
    private static final Logger s_logger = LogManager.getLogger(HttpUncompressUtil.class);

    /**
     * Target of every decompression call on this instance; it is set once and never changed, so
     * all calls share the same output file.
     */
    private String filePath;

    /**
     * The parent directory is created up front so that the later FileOutputStream calls can open
     * the path without failing on a missing folder.
     */
    public HttpUncompressUtilFile(String filePath){
        this.filePath = filePath;
        FileUtil.createParentDirectory(filePath);
    }

    /**
     * Unlike the other formats, the caller chooses whether to append to or overwrite the target
     * file, through isContentAppend.
     */
    @Override
    public byte[] uncompressZip(InputStream iStream, boolean isContentAppend) {
        // The output file is opened before the ZIP data is read, so with isContentAppend false an
        // existing file is truncated even if the input later turns out not to be a ZIP.
        try (FileOutputStream out = new FileOutputStream(filePath, isContentAppend);
            ZipInputStream zis = new ZipInputStream(iStream);)
        {
            s_logger.info("uncompressed zip file path: " + filePath);
            // Becomes true only once a non-directory entry has been copied; a ZIP holding only
            // directories, or no entries at all, leaves it false.
            boolean isZip = false;

            int readLen = -1;
            byte[] buff = new byte[4096];
            LocalFileHeader localFileHeader;
            // The data of every file entry is written back to back into the one output file, in
            // archive order, with no separator; for example, two entries of 10 and 20 bytes give a
            // 30-byte file. Directory entries are skipped.
            while ((localFileHeader = zis.getNextEntry()) != null) {
                if (!localFileHeader.isDirectory()) {
                    while ((readLen = zis.read(buff)) != -1) {
                        out.write(buff, 0, readLen);
                    }
                    isZip = true;
                    continue;
                }
            }

            if (isZip) {
                s_logger.info("File uncompressed successfully!");
            }
            else {
                // This exception is thrown inside the try, so the catch below logs it and replaces
                // it with the format-specific message.
                throw new IllegalStateException("Not in ZIP format");
            }
        }
        catch(Exception exception) {
            // Only the original exception's message is passed on in the rethrown exception; the
            // logged line carries the output of ExceptionUtil.getDetails.
            s_logger.error("Failed to uncompress zip format: " + ExceptionUtil.getDetails(exception));
            String message = ContentEncoding.getMessage(ContentEncoding.ZIP, exception.getMessage());
            throw new IllegalStateException(message);
        }

        // Callers get no bytes back; the decoded content lives only in the file at filePath.
        return null;
    }

    /**
     * Decodes gzip data and appends it to the target file.
     */
    @Override
    public byte[] uncompressGZ(InputStream iStream) {
        // The decoder is created before the file is opened, and GZIPInputStream reads and checks
        // the gzip header in its constructor, so a non-gzip stream fails here before the output
        // file is touched.
        try (
            GZIPInputStream gis = new GZIPInputStream(iStream);
            FileOutputStream out = new FileOutputStream(filePath, true))
        {
            // A 1 KB chunk is read and written per loop pass; the size limits memory use, not how
            // much can be decoded in total.
            byte[] buffer = new byte[1024];

            int len;
            while ((len = gis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            gis.close();
        }
        catch (Exception exception) {
            s_logger.error("Failed to uncompress GZ format: " + ExceptionUtil.getDetails(exception));
            String message = ContentEncoding.getMessage(ContentEncoding.GZ, exception.getMessage());
            throw new IllegalStateException(message);
        }

        return null;
    }

    /**
     * Decodes XZ data with Commons Compress and appends it to the target file.
     */
    @Override
    public byte[] uncompressXZ(InputStream iStream) {
        try (
            XZCompressorInputStream xzis = new XZCompressorInputStream(iStream);
            FileOutputStream out = new FileOutputStream(filePath, true))
        {
            byte[] buffer = new byte[1024];

            int len;
            while ((len = xzis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            xzis.close();
        }
        catch (Exception exception) {
            s_logger.error("Failed to uncompress XZ format: " + ExceptionUtil.getDetails(exception));
            String message = ContentEncoding.getMessage(ContentEncoding.XZ, exception.getMessage());
            throw new IllegalStateException(message);
        }

        return null;
    }

    /**
     * Decodes Unix compress (.Z) data and appends it to the target file.
     */
    @Override
    public byte[] uncompressZ(InputStream iStream) {
        try (
            ZCompressorInputStream zis = new ZCompressorInputStream(iStream);
            FileOutputStream out = new FileOutputStream(filePath, true))
        {
            byte[] buffer = new byte[1024];

            int len;
            while ((len = zis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            zis.close();
        }
        catch (Exception exception) {
            s_logger.error("Failed to uncompress Z format: " + ExceptionUtil.getDetails(exception));
            String message = ContentEncoding.getMessage(ContentEncoding.Z, exception.getMessage());
            throw new IllegalStateException(message);
        }

        return null;
    }

    /**
     * Decodes raw LZMA data and appends it to the target file.
     */
    @Override
    public byte[] uncompressLZMA(InputStream iStream) {
        try (
            LZMACompressorInputStream lzmais = new LZMACompressorInputStream(iStream);
            FileOutputStream out = new FileOutputStream(filePath, true))
        {
            byte[] buffer = new byte[1024];

            int len;
            while ((len = lzmais.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            lzmais.close();
        }
        catch (Exception exception) {
            s_logger.error("Failed to uncompress LZMA format: " + ExceptionUtil.getDetails(exception));
            String message = ContentEncoding.getMessage(ContentEncoding.LZMA, exception.getMessage());
            throw new IllegalStateException(message);
        }

        return null;
    }

    /**
     * Decodes raw deflate data and appends it to the target file.
     */
    @Override
    public byte[] uncompressDEFLATE(InputStream iStream) {
        try (
            DeflateCompressorInputStream deflateis = new DeflateCompressorInputStream(iStream);
            FileOutputStream out = new FileOutputStream(filePath, true))
        {
            byte[] buffer = new byte[1024];

            int len;
            while ((len = deflateis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            deflateis.close();
        }
        catch (Exception exception) {
            s_logger.error("Failed to uncompress Deflate format: " + ExceptionUtil.getDetails(exception));
            String message = ContentEncoding.getMessage(ContentEncoding.DEFLATE, exception.getMessage());
            throw new IllegalStateException(message);
        }

        return null;
    }

    /**
     * Expects the framed Snappy format, not raw Snappy blocks, and appends the decoded bytes to
     * the target file.
     */
    @Override
    public byte[] uncompressSZ(InputStream iStream) {
        try (
            FramedSnappyCompressorInputStream szis = new FramedSnappyCompressorInputStream(iStream);
            FileOutputStream out = new FileOutputStream(filePath, true))
        {
            byte[] buffer = new byte[1024];

            int len;
            while ((len = szis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            szis.close();
        }
        catch (Exception exception) {
            s_logger.error("Failed to uncompress Snappy format: " + ExceptionUtil.getDetails(exception));
            String message = ContentEncoding.getMessage(ContentEncoding.SNAPPY, exception.getMessage());
            throw new IllegalStateException(message);
        }

        return null;
    }

    /**
     * Expects the framed LZ4 format, not bare LZ4 blocks, and appends the decoded bytes to the
     * target file.
     */
    @Override
    public byte[] uncompressLZ4(InputStream iStream) {
        try (
            FramedLZ4CompressorInputStream lz4is = new FramedLZ4CompressorInputStream(iStream);
            FileOutputStream out = new FileOutputStream(filePath, true))
        {
            byte[] buffer = new byte[1024];

            int len;
            while ((len = lz4is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            lz4is.close();
        }
        catch (Exception exception) {
            s_logger.error("Failed to uncompress LZ4 format: " + ExceptionUtil.getDetails(exception));
            String message = ContentEncoding.getMessage(ContentEncoding.LZ4, exception.getMessage());
            throw new IllegalStateException(message);
        }

        return null;
    }

    /**
     * Decodes bzip2 data and appends it to the target file.
     */
    @Override
    public byte[] uncompressBZ2(InputStream iStream) {
        try (
            BZip2CompressorInputStream bz2is = new BZip2CompressorInputStream(iStream);
            FileOutputStream out = new FileOutputStream(filePath, true))
        {
            byte[] buffer = new byte[1024];

            int len;
            while ((len = bz2is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            bz2is.close();
        }
        catch (Exception exception) {
            s_logger.error("Failed to uncompress BZip2 format: " + ExceptionUtil.getDetails(exception));
            String message = ContentEncoding.getMessage(ContentEncoding.BZ2, exception.getMessage());
            throw new IllegalStateException(message);
        }

        return null;
    }

    /**
     * Decodes Zstandard data with Commons Compress and appends it to the target file.
     */
    @Override
    public byte[] uncompressZSTD(InputStream iStream) {
        try (
            ZstdCompressorInputStream zstdis = new ZstdCompressorInputStream(iStream);
            FileOutputStream out = new FileOutputStream(filePath, true))
        {
            byte[] buffer = new byte[1024];

            int len;
            while ((len = zstdis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            zstdis.close();
        }
        catch (Exception exception) {
            s_logger.error("Failed to uncompress ZSTD format: " + ExceptionUtil.getDetails(exception));
            String message = ContentEncoding.getMessage(ContentEncoding.ZSTD, exception.getMessage());
            throw new IllegalStateException(message);
        }

        return null;
    }

    /**
     * Copies the contents of every tar entry into the target file in archive order, appending to
     * anything already there.
     */
    @Override
    public byte[] uncompressTAR(InputStream iStream) {
        // Here the output file is opened before the tar stream is wrapped, so the file is created
        // even when the input then fails to parse.
        try (
            FileOutputStream out = new FileOutputStream(filePath, true);
            TarArchiveInputStream tis = new TarArchiveInputStream(iStream))
        {
            TarArchiveEntry entry = null;
            byte[] buffer = new byte[1024];

            int len;
            // getNextEntry moves the stream to the next entry, and read then returns -1 at the end
            // of that entry's data, not the whole archive; so the inner loop copies one entry and
            // the outer loop moves on. Directory entries carry no data and add nothing.
            while ((entry = tis.getNextEntry()) != null) {
                while ((len = tis.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            out.close();
            tis.close();
        }
        catch (Exception exception) {
            s_logger.error("Failed to uncompress tar format: " + ExceptionUtil.getDetails(exception));
            String message = ContentEncoding.getMessage(ContentEncoding.TAR, exception.getMessage());
            throw new IllegalStateException(message);
        }

        return null;
    }

    /**
     * Handles gzip-compressed tar: the gzip decoder feeds the tar reader, and every entry's bytes
     * are appended to the target file as in uncompressTAR.
     */
    @Override
    public byte[] uncompressTGZ(InputStream iStream) {
        // The three resources are closed in reverse order of opening, so the tar reader closes
        // before the gzip decoder it wraps, and the output file closes last.
        try (
            FileOutputStream out = new FileOutputStream(filePath, true);
            GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(iStream);
            TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn);)
        {
            TarArchiveEntry entry = null;
            byte[] buffer = new byte[1024];

            int len;
            while ((entry = tarIn.getNextEntry()) != null) {
                while ((len = tarIn.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            out.close();
            tarIn.close();
        }
        catch (Exception exception) {
            s_logger.error("Failed to uncompress tgz format: " + ExceptionUtil.getDetails(exception));
            String message = ContentEncoding.getMessage(ContentEncoding.TGZ, exception.getMessage());
            throw new IllegalStateException(message);
        }

        return null;
    }
}
