/*
 * Turns a storage stream into text lines or a decompressed local file, and picks the decoder from
 * the file path's extension. readStorageFileContents sends a tar path to unTar and refuses formats
 * that UnCompressUtil calls unsupported. It sends supported compressed formats to
 * decompressAndReadFileContents and reads anything else directly. Each decompress helper writes
 * its output under a folder built from a base directory plus the caller's path, so that path
 * appears twice in the result. Archive entry names pass checkInside before any write, and the
 * helpers log failures and return null; readStorageFileContents turns a null or empty result into
 * IllegalArgumentException.
 */
package com.renvalor.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.MalformedInputException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.ArchiveStreamFactory;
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
import org.apache.commons.compress.utils.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads storage files, decompressing or untarring them when needed.
 *
 */
public class StorageFileReadHelper {

	public static final Logger s_logger = LogManager.getLogger(StorageFileReadHelper.class);

	/**
	 * Reads input stream contents and generate the content list for each line
	 * 
	 * @param s3InputStream
	 * @param s3FilePath
	 * @return
	 */
	public static List<String> readStorageFileContents(InputStream s3InputStream, String s3FilePath) {
		// Only swaps the argument order, so it keeps every rule of the path-first overload,
		// including the empty list returned for an invalid path.
		return readStorageFileContents(s3FilePath, s3InputStream);
	}

	public static List<String> readStorageFileContents(InputStream inputStream) {
		List<String> lines = new ArrayList<String>();
		try {		   
			// InputStreamReader is given no charset, so it decodes with the platform default; line
			// terminators are dropped, and an empty stream gives an empty list rather than an
			// error.
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			return lines;
		} catch (Exception e) {
			// Any failure, decode errors included, is logged in full and rethrown as
			// IllegalArgumentException that carries only the original message.
			s_logger.error("Failed to read from s3 InputStream: " + ExceptionUtil.getDetails(e));
			throw new IllegalArgumentException("Failed to read the file, because: " + e.getMessage());
		}
	}

	public static List<String> readStorageFileContents(String s3FilePath, InputStream inputStream) {
		List<String> lines = new ArrayList<String>();
		try {
			// An invalid path returns the empty list from inside the try, so it skips the
			// no-contents check below; this is the only way this method returns no lines without
			// throwing.
			if(!StringUtil.isValid(s3FilePath)) {
				return lines;
			}

			// Tar is tested before the compressed-format checks, so a path that FileUtil treats as
			// tar never reaches UnCompressUtil.
			if (FileUtil.isTarFile(s3FilePath)) {
				// For example, the path data/a.tar becomes the upload directory followed by
				// data/a.tar, and unTar then extracts under that path plus -decompressed.
				String localFilePath = FileUtil.getUploadDir() + File.separator + s3FilePath;
				lines = unTar(inputStream, localFilePath);
			} else if (UnCompressUtil.isUnsupportedCompressedFormat(s3FilePath)) {
				// Unsupported formats are refused before any byte is read; the
				// IllegalArgumentException thrown here is caught below and rethrown with the same
				// message.
				s_logger.error("Failed to read file: " + s3FilePath + ", because it's of compressed format");
				throw new IllegalArgumentException("Failed to read the compressed file format you have sent. We only support .zip, .gz, .xz, .lzma, .tgz, .z, .lz4, .sz, .deflate, compressed file formats.");
			} else {
				if(UnCompressUtil.isSupportedCompressedFormat(s3FilePath)) {
					// Supported formats are decoded to a local file first and may yield null,
					// which the final check turns into the no-contents error.
					lines = decompressAndReadFileContents(s3FilePath, inputStream);
				} else {
					lines = UncompressedContentReader.read(inputStream);
				}
			}
		} catch (MalformedInputException e) {
			// This catch has to come before the generic one because MalformedInputException is an
			// IOException. It only logs: lines still holds the initial empty list, because the
			// failing call never assigned it, so the check below throws the no-contents error.
			s_logger.error("Failed to read file: " +  s3FilePath + ", " + ExceptionUtil.getDetails(e));
		} catch (IllegalArgumentException ia) {
			s_logger.error("Failed to read file: " +  s3FilePath + ", " + ExceptionUtil.getDetails(ia));
			// The new exception keeps the same message, so the text of the refusal above reaches
			// the caller without the generic prefix; the cause stays only in the log.
			throw new IllegalArgumentException(ia.getMessage());
		} catch (Exception e) {
			s_logger.error("Failed to read file: " +  s3FilePath + ", " + ExceptionUtil.getDetails(e));
			// Every other failure gets the generic prefix in front of its own message.
			throw new IllegalArgumentException("Failed to read the file, because: " + e.getMessage());
		}

		// Null comes from unTar or decompressAndReadFileContents when decoding fails or no
		// extension test matches; null and an empty list both become one error.
		if(lines == null || lines.size() == 0) {
			throw new IllegalArgumentException("There are no contents in the file");
		}
		return lines;
	}
	
	/***
	 * Data comes in as compressed file and give back the decompressed file. 
	 * @param filePath
	 * @param inputStream
	 * @return
	 * @throws IOException
	 */
	public static File decompressFile(String filePath, InputStream inputStream) throws IOException {
		// Returns null for an invalid path. It also returns null when no extension test matches or
		// the chosen helper fails, so callers must check the result.
		if(! StringUtil.isValid(filePath)) {
			return null;
		}

		File decompressedFile = null;
		// Example: the path logs/a.gz gives the upload directory plus logs/a.gz-folder, and the
		// gzip helper then writes logs/a.gz-decompressed inside that folder.
		String decompressedFolder = FileUtil.getUploadDir() + File.separator + filePath + "-folder";

		// Only the first matching test runs, so this order decides the decoder for a name that
		// several tests accept; for zip, only the first file entry is extracted.
		if (FileUtil.isZipFile(filePath)) {
			decompressedFile = decompressZipFile(decompressedFolder, filePath, inputStream);
		} else if (FileUtil.isGZFile(filePath) || FileUtil.isPIGZFile(filePath)) {
			decompressedFile = decompressGZipFile(decompressedFolder, filePath, inputStream);
		} else if (FileUtil.isXZFile(filePath)) {
			decompressedFile = decompressXZFile(decompressedFolder, filePath, inputStream);
		} else if (FileUtil.isLZMAFile(filePath)) {
			decompressedFile = decompressLZMAFile(decompressedFolder, filePath, inputStream);
		} else if(FileUtil.isDEFLATEFile(filePath)) {
			decompressedFile = decompressDEFLATEFile(decompressedFolder, filePath, inputStream);
		} else if (FileUtil.isSnappyFile(filePath)) {
			decompressedFile = decompressSnappyFile(decompressedFolder, filePath, inputStream);
		} else if (FileUtil.isLz4File(filePath)) {
			decompressedFile = decompressLz4File(decompressedFolder, filePath, inputStream);
		} else if (FileUtil.isZstandardFile(filePath)) {
			decompressedFile = decompressZstandardFile(decompressedFolder, filePath, inputStream);
		} else if(FileUtil.isBZip2File(filePath)) {
			decompressedFile = decompressBZip2File(decompressedFolder, filePath, inputStream);
	   	} else if(FileUtil.isZFile(filePath)) {
			decompressedFile = decompressZFile(decompressedFolder, filePath, inputStream);
	   	} else if(FileUtil.isTGZFile(filePath) || FileUtil.isTarGZFile(filePath)) {
			decompressedFile = decompressTGZFile(decompressedFolder, filePath, inputStream);
	   	}
		return decompressedFile;
	}

	/***
	 * Data come in as a compressed file and give back the decompressed file content in form of list of strings.
	 * @param filePath
	 * @param inputStream
	 * @return
	 * @throws IOException 
	 */
	public static List<String> decompressAndReadFileContents(String filePath, InputStream inputStream) throws IOException {
		if(!StringUtil.isValid(filePath)) {
			return null;
		}

		File decompressedFile = null;
		String decompressedFolder = FileUtil.getUploadDir() + File.separator + filePath + "-folder";

		// Zip takes its own path: every file entry is extracted and read, and the per-entry line
		// lists are merged instead of one file being returned.
		if (FileUtil.isZipFile(filePath)) {
			List<List<String>> allFileContents = decompressZipFileAndReadFileContents(decompressedFolder, filePath, inputStream);
			return FileUtil.merge(allFileContents);
		} else if (FileUtil.isGZFile(filePath) || FileUtil.isPIGZFile(filePath)) {
			decompressedFile = decompressGZipFile(decompressedFolder, filePath, inputStream);
		} else if (FileUtil.isXZFile(filePath)) {
			decompressedFile = decompressXZFile(decompressedFolder, filePath, inputStream);
		} else if (FileUtil.isLZMAFile(filePath)) {
			decompressedFile = decompressLZMAFile(decompressedFolder, filePath, inputStream);
		} else if(FileUtil.isDEFLATEFile(filePath)) {
			decompressedFile = decompressDEFLATEFile(decompressedFolder, filePath, inputStream);
		} else if (FileUtil.isSnappyFile(filePath)) {
			decompressedFile = decompressSnappyFile(decompressedFolder, filePath, inputStream);
		} else if (FileUtil.isLz4File(filePath)) {
			decompressedFile = decompressLz4File(decompressedFolder, filePath, inputStream);
		} else if (FileUtil.isZstandardFile(filePath)) {
			decompressedFile = decompressZstandardFile(decompressedFolder, filePath, inputStream);
		} else if(FileUtil.isBZip2File(filePath)) {
			decompressedFile = decompressBZip2File(decompressedFolder, filePath, inputStream);
	   	} else if(FileUtil.isZFile(filePath)) {
			decompressedFile = decompressZFile(decompressedFolder, filePath, inputStream);
	   	} else if(FileUtil.isTGZFile(filePath) || FileUtil.isTarGZFile(filePath)) {
			decompressedFile = decompressTGZFile(decompressedFolder, filePath, inputStream);
	   	}

		// Null here means that no test matched or that the helper failed; it is passed on for the
		// caller to reject.
		if(decompressedFile == null) {
			return null;
		}
		return FileUtil.readDecompressedFileEntryWithMultipleCharset(decompressedFile, decompressedFolder, filePath);
	}

	/**
	 * unzip the zip file which contains mutiple files in it
	 *
	 * This will read and decompress all the files that are inside of the zip file and return the contents of each.
	 *@param folder
	 *@param zipFilePath
	 **/
	private static List<List<String>> decompressZipFileAndReadFileContents(String folder, String zipFilePath, InputStream inputStream) {

		byte[] buffer = new byte[1024];
		List<List<String>> allContents = new ArrayList<>();
		try {
			// Entries are read in stream order, so the outer list keeps archive order, with one
			// inner list per file entry.
			ZipInputStream zis = new ZipInputStream(inputStream);
			ZipEntry ze = zis.getNextEntry();
			File newFile = null;
			while(ze != null){
				// Directory entries carry no data and are skipped; their folders are created only
				// through mkdirs for the files inside them.
				if (ze.isDirectory()) {
					ze = zis.getNextEntry();
					continue;
				}
				String fileName = ze.getName();
				newFile = new File(folder + File.separator + fileName);
				// The name is checked before any folder is made or byte written. A rejection
				// throws into the catch below, which discards the lists of earlier entries as
				// well.
				checkInside(folder, newFile);
				// create all non exists folders else you will hit FileNotFoundException for compressed folder
				new File(newFile.getParent()).mkdirs();
				FileOutputStream fos = new FileOutputStream(newFile);
				int len;
				// ZipInputStream.read returns -1 at the end of the current entry, so this loop
				// copies exactly one entry's bytes.
				while ((len = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
				fos.close();

				// The entry is read back from disk only after fos is closed, so all its bytes have
				// been written.
				List<String> contents = FileUtil.readDecompressedFileEntryWithMultipleCharset(newFile, folder, newFile.getAbsolutePath());
				allContents.add(contents);
				ze = zis.getNextEntry();
			}
			zis.closeEntry();
			zis.close();
			return allContents;
		} catch (Exception e) {
			// A failure in any entry is logged and turns the whole result into null.
			s_logger.error("Failed to decompressZipFile: " + zipFilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	/**
	 * unzip the zip file
	 *
	 * This will extract only the first entry of the zip file and return it.
	 *@param folder
	 *@param zipFilePath
	 **/
	private static File decompressZipFile(String folder, String zipFilePath, InputStream inputStream) {
		byte[] buffer = new byte[1024];
		try {
			ZipInputStream zis = new ZipInputStream(inputStream);
			ZipEntry ze = zis.getNextEntry();
			File newFile = null;
			// Leading directory entries are skipped, and the break after the first file entry
			// means only that entry is extracted. An archive with no file entry leaves newFile
			// null, and null is returned.
			while(ze != null){
				if (ze.isDirectory()) {
					ze = zis.getNextEntry();
					continue;
				}
				String fileName = ze.getName();
				newFile = new File(folder + File.separator + fileName);
				checkInside(folder, newFile);
				// create all non exists folders else you will hit FileNotFoundException for compressed folder
				new File(newFile.getParent()).mkdirs();
				FileOutputStream fos = new FileOutputStream(newFile);
				int len;
				while ((len = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
				fos.close();
				ze = zis.getNextEntry();
				break;
			}
			zis.closeEntry();
			zis.close();
			return newFile;
		} catch (Exception e) {
			s_logger.error("Failed to decompressZipFile: " + zipFilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	// an archive's entry name must not lead out of the folder it is extracted to
	private static void checkInside(String folder, File file) {
		// The test is delegated to FileUtil.isInside. The extracting methods catch the
		// IllegalArgumentException thrown here, log it and return null.
		if (!FileUtil.isInside(folder, file.getPath())) {
			throw new IllegalArgumentException("The archive's entry " + file.getPath() + " lies outside " + folder);
		}
	}

	/**
	 * for tar file type this method is used to untar the file.
	 *@param is
	 *@param filePath
	 **/
	public static List<String> unTar(InputStream is, String filePath) {
		try {
			List<String> allContent = new ArrayList<String>();
			// ArchiveStreamFactory is asked for the tar format by name, and the result is used as
			// a TarArchiveInputStream.
			TarArchiveInputStream tarArchiveInputStream = new ArchiveStreamFactory().createArchiveInputStream("tar", is);

			TarArchiveEntry entry = null;
			// Entries go under filePath plus -decompressed; for an upload path ending in a.tar,
			// each entry lands in a.tar-decompressed followed by the entry's own name.
			String decompressedFile = filePath + "-decompressed" ;
			File outFile = new File(decompressedFile);

			while ((entry = tarArchiveInputStream.getNextEntry()) != null) {
				// outputFile and curfile name the same path; outputFile is the one read back after
				// the copy.
				File outputFile = new File(outFile, entry.getName());
				if (entry.isDirectory()) {
					continue;
				} else {
					File curfile = new File(outFile, entry.getName());
					// The name is checked before its parent is created or data written; a
					// rejection ends extraction and the method returns null.
					checkInside(decompressedFile, curfile);
					File parent = curfile.getParentFile();
					if (!parent.exists()) {
						parent.mkdirs();
					}
					try (FileOutputStream fos = new FileOutputStream(curfile)) {
						// IOUtils.copy reads the tar stream only to the end of the current entry,
						// so the next getNextEntry starts at the following header.
						IOUtils.copy(tarArchiveInputStream, fos);
					}
				}

				// Each file's lines are appended in archive order to one flat list; a null read
				// adds nothing.
				List<String> newContent = UncompressedContentReader.read(outputFile.getPath()) ;
				if (newContent != null) {
					allContent.addAll(newContent);
				}
			}
			tarArchiveInputStream.close();
			return allContent;			
		} catch (Exception e) {
			// Any failure, including a rejected entry name, drops the lines gathered so far and
			// gives null.
			s_logger.error("Failed to read tar file." + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Extracting .gz file by decompressing it
	 *@param folder
	 *@param gzipFilePath
	 **/
	private static File decompressGZipFile(String folder, String gzipFilePath, InputStream inputStream) {

		byte[] buffer = new byte[1024];
		try {
			// The JDK GZIPInputStream does the decoding here, while the other single-stream
			// formats use Commons Compress.
			GZIPInputStream gzis = new GZIPInputStream(inputStream);
			// The caller's path is repeated inside the folder: folder up/logs/a.gz-folder and path
			// logs/a.gz give up/logs/a.gz-folder/logs/a.gz-decompressed, and mkdirs creates the
			// inner logs level.
			File decompressedFile = new File(folder + File.separator + gzipFilePath + "-decompressed");
			// create all non exists folders else you will hit FileNotFoundException for compressed folder
			new File(decompressedFile.getParent()).mkdirs();
			FileOutputStream out = new FileOutputStream(decompressedFile);

			int len;
			while ((len = gzis.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			gzis.close();
			out.close();
			return decompressedFile;
		} catch (Exception e) {
			// Failures reach the caller only as null; the details are in the log.
			s_logger.error("Failed to decompressGZipFile: " + gzipFilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Decompressing xz compressed file
	 *@param xzFilePath
	 **/
	public static File decompressXZFile(String folder, String xzFilePath, InputStream inputStream) {
		try {
			// Same pattern as the gzip helper: the whole stream is decoded into one file named
			// after the path plus -decompressed.
			XZCompressorInputStream xzIn = new XZCompressorInputStream(inputStream);
			File decompressedFile = new File(folder + File.separator + xzFilePath + "-decompressed");
			// create all non exists folders else you will hit FileNotFoundException for compressed folder
			new File(decompressedFile.getParent()).mkdirs();
			FileOutputStream out = new FileOutputStream(decompressedFile);

			byte[] buffer = new byte[1024];
			int n = 0;
			while (-1 != (n = xzIn.read(buffer))) {
				out.write(buffer, 0, n);
			}
			out.close();
			xzIn.close();
			return decompressedFile;
		} catch (Exception e) {
			s_logger.error("Failed to decompressXZFile: " + xzFilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Decompressing lzma compressed file
	 *@param lzmaFilePath
	 **/
	public static File decompressLZMAFile(String folder, String lzmaFilePath, InputStream inputStream) {
		try {
			// LZMACompressorInputStream reads the .lzma format with its own header, not the xz
			// container handled above.
			LZMACompressorInputStream lzmaIn = new LZMACompressorInputStream(inputStream);
			File decompressedFile = new File(folder + File.separator + lzmaFilePath + "-decompressed");
			// create all non exists folders else you will hit FileNotFoundException for compressed folder
			new File(decompressedFile.getParent()).mkdirs();
			FileOutputStream out = new FileOutputStream(decompressedFile);
			byte[] buffer = new byte[1024];
			int n = 0;
			while (-1 != (n = lzmaIn.read(buffer))) {
				out.write(buffer, 0, n);
			}
			out.close();
			lzmaIn.close();

			return decompressedFile;
		} catch (Exception e) {
			s_logger.error("Failed to decompressLZMAFile: " + lzmaFilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Decompressing deflate compressed file
	 *@param deflateFilePath
	 **/
	public static File decompressDEFLATEFile(String folder, String deflateFilePath, InputStream inputStream) {
		try {
			// Built with default parameters, DeflateCompressorInputStream expects deflate data
			// wrapped in a zlib header.
			DeflateCompressorInputStream defIn = new DeflateCompressorInputStream(inputStream);
			File decompressedFile = new File(folder + File.separator + deflateFilePath + "-decompressed");
			// create all non exists folders else you will hit FileNotFoundException for compressed folder
			new File(decompressedFile.getParent()).mkdirs();
			FileOutputStream out = new FileOutputStream(decompressedFile);
			byte[] buffer = new byte[1024];
			int n = 0;
			while (-1 != (n = defIn.read(buffer))) {
				out.write(buffer, 0, n);
			}
			out.close();
			defIn.close();
			return decompressedFile;
		} catch (Exception e) {
			s_logger.error("Failed to decompressDEFLATEFile: " + deflateFilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Decompressing snappy compressed file
	 *@param snappyFilePath
	 **/
	public static File decompressSnappyFile(String folder, String snappyFilePath, InputStream inputStream ) {
		try {
			// Expects the framed Snappy format, so raw Snappy data without frames fails and gives
			// null.
			FramedSnappyCompressorInputStream zIn =  new FramedSnappyCompressorInputStream(inputStream);
			File decompressedFile = new File(folder + File.separator + snappyFilePath + "-decompressed");
			// create all non exists folders else you will hit FileNotFoundException for compressed folder
			new File(decompressedFile.getParent()).mkdirs();
			FileOutputStream out = new FileOutputStream(decompressedFile);
			byte[] buffer = new byte[1024];
			int n = 0;
			while (-1 != (n = zIn.read(buffer))) {
				out.write(buffer, 0, n);
			}
			out.close();
			zIn.close();
			return decompressedFile;
		} catch (Exception e) {
			s_logger.error("Failed to decompressSnappyFile: " + snappyFilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Decompressing lz4 compressed file
	 *@param lz4FilePath
	 **/
	public static File decompressLz4File(String folder, String lz4FilePath, InputStream inputStream) {
		try {
			// Expects the LZ4 frame format, not bare LZ4 blocks.
			FramedLZ4CompressorInputStream zIn = new FramedLZ4CompressorInputStream(inputStream);
			File decompressedFile = new File(folder + File.separator + lz4FilePath + "-decompressed");
			// create all non exists folders else you will hit FileNotFoundException for compressed folder
			new File(decompressedFile.getParent()).mkdirs();
			FileOutputStream out = new FileOutputStream(decompressedFile);
			byte[] buffer = new byte[1024];
			int n = 0;
			while (-1 != (n = zIn.read(buffer))) {
				out.write(buffer, 0, n);
			}
			out.close();
			zIn.close();
			return decompressedFile;
		} catch (Exception e) {
			s_logger.error("Failed to decompressLz4File: " + lz4FilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Decompressing zStandard compressed file
	 *@param zStandardFilePath
	 **/
	public static File decompressZstandardFile(String folder, String zStandardFilePath, InputStream inputStream) {
		try {
			// Commons Compress decodes Zstandard through the zstd-jni library, which must be on
			// the classpath at runtime.
			ZstdCompressorInputStream zsIn = new ZstdCompressorInputStream(inputStream);
			File decompressedFile = new File(folder + File.separator + zStandardFilePath + "-decompressed");
			// create all non exists folders else you will hit FileNotFoundException for compressed folder
			new File(decompressedFile.getParent()).mkdirs();
			FileOutputStream out = new FileOutputStream(decompressedFile);
			byte[] buffer = new byte[1024];
			int n = 0;
			while (-1 != (n = zsIn.read(buffer))) {
				out.write(buffer, 0, n);
			}
			out.close();
			zsIn.close();
			return decompressedFile;
		} catch (Exception e) {
			s_logger.error("Failed to decompressZstandardFile: " + zStandardFilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Decompressing bZip2 compressed file
	 *@param bZip2FilePath
	 **/
	public static File decompressBZip2File(String folder, String bZip2FilePath, InputStream inputStream) {
		try {
			// Built this way, BZip2CompressorInputStream stops after the first bzip2 stream of a
			// concatenated file.
			BZip2CompressorInputStream  bzIn = new BZip2CompressorInputStream(inputStream);
			File decompressedFile = new File(folder + File.separator + bZip2FilePath + "-decompressed");
			// create all non exists folders else you will hit FileNotFoundException for compressed folder
			new File(decompressedFile.getParent()).mkdirs();
			FileOutputStream out = new FileOutputStream(decompressedFile);
			byte[] buffer = new byte[1024];
			int n = 0;
			while (-1 != (n = bzIn.read(buffer))) {
				out.write(buffer, 0, n);
			}
			out.close();
			bzIn.close();
			return decompressedFile;
		} catch (Exception e) {
			s_logger.error("Failed to decompressBZip2File: " + bZip2FilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Decompressing z compressed file
	 *@param zFilePath
	 **/
	public static File decompressZFile(String folder, String zFilePath, InputStream inputStream) {
		try {
			// Decodes the LZW-based format of the Unix compress tool.
			ZCompressorInputStream zIn = new ZCompressorInputStream(inputStream);
			File decompressedFile = new File(folder + File.separator + zFilePath + "-decompressed");
			// create all non exists folders else you will hit FileNotFoundException for compressed folder
			new File(decompressedFile.getParent()).mkdirs();
			FileOutputStream out = new FileOutputStream(decompressedFile);
			byte[] buffer = new byte[1024];
			int n = 0;
			while (-1 != (n = zIn.read(buffer))) {
				out.write(buffer, 0, n);
			}
			out.close();
			zIn.close();
			return decompressedFile;
			
		} catch (Exception e) {
			s_logger.error("Failed to decompressZFile: " + zFilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Decompressing tgz compressed file
	 *@param tgzFilePath
	 * @throws IOException 
	 **/
	public static File  decompressTGZFile(String folder, String tgzFilePath, InputStream inputStream) throws IOException {
		try {
			// The gzip layer is decoded while the tar layer is read, so no separate tar file is
			// written.
			GzipCompressorInputStream gzipIn =  new GzipCompressorInputStream(inputStream);
			TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn);

			File decompressedFile = new File(folder + File.separator + tgzFilePath + "-decompressed");
			TarArchiveEntry entry = null;
			// create all non exists folders else you will hit FileNotFoundException for compressed folder
			new File(decompressedFile.getParent()).mkdirs();
			// the entries' contents follow one another in the one decompressed file
			boolean append = false;

			// Entry names are never used in the output path, so no checkInside test is needed
			// here.
			while ((entry = tarIn.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				int count;
				byte[] data = new byte[1024];

				// The first file entry opens without append and replaces any earlier output at
				// this path, and each later entry appends. Entries of 3 and 5 bytes therefore give
				// one 8-byte file.
				FileOutputStream fos = new FileOutputStream(decompressedFile, append);
				append = true;
				BufferedOutputStream dest = new BufferedOutputStream(fos, 1024);
				// read returns -1 at the end of the current entry, not of the archive, so each
				// pass copies one entry.
				while ((count = tarIn.read(data, 0, 1024)) != -1) {
					dest.write(data, 0, count);
				}
				dest.close();
			}
			tarIn.close();
			// With no file entries nothing is written, yet a File for the path is still returned.
			return decompressedFile;
		} catch (Exception e) {
			s_logger.error("Failed to decompressTGZFile: " + tgzFilePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;

	}

	/**
	 * Reads compressed file with multiple entries in it and deliver the file content back.
	 * @param filePath
	 * @param inputStream
	 * @return
	 */
	public static List<List<String>> readZipFileWithMultipleEntries(String filePath, InputStream inputStream , Boolean isClose) {
		List<List<String>> allContents = new ArrayList<>();
		try {
			// A non-zip path gives null rather than an exception.
			if (!FileUtil.isZipFile(filePath)) {
				return  null;
			}

			// Folder named after the zip file to hold its extracted entries
			String decompressedFolder =  FileUtil.getArchivedDir() + File.separatorChar + filePath + "-folder";

			byte[] buffer = new byte[1024];
			// Gives one line list per file entry in archive order, or null if any entry fails.
			allContents = decompressZipFileAndReadFileContents(decompressedFolder, filePath, inputStream);
			return allContents;
		} catch (Exception e) {
			s_logger.error("Failed in readCompressedFileWithMultipleEntries: " + filePath + " - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	public static List<List<String>> readStorageZipFileWithMultipleEntries(InputStream s3InputStream, String s3FilePath , Boolean isClose) {
		try {
			// The callee logs its own failures and returns null, which is passed straight on to
			// the caller.
			return readZipFileWithMultipleEntries(s3FilePath, s3InputStream, isClose);
		} catch (Exception e) {
			s_logger.error("Failed to read file from s3: " + s3FilePath + ", " + ExceptionUtil.getDetails(e));
			throw new IllegalArgumentException("Failed to read the file!");
		}
	}
}
