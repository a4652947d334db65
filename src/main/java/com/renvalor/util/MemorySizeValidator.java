/*
 * Checks whether a file can be analysed within the JVM heap and builds the error text when it
 * cannot. validate(long, String) scales archive payloads by a fixed factor and hands off to
 * validate(long, boolean). That method compares size times a threshold against the maximum heap
 * and, when the product is larger, calls throwMaxLimitError, which fills a message template
 * through appendValue and throws. The heap figure can be overridden with initMemorySize and
 * cleared with resetMemorySize; that override is static state shared by every caller.
 */
package com.renvalor.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MemorySizeValidator {

    private static final Logger s_logger = LogManager.getLogger(MemorySizeValidator.class);

	public static final String INSUFFICIENT_MEMORY = "Insufficient Memory_@_";
	public static final String EE_FIX = ", whereas this tool's allocated memory is only @xmx_size@. " +
	"Tool's memory size (i.e., -Xmx) has to be @xmx_threshold@x the size of your file. Update @expected_xmx@ in the launch-yc-server.@launch_extenstion@ and restart the tool.";
	public static final String CONTACT = "reach out to support@vendor.example if you need further help!";
	public static final String PE_FIX = ". Tool doesn't have sufficient capacity to analyze this big file. " +
	"Please " + CONTACT;

	public static final String COMPRESSED_MSG = "Your file's size, is @size@ (when uncompressed)";
	public static final String COMPRESSED_MSG2 = "Your file size is @size@";
	public static final String UNCOMPRESSED_MSG = "Your file size is @size@";
	public static final String EE_MAX_LIMIT_COMPRESSED_MSG = INSUFFICIENT_MEMORY + COMPRESSED_MSG + EE_FIX;
	public static final String EE_MAX_LIMIT_COMPRESSED_MSG2 = INSUFFICIENT_MEMORY + COMPRESSED_MSG2 + EE_FIX;
	public static final String EE_MAX_LIMIT_UNCOMPRESSED_MSG = INSUFFICIENT_MEMORY + UNCOMPRESSED_MSG + EE_FIX;
	public static final String PE_MAX_LIMIT_COMPRESSED_MSG = INSUFFICIENT_MEMORY + COMPRESSED_MSG + PE_FIX;
	public static final String PE_MAX_LIMIT_COMPRESSED_MSG2 = INSUFFICIENT_MEMORY + COMPRESSED_MSG2 + PE_FIX;
	public static final String PE_MAX_LIMIT_UNCOMPRESSED_MSG = INSUFFICIENT_MEMORY + UNCOMPRESSED_MSG + PE_FIX;
	public static final String PE_MAX_FILE_LIMIT_COMPRESSED_MSG = "Your file size (@size@ when uncompressed) is too large. The tool doesn't have sufficient capacity to analyze this sizable file. We recommend considering the purchase of the <a href='https://vendor.example/pricing.jsp' target='_blank'><u>Enterprise</u></a> version.";
	public static final String PE_MAX_FILE_LIMIT_UNCOMPRESSED_MSG = "Your file size (@size@) is too large. The tool doesn't have sufficient capacity to analyze this sizable file. We recommend considering the purchase of the <a href='https://vendor.example/pricing.jsp' target='_blank'><u>Enterprise</u></a> version.";
	public static final String EE_RUNTIME_LIMIT_MSG = "Tool is busy processing other requests. It doesn't have sufficient capacity to take new requests. Please try after some time. ";
	public static final String PE_RUNTIME_LIMIT_MSG = "Tool is busy processing other requests. It doesn't have sufficient capacity to take new requests. Please try after some time. If problem persist please " + CONTACT;

	/**
	 * Archives are treated as expanding to six times their stored size, so a 500 MB archive is
	 * checked as 3000 MB.
	 */
	public static final int COMPRESSED_FILE_SIZE_MULTIPLE = 6;

	private static final String ERROR_INEFFICIENT_MEMORY = "Error inefficient memory";

	/**
	 * Returns the size that was checked, which for an archive is the scaled estimate rather than
	 * payloadSize.
	 */
	public static long validate(long payloadSize, String filePath) {
		String fileName = FileUtil.getFileName(filePath);
		boolean isCompressedFile = Boolean.FALSE;
		long uncompressedFileSize = payloadSize;
		// A tar path, or any name UnCompressUtil accepts, counts as compressed; the flag later
		// picks the "(when uncompressed)" wording.
		if(FileUtil.isTarFile(filePath) || UnCompressUtil.isSupportedCompressedFormat(fileName)) {
			uncompressedFileSize = payloadSize*COMPRESSED_FILE_SIZE_MULTIPLE;
			isCompressedFile = Boolean.TRUE;
		}
		return validate(uncompressedFileSize, isCompressedFile);
	}

	/** 
	 * validates the Xmx size with PayloadSize vs. xmxSize
	 * 
	 * @param unCompressedFileSize: file size which needs to be validated
	 * @param isCompressedFile: if its Compressed file(Zip, Tar, Tar GZ, etc..)
	 * @throws IllegalStateException, if the file size is greater than xmx size of java.
	 */
	public static long validate(long unCompressedFileSize, boolean isCompressedFile) {
		long maxMemory = getMemorySize();
		double xmxThreshold = getXmxThreshold();

		// The product is a double compared with the heap size. With a 4 GiB heap and threshold
		// 2.0, a 2 GiB file gives exactly 4 GiB and passes, while anything larger throws.
		if(((unCompressedFileSize*xmxThreshold) > maxMemory)) {
			throwMaxLimitError(unCompressedFileSize, maxMemory, xmxThreshold, isCompressedFile);
		}else {
			String fileSizeGB = convertSize(unCompressedFileSize);
			String maxMemoryGB = convertSize(maxMemory);
			s_logger.info("File size: " + fileSizeGB + " is with in -Xmx " + maxMemoryGB + " limit");
		}
		return unCompressedFileSize;
	}

	/**
	 * Never returns normally, because every path ends in the throw, so the String return type
	 * carries no value.
	 */
	public static String throwMaxLimitError(long unCompressedFileSize, long maxMemory, double xmxThreshold, boolean isCompressedFile) {
		String fileSizeGB = convertSize(unCompressedFileSize);
		String maxMemoryGB = convertSize(maxMemory);
		String xmxThresholdStr = removeDecimal(xmxThreshold);
		String expectedXmx = getExpectedXmx(unCompressedFileSize, xmxThreshold);
		String errMsg = null;
		Map<String, String> placeHolders = new HashMap<>();
		placeHolders.put("@size@", fileSizeGB);

		// The free offering reports only the size. Other offerings also get the current heap, the
		// threshold, the -Xmx value to set and the script extension.
		if(AppOfferingEnum.isFree()) {
			errMsg = isCompressedFile 
					? PE_MAX_FILE_LIMIT_COMPRESSED_MSG
							: PE_MAX_FILE_LIMIT_UNCOMPRESSED_MSG;
							errMsg = MemorySizeValidator.appendValue(errMsg, placeHolders);
		}else {
			errMsg = isCompressedFile 
					? EE_MAX_LIMIT_COMPRESSED_MSG
							: EE_MAX_LIMIT_UNCOMPRESSED_MSG;
							String launchFileExtension = findLaunchScriptExtensionByOS();
							placeHolders.put("@xmx_size@", removeDecimal(maxMemoryGB));
							placeHolders.put("@xmx_threshold@", removeDecimal(xmxThresholdStr));
							placeHolders.put("@expected_xmx@", removeDecimal(expectedXmx));
							placeHolders.put("@launch_extenstion@", launchFileExtension);
							errMsg = MemorySizeValidator.appendValue(errMsg, placeHolders);
		}
		s_logger.error(errMsg);
		// The nested cause carries ERROR_INEFFICIENT_MEMORY, which sets this failure apart from
		// throwRuntimeLimitError, whose exception has no cause.
		throw new IllegalStateException(errMsg, new IllegalStateException(ERROR_INEFFICIENT_MEMORY));
	}

	/**
	 * Like throwMaxLimitError, this always throws; only the wording differs by offering.
	 */
	public static String throwRuntimeLimitError() {
		String errMsg = AppOfferingEnum.isFree() 
				? PE_RUNTIME_LIMIT_MSG
						: EE_RUNTIME_LIMIT_MSG;
						s_logger.error(errMsg);
						throw new IllegalStateException(errMsg);
	}

	// Overrides the JVM max memory (e.g. in unit tests) when not -1
	private static long s_uniTestMaxMemory = -1;

	/**
	 * Since -1 is the sentinel for no override, passing -1 behaves like resetMemorySize.
	 */
	public static void initMemorySize(long memorySize) {
		s_uniTestMaxMemory = memorySize;
	}

	public static void resetMemorySize() {
		s_uniTestMaxMemory = -1;
	}

	public static long getMemorySize() {
		if(s_uniTestMaxMemory != -1) {
			return s_uniTestMaxMemory;
		}
		return Runtime.getRuntime().maxMemory();
	}

	/**
	 * freeMemory counts only unused space in the heap already allocated, not the headroom up to
	 * maxMemory.
	 */
	protected static long getCurrentAvailableMemorySize() {
		return Runtime.getRuntime().freeMemory();
	}

	public static final String ONLY_TROUBLESHOOTING_REPORT = "onlyTroubleshootingReport";
	private static boolean isOnlyTroubleshootingReport() {
		String troubleshootingReport = System.getProperty(ONLY_TROUBLESHOOTING_REPORT);
		if(StringUtil.isValid(troubleshootingReport) && "true".equalsIgnoreCase(troubleshootingReport))return Boolean.TRUE;
		return Boolean.FALSE;
	}

	/**
	 * Returns 1.25 when the onlyTroubleshootingReport system property equals true, ignoring case,
	 * and 2.00 otherwise; the property is read on every call.
	 */
	public static double getXmxThreshold() {
		if(isOnlyTroubleshootingReport()) {
			return 1.25;
		}
		return 2.00;
	}

	/**
	 * Keeps the first token of a size such as "3.00 GB" and always appends g, so the number is
	 * read as gigabytes. "3.10 GB" with threshold 2.0 gives 6.2, which is rounded up to -Xmx7g.
	 */
	public static String getExpectedXmx(String fileSize, double xmxThreshold) {
		String[] splittedValue = fileSize.split(" ");
		if(splittedValue.length>1) {
			fileSize = splittedValue[0];
		}
		double size = Double.valueOf(fileSize);
		int expectedXmxSize = (int) Math.ceil(size * xmxThreshold);
		return "-Xmx" + expectedXmxSize + "g";
	}

	/**
	 * Scales the byte count, formats it with getXmxBySize and rounds the number up. 3 GiB times
	 * 2.0 formats as "6.00 g" and gives -Xmx6g, while 2.5 GiB times 1.25 formats as "3.13 g" and
	 * gives -Xmx4g.
	 */
	public static String getExpectedXmx(long fileSize, double xmxThreshold) {
		long roundSize = (long) Math.ceil(fileSize * xmxThreshold);
		String xmx = MemorySizeValidator.getXmxBySize(roundSize);
		String[] splittedValue = xmx.split(" ");
		int expectedXmx = (int) Math.ceil(Double.valueOf(splittedValue[0]));
		return "-Xmx" + expectedXmx + splittedValue[1];
	}

	//Removing Ex: 9.0 -> 9
	public static String removeDecimal(double value) {
		// TextUtil decides whether the fraction is zero; if it is, the trailing .0 is cut, so 2.0
		// becomes 2, while 1.25 is returned as is.
		if (TextUtil.hasZeroAfterDecimal(value)) {
			String deciamlValue = Double.toString(value);
			return deciamlValue.replaceAll("\\.0*$", "");
		} else {
			return String.valueOf(value);
		}
	}

	//Removing Ex: 9.0 GB -> 9 GB
	public static String removeDecimal(String value) {
		// A zero fraction is dropped only when whitespace follows it, so "4.00 GB" becomes "4 GB"
		// but "4.50 GB" and "-Xmx6g" stay unchanged.
		return value.replaceAll("\\.0+\\s", " ");
	}

	public static String findLaunchScriptExtensionByOS() {
		String os = System.getProperty("os.name");
		// The returned suffix fills the @launch_extenstion@ placeholder.
		if(os.startsWith("Windows")) {
			return EXT_BAT;
		}
		return EXT_SH;
	}

	private static final String EXT_BAT = "bat";
	private static final String EXT_SH = "sh";

	public static String convertSize(long bytes) {
		// Values up to 1024 stay in bytes. Above that, the unit index is the base-1024 logarithm
		// rounded down, so 3221225472 bytes gives index 3 and "3.00 GB".
		if (bytes <= 1024) return bytes + " B";
		long kilo = 1024L;
		String[] suffix = new String[] {"B","KB","MB","GB","TB", "PB", "EB", "ZB", "YB"};
		int i = (int) Math.floor(Math.log(bytes) / Math.log(kilo));
		return String.format("%.2f %s", bytes / Math.pow(kilo, i), suffix[i]);
	}

	public static String getXmxBySize(long bytes) {
		// Unlike convertSize, this uses the lowercase suffixes that -Xmx accepts.
		if (bytes <= 1024) return bytes + " B";
		long kilo = 1024L;
		String[] suffix = new String[] {"b","k","m","g"};
		// past gigabytes the size stays in g, the largest unit -Xmx takes
		int i = Math.min((int) Math.floor(Math.log(bytes) / Math.log(kilo)), suffix.length - 1);
		// the root locale keeps the '.' that getExpectedXmx parses
		return String.format(Locale.ROOT, "%.2f %s", bytes / Math.pow(kilo, i), suffix[i]);
	}

	/**
	 * 
	 * @param message - "Hello @name@, Welcome to @my world@"
	 * @param values - Map(key=@name@, value=World)
	 * @return "Hello World, Welcome to @my world@"
	 */
	public static String appendValue(String message, Map<String, String> values) {
		// A null map, or a message StringUtil rejects, is returned untouched; otherwise each key's
		// occurrences are replaced literally, not as a regex.
		if(values != null && StringUtil.isValid(message)) {
			String msg = message;
			Iterator<String> keyIterator = values.keySet().iterator();
			while(keyIterator.hasNext()) {
				String key = keyIterator.next();
				String value = values.get(key);
				msg = msg.replace(key, value);
			}
			return msg;
		}
		return message;
	}
}
