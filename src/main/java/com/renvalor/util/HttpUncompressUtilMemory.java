/*
 * Decompresses a payload stream in one of twelve formats into a single in-memory byte array. Each
 * method wraps the caller's stream in the matching decoder, copies the decoded bytes in 1024-byte
 * chunks into a MemoryBoundOutputStream, and returns that buffer's contents. The buffer checks
 * every chunk against the limit from MemorySizeValidator before storing it, so an oversized result
 * stops with that validator's error instead of being held in full. Zip and tar archives yield the
 * contents of all entries joined end to end, with no names or separators. An IOException is logged
 * and turned into a null return.
 */
package com.renvalor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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

public class HttpUncompressUtilMemory implements HttpUncompressUtil {
	private static final Logger s_logger = LogManager.getLogger(HttpUncompressUtilMemory.class);

	// the uncompressed bytes are held three times over: the buffer as it grows, its copy and the text made of it
	private static final int COPIES_IN_MEMORY = 3;

	/**
	 * Holds the uncompressed bytes only while their copies fit the memory that MemorySizeValidator allows a file,
	 * and throws its limit error past that, so a small archive can't fill the heap.
	 */
	private static class MemoryBoundOutputStream extends ByteArrayOutputStream {
		@Override
		public synchronized void write(byte[] bytes, int offset, int length) {
			// Widened to long so that a buffer near Integer.MAX_VALUE plus a new chunk can't wrap
			// to a negative size and slip past the check.
			long size = (long) count + length;
			// The check runs before each chunk is stored and uses the size after it: with
			// 1,000,000 bytes held and a 1024-byte chunk, size is 1,001,024, and the chunk is
			// refused if 3,003,072 times the threshold exceeds the allowed memory size.
			if (size * COPIES_IN_MEMORY * MemorySizeValidator.getXmxThreshold() > MemorySizeValidator.getMemorySize()) {
				MemorySizeValidator.throwMaxLimitError(size, MemorySizeValidator.getMemorySize(), MemorySizeValidator.getXmxThreshold(), Boolean.TRUE);
			}
			// Reached only when the check passes, so the buffer never grows past the limit; the
			// single-byte write is not overridden, and every write in this class goes through this
			// three-argument form.
			super.write(bytes, offset, length);
		}
	}
	
	@Override
	public byte[] uncompressZip(InputStream iStream, boolean isContentAppend) {
		// Both try-with-resources blocks close their streams again after the explicit close calls
		// below; closing a ByteArrayOutputStream has no effect, and closing the decoder also
		// closes the caller's stream.
		try (ZipInputStream zis = new ZipInputStream(iStream)) {
			try (ByteArrayOutputStream out = new MemoryBoundOutputStream()) {
				s_logger.info("zip file..");
				
				// Null here means an archive with no entries, which skips the loop and returns an
				// empty array rather than null.
				ZipEntry ze = zis.getNextEntry();
				byte[] buffer = new byte[1024];
				int len;
			
				while(ze != null) {
					// read returns -1 at the end of the current entry, not of the archive, so the
					// outer loop must call getNextEntry to move on; directory entries add no
					// bytes.
					while ((len = zis.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					
					ze = zis.getNextEntry();
				}
				
				out.close();
				zis.close();
				
				// toByteArray copies the buffer, so it still works after close and the returned
				// array is not shared with the stream.
				return out.toByteArray();
			}
		} catch (IOException ex) {
			s_logger.error("Failed to uncompress zip format: "+ExceptionUtil.getDetails(ex));
		}
		// Reached only after an IOException, such as truncated input or input in another format;
		// callers must tell this null apart from an empty result.
		return null;
	}
	@Override
	public byte[] uncompressGZ(InputStream iStream) {
		// GZIPInputStream reads the gzip header in its constructor, so a bad header throws here
		// and still ends in the catch below with a null return.
		try (GZIPInputStream gis = new GZIPInputStream(iStream)) {
			try (ByteArrayOutputStream out = new MemoryBoundOutputStream()) {
				byte[] buffer = new byte[1024];
				int len;
				// The same chunked copy is used by each single-stream method below, which differ
				// only in the decoder class and the log text.
				while ((len = gis.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
	
				out.close();
				gis.close();
				
				return out.toByteArray();
			}
		} catch (IOException ex) {
			s_logger.error("Failed to uncompress GZ format: "+ExceptionUtil.getDetails(ex));
		}
		return null;
	}
	@Override
	public byte[] uncompressXZ(InputStream iStream) {
		try (XZCompressorInputStream xzis = new XZCompressorInputStream(iStream)) {
			try (ByteArrayOutputStream out = new MemoryBoundOutputStream()) {
				byte[] buffer = new byte[1024];
				int len;

				while ((len = xzis.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}

				out.close();
				xzis.close();

				return out.toByteArray();
			}
		} catch (IOException ex) {
			s_logger.error("Failed to uncompress XZ format: "+ExceptionUtil.getDetails(ex));
		}
		return null;
	}
	@Override
	public byte[] uncompressZ(InputStream iStream) {
		try (ZCompressorInputStream zis = new ZCompressorInputStream(iStream)) {
			try (ByteArrayOutputStream out = new MemoryBoundOutputStream()) {
				byte[] buffer = new byte[1024];
				int len;

				while ((len = zis.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}

				out.close();
				zis.close();

				return out.toByteArray();
			}
		} catch (IOException ex) {
			s_logger.error("Failed to uncompress Z format: "+ExceptionUtil.getDetails(ex));
		}
		return null;
	}
	@Override
	public byte[] uncompressLZMA(InputStream iStream) {
		try (LZMACompressorInputStream lzmais = new LZMACompressorInputStream(iStream)) {
			try (ByteArrayOutputStream out = new MemoryBoundOutputStream()) {
				byte[] buffer = new byte[1024];
				int len;

				while ((len = lzmais.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}

				out.close();
				lzmais.close();

				return out.toByteArray();
			}
		} catch (IOException ex) {
			s_logger.error("Failed to uncompress LZMA format: "+ExceptionUtil.getDetails(ex));
		}
		return null;
	}
	@Override
	public byte[] uncompressDEFLATE(InputStream iStream) {
		try (DeflateCompressorInputStream deflateis = new DeflateCompressorInputStream(iStream)) {
			try (ByteArrayOutputStream out = new MemoryBoundOutputStream()) {
				byte[] buffer = new byte[1024];
				int len;

				while ((len = deflateis.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}

				out.close();
				deflateis.close();

				return out.toByteArray();
			}
		} catch (IOException ex) {
			s_logger.error("Failed to uncompress Deflate format: "+ExceptionUtil.getDetails(ex));
		}
		return null;
	}
	@Override
	public byte[] uncompressSZ(InputStream iStream) {
		// Decodes framed Snappy data, not raw Snappy blocks.
		try (FramedSnappyCompressorInputStream szis = new FramedSnappyCompressorInputStream(iStream)) {
			try (ByteArrayOutputStream out = new MemoryBoundOutputStream()) {
				byte[] buffer = new byte[1024];
				int len;

				while ((len = szis.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}

				out.close();
				szis.close();

				return out.toByteArray();
			}
		} catch (IOException ex) {
			s_logger.error("Failed to uncompress Snappy format: "+ExceptionUtil.getDetails(ex));
		}
		return null;
	}
	@Override
	public byte[] uncompressLZ4(InputStream iStream) {
		// Decodes the LZ4 frame format, not bare LZ4 blocks.
		try (FramedLZ4CompressorInputStream lz4is = new FramedLZ4CompressorInputStream(iStream)) {
			try (ByteArrayOutputStream out = new MemoryBoundOutputStream()) {
				byte[] buffer = new byte[1024];
				int len;

				while ((len = lz4is.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}

				out.close();
				lz4is.close();

				return out.toByteArray();
			}
		} catch (IOException ex) {
			s_logger.error("Failed to uncompress LZ4 format: "+ExceptionUtil.getDetails(ex));
		}
		return null;
	}
	@Override
	public byte[] uncompressBZ2(InputStream iStream) {
		try (BZip2CompressorInputStream bz2is = new BZip2CompressorInputStream(iStream)) {
			try (ByteArrayOutputStream out = new MemoryBoundOutputStream()) {
				byte[] buffer = new byte[1024];
				int len;

				while ((len = bz2is.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}

				out.close();
				bz2is.close();

				return out.toByteArray();
			}
		} catch (IOException ex) {
			s_logger.error("Failed to uncompress BZip2 format: "+ExceptionUtil.getDetails(ex));
		}
		return null;
	}
	@Override
	public byte[] uncompressZSTD(InputStream iStream) {
		try (ZstdCompressorInputStream zstdis = new ZstdCompressorInputStream(iStream)) {
			try (ByteArrayOutputStream out = new MemoryBoundOutputStream()) {
				byte[] buffer = new byte[1024];
				int len;

				while ((len = zstdis.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}

				out.close();
				zstdis.close();

				return out.toByteArray();
			}
		} catch (IOException ex) {
			s_logger.error("Failed to uncompress ZSTD format: "+ExceptionUtil.getDetails(ex));
		}
		return null;
	}
	@Override
	public byte[] uncompressTAR(InputStream iStream) {
		try (TarArchiveInputStream tis = new TarArchiveInputStream(iStream)) {
			try (ByteArrayOutputStream out = new MemoryBoundOutputStream()) {
				byte[] buffer = new byte[1024];
				int len;
				
				TarArchiveEntry entry = null;
				// Only entry contents are copied; tar headers, names and padding never reach the
				// output, and entry serves only to detect the end of the archive.
				while ((entry = tis.getNextEntry()) != null) {
					// Same per-entry read as in uncompressZip: -1 marks the end of this entry's
					// data, not of the archive.
					while ((len = tis.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				}
	
				out.close();
				tis.close();
	
				return out.toByteArray();
			}
		} catch (IOException ex) {
			s_logger.error("Failed to uncompress tar format: "+ExceptionUtil.getDetails(ex));
		}
		return null;
	}
	
	@Override
	public byte[] uncompressTGZ(InputStream iStream) {
		// Gzip is undone first and the tar reader runs on its output, so only the tar layer
		// decides where entries begin and end.
		try (GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(iStream)) {
			try (TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn)) {
				try (ByteArrayOutputStream out = new MemoryBoundOutputStream()) {
					byte[] buffer = new byte[1024];
					int len;

					TarArchiveEntry entry = null;
					while ((entry = tarIn.getNextEntry()) != null) {
						while ((len = tarIn.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
					}

					out.close();
					// Closing the tar reader also closes the gzip decoder and the caller's stream
					// beneath it; the enclosing try blocks close them again.
					tarIn.close();

					return out.toByteArray();
				}
			}
		} catch (IOException ex) {
			s_logger.error("Failed to uncompress tgz format: "+ExceptionUtil.getDetails(ex));
		}
		// Returned only after an IOException from either the gzip or the tar layer.
		return null;
	}

}
