/*
 * Reads an HTTP request's payload from one of three sources and returns it as a FileIdentifier:
 * the request body (or a supplied chunk stream), a multipart Part stored as a request attribute,
 * or a location naming a remote URL or a file inside the storage folder. readPayload picks the
 * source, resolves the content encoding from header, parameter, attribute or file extension, and
 * builds the target path in the day's shared folder. It then hands off to the compressed or
 * uncompressed reader, which keeps lines in memory, writes a file, or both, depending on Mode.
 * Remote fetches are refused for hosts that resolve to local or private addresses, checked both
 * before connecting and after redirects. Every method is static.
 */
package com.renvalor.framework.api;

import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.util.ContentEncoding;
import com.renvalor.util.ContentEncodingUnsupported;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HttpUncompressUtil;
import com.renvalor.util.HttpUncompressUtilFile;
import com.renvalor.util.HttpUncompressUtilMemory;
import com.renvalor.util.MemorySizeValidator;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.SupportedFileType;
import com.renvalor.util.UnCompressUtil;
import com.renvalor.util.UncompressedContentReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Holds only static helpers that other code calls with a request in hand; no instance state is
 * kept.
 */
public class PayloadReaderOne extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(PayloadReaderOne.class);

    /**
     * Used in three ways: as a header name matched ignoring case, and as a parameter name and an
     * attribute name.
     */
    public static final String CONTENT_ENCODING = "Content-Encoding";
    public static final String FAILED_TO_READ_REQUEST = "Failed to read the request";
    public static final String NO_CONTENT = "No content was present in the request";
    public static final String NO_DATA_IN_LOCATION = "Sorry! We're unable to access the data from ";
    public static final String UNEXPECTED_END_OF_STRING = "Unexpected end of input stream";
    public static final String INVALID_LENGTH_CODE = "Invalid literal/length code";

    /**
     * DO_NOT_READ returns FileIdentifier.NONE without touching the request. READ_TO_MEMORY fills
     * only the content list. WRITE_TO_DISK fills only the file at the identifier's path. The last
     * mode writes the file and then reads it back into content.
     */
    public enum Mode {
        DO_NOT_READ,
        READ_TO_MEMORY,
        WRITE_TO_DISK,
        WRITE_TO_DISK_THEN_READ_TO_MEMORY
    }

    /**
     * The rejected encoding value is placed in front of this text, which is why it starts with a
     * space; the supported list is built once, at class load.
     */
    public static final String UNSUPPORTED_ENCODING = (" content-encoding format is not supported yet. We support only " + ContentEncoding.getSupportedEncodings());

    public static final String API = "api-";
    public static final String RAW_FILE_NAME = "rawFileName";
    public static final String FILE_NAME = "fileName";
    public static final String FILE_NAME_AS_IS = "fileNameAsIs";
    public static final String FILE_PATH_AS_IS = "filePathAsIs";
    public static final String API_KEY = "apiKey";
    public static final String LOCATION = "location";
    public static final String HEADERS = "headers";
    public static final String DASH = "-";
    /**
     * Prefix that marks request parameters and headers to forward to a remote location with the
     * prefix removed, e.g. "location-Authorization" is sent as "Authorization".
     */
    public static final String LOCATION_DASH = "location-";
    // hosts of this machine or its network that a location may still name, comma separated
    public static final String LOCATION_HOSTS = "locationHosts";

    /**
     * Attribute under which a caller stores a Part; when it is set, the Part replaces the body as
     * the input source.
     */
    public static final String PART = "part";
    /**
     * Only the text after the first 'T' of this parameter is used, and it becomes a subfolder of
     * the day's shared folder.
     */
    public static final String TIME_STAMP = "ts";
    /**
     * 100 << 10 is 102400 bytes.
     */
    public static final int BUF_SIZE = 100 << 10;

    /**
     * Passes a null chunk stream, so the body is read from the request itself.
     */
    public static FileIdentifier readPayload(HttpServletRequest request, Mode mode, boolean isContentAppend) throws Exception {
        return readPayload(request, mode, null, isContentAppend);
    }

    /**
     * The stream opened here is closed by try-with-resources on every exit, including when the
     * encoding, file name or size checks throw.
     */
    public static FileIdentifier readPayload(HttpServletRequest request, Mode mode, InputStream chunckStream, boolean isContentAppend)
            throws Exception {
        if (Mode.DO_NOT_READ == mode) {
            return FileIdentifier.NONE;
        }
        String location = getLocation(request);
        s_logger.info("Location: " + location);
        s_logger.info("mode: " + mode);
        Part part = (Part) request.getAttribute(PART);
        // With no valid location and no Part, the chunk stream is used if given, else the request
        // body; otherwise getInputStream prefers the Part over the location. E.g. an empty
        // location with a Part set reads the Part.
        try (InputStream iStream = (!StringUtil.isValid(location) && part == null ? (chunckStream == null ? request.getInputStream() : chunckStream)
                : getInputStream(location, part, request))) {
            // May throw IllegalArgumentException for a recognised but unsupported encoding; the
            // stream is still closed by the try block.
            ContentEncoding contentEncoding = getContentEncoding(request, location);
            s_logger.info("Content Encoding: " + contentEncoding);
            // The path is built before any reading so the writers know their target; it throws
            // when the file name or time stamp would leave the shared folder.
            FileIdentifier fid = generateFilePath(request);
            s_logger.info("File Identifier: " + fid);
            String fileName = request.getParameter(RAW_FILE_NAME);
            // The raw file name is checked only in tight secure mode, and a missing or blank name
            // passes because isFileSupported returns true for it.
            if (SecurityUtil.isTightSecure(request) && !isFileSupported(fileName)) {
                throw new IllegalArgumentException(fileName + " format not supported yet. We support only "
                        + SupportedFileType.getSupportedEncodings() + ContentEncoding.getSupportedEncodings() + " formats.");
            }

            // The compressed path does its own size checks per mode. The uncompressed path checks
            // the declared length first, and getContentLengthLong gives -1 when the length is not
            // known.
            if (contentEncoding != null) {
                readCompressedData(request, mode, contentEncoding, iStream, fid, isContentAppend);
            } else {
                MemorySizeValidator.validate(request.getContentLengthLong(), Boolean.FALSE);
                readUnCompressedData(request, mode, iStream, fid, isContentAppend);
            }
            return fid;
        }
    }

    /**
     * The parameter wins; the attribute is read only when the parameter is missing or not valid.
     */
    private static String getLocation(HttpServletRequest request) {
        String locationURL = request.getParameter(LOCATION);
        if (!StringUtil.isValid(locationURL)) {
            locationURL = (String) request.getAttribute(LOCATION);
        }
        return locationURL;
    }

    /**
     * A blank name is accepted. Any other name must be a supported file type, a supported
     * compressed format or a tar file.
     */
    public static boolean isFileSupported(String fileName) {
        if (!StringUtil.isValid(fileName)) {
            return Boolean.TRUE;
        }
        if (SupportedFileType.isFileTypeSupported(fileName) || UnCompressUtil.isSupportedCompressedFormat(fileName)
                || FileUtil.isTarFile(fileName)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    protected static void readCompressedData(HttpServletRequest request, Mode mode, ContentEncoding contentEncoding, InputStream iStream,
            FileIdentifier fid, boolean isContentAppend) throws Exception {
        s_logger.info("Reading compressed data");

        // DO_NOT_READ has no case, so a direct call with it does nothing; readPayload returns
        // before reaching here.
        switch (mode) {
            case READ_TO_MEMORY:
                // Before any bytes are decompressed into memory, the request's declared length is
                // multiplied by COMPRESSED_FILE_SIZE_MULTIPLE and checked.
                MemorySizeValidator.validate(request.getContentLength() * MemorySizeValidator.COMPRESSED_FILE_SIZE_MULTIPLE, Boolean.TRUE);
                List<String> content = new ArrayList<>();
                // The decompressed bytes are decoded as UTF-8 and split by Scanner, which drops
                // line terminators, e.g. "a\nb\n" becomes ["a", "b"].
                byte[] binary = readBinaryPayload(contentEncoding, iStream, new HttpUncompressUtilMemory(), isContentAppend);
                String str = new String(binary, StandardCharsets.UTF_8);
                Scanner scanner = new Scanner(str);
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    content.add(line);
                }
                scanner.close();
                fid.setContent(content);
                break;
            case WRITE_TO_DISK:
                // On disk the size check uses the real length of the decompressed file after
                // writing, not the declared request length.
                readBinaryPayloadAndValidate(contentEncoding, iStream, fid, isContentAppend);
                MemorySizeValidator.validate(new File(fid.getPath()).length(), Boolean.TRUE);
                break;
            case WRITE_TO_DISK_THEN_READ_TO_MEMORY:
                readBinaryPayloadAndValidate(contentEncoding, iStream, fid, isContentAppend);
                MemorySizeValidator.validate(new File(fid.getPath()).length(), Boolean.TRUE);
                // Content is read back from the written file, so it matches what was stored.
                fid.setContent(UncompressedContentReader.read(fid.getPath()));
                break;
        }
    }

    protected static void readUnCompressedData(HttpServletRequest request, Mode mode, InputStream iStream, FileIdentifier fid,
            boolean isContentAppend) throws Exception {
        s_logger.info("Reading uncompressed Data in the mode: " + mode);
        switch (mode) {
            case READ_TO_MEMORY:
                // No size check happens here; readPayload validates the declared length before
                // calling.
                List<String> content = UncompressedContentReader.read(iStream);
                fid.setContent(content);
                break;
            case WRITE_TO_DISK:
                writeUncompressedDataToDisk(iStream, fid, isContentAppend);
                break;
            case WRITE_TO_DISK_THEN_READ_TO_MEMORY:
                writeUncompressedDataToDisk(iStream, fid, isContentAppend);
                // The file just written is read back with FileUtil.readFileContents, unlike the
                // compressed path.
                fid.setContent(FileUtil.readFileContents(fid.getPath()));
                break;
        }
    }

    protected static void writeUncompressedDataToDisk(InputStream iStream, FileIdentifier fid, boolean isContentAppend) throws Exception {
        if (iStream == null) {
            throw new IllegalStateException(NO_CONTENT);
        }
        // Parent folders are created first because the path may include the day folder and a
        // time-stamp subfolder.
        FileUtil.createParentDirectory(fid.getPath());
        File storedFile = new File(fid.getPath());
        // With append set, bytes are added to an existing file, e.g. successive chunks of one
        // upload; otherwise the file is truncated.
        try (OutputStream outStream = new FileOutputStream(storedFile, isContentAppend)) {
            int numBytesRead;
            byte[] buffer = new byte[8192];
            while ((numBytesRead = iStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, numBytesRead);
            }
        }
        // The input is closed as soon as copying ends, before the result is checked.
        IOUtils.closeQuietly(iStream);
        // An empty input gives a zero-length file and is reported as NO_CONTENT. With append, an
        // existing non-empty file passes even if this stream added nothing.
        if (!storedFile.exists() || storedFile.length() == 0) {
            throw new IllegalStateException(NO_CONTENT);
        }
    }

    /**
     * A Part, when present, wins outright; the location is only consulted without one.
     */
    protected static InputStream getInputStream(String location, Part part, HttpServletRequest request) throws Exception {
        if (part != null) {
            return part.getInputStream();
        } else {
            // Remote means the location parses as a java.net.URL; a plain path is opened as a
            // local file instead.
            boolean isRemote = isRemoteLocation(location);
            s_logger.error("Is Remote location: " + isRemote);
            String headers = request.getParameter(HEADERS);
            s_logger.error("WEB Remote Location Headers: " + headers);
            try {
                if (isRemote) {
                    URL url = new URL(location);
                    // The host is resolved and checked before any connection is opened.
                    if (!isPublicHost(url.getHost())) {
                        throw new IllegalArgumentException(url.getHost() + " is an address of this machine or its network");
                    }
                    HttpURLConnection huc = (HttpURLConnection) url.openConnection();
                    huc.setDoInput(Boolean.TRUE);
                    // Connect timeout is 2 minutes (120000 ms); read timeout is 30 minutes
                    // (1800000 ms).
                    huc.setConnectTimeout(2 * 60 * 1000);
                    huc.setReadTimeout(30 * 60 * 1000);
                    huc.setRequestMethod("GET");
                    HttpURLConnection.setFollowRedirects(Boolean.TRUE);

                    huc.setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");

                    // Headers from the JSON "headers" parameter take precedence; "location-"
                    // parameters and headers are used only when that JSON yields no entries.
                    Map<String, String> map = getWebLocationHeaders(headers);
                    if (map.isEmpty() || map.size() < 1) {
                        map = getAPILocationHeaders(request);
                    }

                    // These are set after User-Agent, so a supplied User-Agent replaces the
                    // default one.
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        huc.setRequestProperty(entry.getKey(), entry.getValue());
                    }

                    // getResponseCode below makes sure the request has been sent, so getURL
                    // reflects any redirect that was followed.
                    huc.connect();
                    s_logger.info("Downloading object of size: " + huc.getContentLengthLong() + ", HTTP response code: "
                            + huc.getResponseCode());
                    // a redirect is followed, so its target is checked as well
                    if (!isPublicHost(huc.getURL().getHost())) {
                        huc.disconnect();
                        throw new IllegalArgumentException(huc.getURL().getHost() + " is an address of this machine or its network");
                    }
                    return huc.getInputStream();
                } else {
                    // A local path is accepted only when it lies inside the storage folder.
                    if (!FileUtil.isInside(FileUtil.getStorageDir(), location)) {
                        throw new IllegalArgumentException(location + " is outside the storage folder");
                    }
                    File file = new File(location);
                    return new FileInputStream(file);
                }
            } catch (Exception e) {
                s_logger.error("Failed in getInputStream: " + ExceptionUtil.getDetails(e));
                throw new IllegalArgumentException(NO_DATA_IN_LOCATION + location);
            }
        }
    }

    /**
     * Any string that java.net.URL accepts with a known protocol counts as remote. A bare path
     * such as "/data/x.txt" has no protocol, throws MalformedURLException and yields false.
     */
    public static boolean isRemoteLocation(String location) {
        try {
            new URL(location);
            return Boolean.TRUE;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * False where the host resolves to an address of this machine or of a private, link-local or multicast network,
     * unless the setting locationHosts names it.
     */
    private static boolean isPublicHost(String host) throws UnknownHostException {
        // Names listed in the system property skip resolution. Matching is exact with no trimming,
        // so "a.com, b.com" allows " b.com" with a leading space, not "b.com".
        if (Arrays.asList(System.getProperty(LOCATION_HOSTS, "").split(",")).contains(host)) {
            return Boolean.TRUE;
        }
        // Every resolved address must pass, so a single private address rejects the host. An
        // unresolvable host throws UnknownHostException, which getInputStream turns into its
        // generic error.
        for (InetAddress address : InetAddress.getAllByName(host)) {
            // The last test catches IPv6 unique-local addresses (fc00::/7). For example, fd12::
            // has a first byte of 0xfd, and 0xfd & 0xfe = 0xfc, so it is rejected.
            if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                    || address.isMulticastAddress() || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * The encoding is looked up in this order: header matched ignoring case, parameter, attribute,
     * the location's extension, then the raw file name's extension. A null result means the
     * payload is treated as uncompressed.
     */
    public static ContentEncoding getContentEncoding(HttpServletRequest request, String fileLocation) {
        try {
            Enumeration<String> headerNames = request.getHeaderNames();
            String ceString = null;
            while (headerNames.hasMoreElements()) {
                String key = headerNames.nextElement();
                if (key.equalsIgnoreCase(CONTENT_ENCODING)) {
                    ceString = request.getHeader(key);
                    break;
                }
            }
            if (!StringUtil.isValid(ceString)) {
                ceString = request.getParameter(CONTENT_ENCODING);
                if (!StringUtil.isValid(ceString)) {
                    ceString = (String) request.getAttribute(CONTENT_ENCODING);
                }
            }
            // A known encoding is returned at once; a name that is recognised as unsupported
            // throws below; any other name falls through to the extension checks.
            if (ceString != null) {
                ContentEncoding contentEncoding = ContentEncoding.fromType(ceString);
                if (contentEncoding != null) {
                    return contentEncoding;
                }
            }
            if (ContentEncodingUnsupported.fromType(ceString) != null) {
                throw new IllegalArgumentException(ceString + UNSUPPORTED_ENCODING);
            }
            // When a location is present, its extension decides and rawFileName is not consulted.
            if (StringUtil.isValid(fileLocation)) {
                return computeContentEncodingFromLocation(fileLocation);
            }
            String fileName = request.getParameter(RAW_FILE_NAME);
            if (!StringUtil.isValid(fileName)) {
                return null;
            } else {
                return computeContentEncodingFromLocation(fileName);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            s_logger.error("Failed to compute content encoding: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    public static ContentEncoding computeContentEncodingFromLocation(String location) {
        String fileExtension = FilenameUtils.getExtension(location);
        int questionIndex = fileExtension.indexOf('?');
        if (questionIndex != -1) {
            fileExtension = fileExtension.substring(0, questionIndex);
        }
        return ContentEncoding.fromType(fileExtension);
    }

    protected static void readBinaryPayloadAndValidate(ContentEncoding contentEncoding, InputStream iStream, FileIdentifier fid,
            boolean isContentAppend) throws Exception {
        // The file-backed decompressor writes straight to the identifier's path, and the returned
        // bytes are ignored. The file is then checked, so an empty result is rejected as
        // NO_CONTENT.
        readBinaryPayload(contentEncoding, iStream, new HttpUncompressUtilFile(fid.getPath()), isContentAppend);
        File storedFile = new File(fid.getPath());
        if (!storedFile.exists() || storedFile.length() == 0) {
            throw new IllegalStateException(NO_CONTENT);
        }
    }

    public static byte[] readBinaryPayload(ContentEncoding contentEncoding, InputStream iStream, HttpUncompressUtil httpUncompressUtil,
            boolean isContentAppend) throws IOException {
        // Callers pass a non-null encoding; a null would throw NullPointerException at this
        // switch. GZ and PIGZ share the gzip decoder, TGZ and TAR_GZ share one, and only ZIP
        // receives the append flag.
        switch (contentEncoding) {
            case ZIP:
                s_logger.info("It's zip format");
                return httpUncompressUtil.uncompressZip(iStream, isContentAppend);
            case GZ:
            case PIGZ:
                s_logger.info("It's application/gzip format");
                return httpUncompressUtil.uncompressGZ(iStream);
            case XZ:
                s_logger.info("It's xz format");
                return httpUncompressUtil.uncompressXZ(iStream);
            case Z:
                s_logger.info("It's z format");
                return httpUncompressUtil.uncompressZ(iStream);
            case LZMA:
                s_logger.info("It's lzma format");
                return httpUncompressUtil.uncompressLZMA(iStream);
            case DEFLATE:
                s_logger.info("It's deflate format");
                return httpUncompressUtil.uncompressDEFLATE(iStream);
            case SNAPPY:
                s_logger.info("It's sz format");
                return httpUncompressUtil.uncompressSZ(iStream);
            case LZ4:
                s_logger.info("It's lz4 format");
                return httpUncompressUtil.uncompressLZ4(iStream);
            case ZSTD:
                s_logger.info("It's zstd format");
                return httpUncompressUtil.uncompressZSTD(iStream);
            case BZ2:
                s_logger.info("It's bz2 format");
                return httpUncompressUtil.uncompressBZ2(iStream);
            case TAR:
                s_logger.info("It's tar format");
                return httpUncompressUtil.uncompressTAR(iStream);
            case TGZ:
            case TAR_GZ:
                s_logger.info("It's tgz format");
                return httpUncompressUtil.uncompressTGZ(iStream);
            // Any constant without a case above is rejected with the list of supported encodings.
            default:
                s_logger.info("File format not supported");
                throw new IllegalArgumentException(contentEncoding + " format not supported yet. We support only "
                        + ContentEncoding.getSupportedEncodings() + " formats.");
        }
    }

    private static String getFileName(HttpServletRequest request) {
        // The name is taken in this order: attribute, parameter, first Part's submitted name, and
        // finally a random UUID name ending in ".txt".
        String fileName = (String) request.getAttribute(FILE_NAME);
        if (!StringUtil.isValid(fileName)) {
            fileName = request.getParameter(FILE_NAME);
        }
        if (!StringUtil.isValid(fileName)) {
            fileName = getFileNameFromPart(request);
        }
        if (!StringUtil.isValid(fileName)) {
            fileName = getRandomFileName();
        }
        return fileName;
    }

    /**
     * Builds a random UUID name with an extension from the encoding's fileExtension(), or ".hprof"
     * when no encoding is found. With a null location, the encoding comes from header, parameter,
     * attribute or rawFileName.
     */
    public static String getHDRandomFileName(HttpServletRequest request) {
        ContentEncoding contentEncoding = getContentEncoding(request, null);
        String ce = (contentEncoding != null ? contentEncoding.fileExtension() : null);
        String extension = (ce == null ? ".hprof" : ("." + ce));
        return UUID.randomUUID() + extension;
    }

    private static String getRandomFileName() {
        return UUID.randomUUID() + ".txt";
    }

    public static String getFileNameFromPart(HttpServletRequest request) {
        try {
            for (Part part : request.getParts()) {
                long fileSize = part.getSize();
                String fileName = part.getSubmittedFileName();
                // Parts with no bytes and no file name are skipped. The first other part's name is
                // returned even when it is null, e.g. a non-empty form field without a file name.
                if (fileSize == 0L && (fileName == null || fileName.isEmpty())) {
                    continue;
                }
                return fileName;
            }
            return null;
        } catch (Exception e) {
            s_logger.info("Failed to get file name from parts - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    public static FileIdentifier generateFilePath(HttpServletRequest request) {
        String fileName = getFileName(request);
        s_logger.info("File Name - " + fileName);
        String fileNameAsIs = (String) request.getAttribute(FILE_NAME_AS_IS);
        s_logger.info("File Name As Is - " + fileNameAsIs);

        // An attribute giving the name as-is overrides everything else. The path comes from the
        // as-is path attribute, or else from today's shared folder plus that name.
        if (StringUtil.isValid(fileNameAsIs)) {
            String filePathAsIs = (String) request.getAttribute(FILE_PATH_AS_IS);
            String filePath = StringUtil.isValid(filePathAsIs) ? filePathAsIs : (FileUtil.createTodaysSharedDir() + fileNameAsIs);
            return new FileIdentifier(fileNameAsIs, filePath);
        }
        if (StringUtil.isValid(fileName)) {
            Calendar cal = Calendar.getInstance();
            // The suffix is not zero-padded, e.g. 9:05:07 gives "--9-5-7".
            String fileSuffix = "--" + cal.get(Calendar.HOUR_OF_DAY) + "-" + cal.get(Calendar.MINUTE) + "-" + cal.get(Calendar.SECOND);
            StringBuilder filePath = new StringBuilder();
            String sharedDir = FileUtil.createTodaysSharedDir();
            filePath.append(sharedDir);
            String ts = request.getParameter(TIME_STAMP);
            if (StringUtil.isValid(ts) && ts.indexOf('T') != -1) {
                // Only the text between the first and second 'T' is used, e.g. "xT1030" gives
                // "1030" and "aTbTc" gives "b", and it becomes a folder holding the file.
                String time = ts.split("T", -1)[1];
                filePath.append(time).append(File.separator).append(fileName);
                return keepInside(sharedDir, fileName, filePath.toString());
            }
            // Without a time stamp, the suffix is appended after the name, so two uploads of one
            // name in different seconds get different paths.
            filePath.append(fileName).append(fileSuffix);
            return keepInside(sharedDir, fileName, filePath.toString());
        } else {
            fileName = UUID.randomUUID() + ".txt";
            String filePath = FileUtil.createTodaysSharedDir() + API + fileName;
            return new FileIdentifier(fileName, filePath);
        }
    }

    // the file name and time stamp come from the caller: the stored file must stay in the day's shared folder
    private static FileIdentifier keepInside(String sharedDir, String fileName, String filePath) {
        // Both the time-stamp folder and the file name come from the request, so the combined path
        // is checked against the shared folder before it is used.
        if (!FileUtil.isInside(sharedDir, filePath)) {
            throw new IllegalArgumentException("Sorry, the file name or time stamp isn't valid: " + fileName);
        }
        return new FileIdentifier(fileName, filePath);
    }

    public static Map<String, String> getWebLocationHeaders(String jsonStr) {
        Map<String, String> map = new HashMap<>();
        try {
            if (!StringUtil.isValid(jsonStr)) {
                return map;
            }
            // Malformed JSON, or a value that getString rejects, stops the loop in the catch; the
            // map holds the entries added before the failure, possibly none.
            JSONObject jsonObj = new JSONObject(jsonStr);
            if (jsonObj.length() == 0) {
                return map;
            }
            Iterator<String> keys = jsonObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObj.getString(key);
                // Keys and values that are not valid are dropped rather than sent as empty
                // headers.
                if (StringUtil.isValid(key) && StringUtil.isValid(value)) {
                    map.put(key, value);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to convert JSON string to JSON object because: " + ExceptionUtil.getDetails(e));
        }
        return map;
    }

    public static Map<String, String> getAPILocationHeaders(HttpServletRequest request) {
        Map<String, String> map = new HashMap<>();
        try {
            map.putAll(readLocationParams(request, ParamType.REQUEST));
            // Headers are added after parameters, so a "location-X" header overrides a
            // "location-X" parameter with the same stripped key.
            map.putAll(readLocationParams(request, ParamType.HEADER));
        } catch (Exception e) {
            s_logger.error("Failed to getAPILocationHeaders: " + ExceptionUtil.getDetails(e));
        }
        return map;
    }

    private enum ParamType {
        REQUEST, HEADER
    }

    public static Map<String, String> readLocationParams(HttpServletRequest request, final ParamType type) {
        Map<String, String> result = new HashMap<>();
        try {
            // One loop serves both sources; the type decides whether names and values come from
            // headers or from parameters.
            Enumeration<String> paramNames = (type == ParamType.HEADER ? request.getHeaderNames() : request.getParameterNames());

            while (paramNames.hasMoreElements()) {
                String key = paramNames.nextElement();
                String paramKey = getLocationHeaderKey(key);
                // Names without the "location-" prefix map to null and are skipped.
                if (!StringUtil.isValid(paramKey)) {
                    continue;
                }

                String paramValue = (type == ParamType.HEADER ? request.getHeader(key) : request.getParameter(key));
                result.put(paramKey, paramValue);
            }
        } catch (Exception e) {
            s_logger.error("Failed to readLocationHeaderParams() - " + ExceptionUtil.getDetails(e));
        }
        return result;
    }

    public static String getLocationHeaderKey(String key) {
        try {
            // Matching is case-sensitive, so "Location-Accept" is not forwarded. A null key throws
            // inside the try and gives null.
            if (!key.startsWith(LOCATION_DASH)) {
                return null;
            }
            // The key is known to start with the prefix, so the first match is at index 0, e.g.
            // "location-Accept" becomes "Accept".
            return key.replaceFirst(LOCATION_DASH, "");
        } catch (Exception e) {
            s_logger.error("Failed to getLocationHeaderKey: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    private static boolean isMultipartRequest(HttpServletRequest request) {
        try {
            // The match is a case-insensitive substring test, so "Multipart/Form-Data; boundary=x"
            // counts.
            if (request.getContentType() != null && request.getContentType().toLowerCase().indexOf("multipart/form-data") > -1) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to determine whether the request is multipart - " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    public static String getCurrentTime() {
        // retrieve system's current hour, minute & second
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        StringBuilder builder = new StringBuilder();
        // Each field is zero-padded to two digits, e.g. 9:05:07 gives "09-05-07", unlike the
        // unpadded suffix in generateFilePath.
        builder.append((hour >= 10 ? hour : ("0" + hour))).append("-").append((minute >= 10 ? minute : ("0" + minute))).append("-")
                .append((second >= 10 ? second : ("0" + second)));
        return builder.toString();
    }
}
