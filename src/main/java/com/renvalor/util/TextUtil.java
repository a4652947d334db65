package com.renvalor.util;

import static java.lang.Boolean.FALSE;

import java.net.InetAddress;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;

public class TextUtil {

    public static final Logger s_logger = LogManager.getLogger(TextUtil.class);

    public static final String URL_SEP = "/";

    public static final String URL_PATH_PREFIX = "../";

    public static final String MASK_DATA = "maskData";

    public static final String PASSWORD = "password";

    // Request parameter that flags a question detail page
    public static final String ISQUESTIONDETAILPAGE = "isQuestionDetailPage";

    // Value that being sent along with the parameter ISQUESTIONDETAILPAGE
    public static final String QUESTION_DETAILPAGE_TRUE = "t";

    public static final double MASK_100 = 100;

    public static final String NOT_REPORTED = "Not Report in the Heap dump.";


    /**
     * Backslashes are doubled first so that the backslashes added for quotes are not doubled
     * again. Null input throws.
     */
    public static String escapeJSON(String json) {
        return json.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Compares by position only and stops at the end of the shorter string, e.g. "abc" and "abd"
     * give 2.
     */
    public static int findMatchingCharCount(String text1, String text2) {
        // return 0 if text1 or text2 is null
        if (text1 == null || text2 == null) {
            return 0;
        }

        int matchCount = 0;
        for (int i = 0, max = text1.length(); i < max; i++) {
            Character character = text1.charAt(i);
            if (i >= text2.length()) {
                break;
            }

            if (character.equals(text2.charAt(i))) {
                matchCount++;
            }
        }
        return matchCount;
    }

    /**
     * Will return URL prefix String built from the servlet path of the request
     *
     * @param httpRequest
     * @return
     */
    public static String getUrlPrefix(HttpServletRequest httpRequest) {
        String requestServletPath = httpRequest.getServletPath().toString();
        return buildPrefix(requestServletPath);
    }

    public static String getUrlPrefixByForwardRequestURI(HttpServletRequest request) {
        String requestURLPath = request.getRequestURI().toString();
        String serverHostName = request.getServerName();

        boolean isLocalHost = URLBuilder.isLocalHost(serverHostName);

        // if the server hostname is the ip address of this instance and the request path
        // contains ycrashanswers, then it is treated like localhost as well.
        boolean isLocalIp = isLocalIp(requestURLPath, serverHostName);

        // Each slash is one path level, and one "../" is emitted per level beyond the first. For
        // example, "/app/q/x" has 3 slashes and gives "../../". A local host or local IP drops one
        // level, and the question detail flag adds one.
        int nestingCount = StringUtils.countMatches(requestURLPath, "/");
        nestingCount = (isLocalHost || isLocalIp) ? --nestingCount : nestingCount;

        boolean isquestionDetailFlag = isQuestionDetailPageFlagPassed(request);
        if (isquestionDetailFlag) {
            nestingCount = (isquestionDetailFlag) ? ++nestingCount : nestingCount;
        }

        if (nestingCount <= 1) {
            return StringUtils.EMPTY;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < nestingCount - 1; i++) {
            builder.append(URL_PATH_PREFIX);
        }
        return builder.toString();
    }

    /**
     * This method returns true only when the parameter "isQuestionDetailPage" is
     * passed with the value as "t"
     */
    public static boolean isQuestionDetailPageFlagPassed(HttpServletRequest request) {
        try {
            String questionDetailPageString = request.getParameter(ISQUESTIONDETAILPAGE);
            if (!StringUtil.isValid(questionDetailPageString)) {
                return Boolean.FALSE;
            }

            if (questionDetailPageString.equals(QUESTION_DETAILPAGE_TRUE)) {
                return true;
            }
        } catch (Exception e) {
            s_logger.error("Failed to retrieve isQuestionDetailPageFlagPassed: " + ExceptionUtil.getDetails(e));
        }

        return Boolean.FALSE;
    }

    /**
     * Returns true when the request path contains ycrashanswers and the server
     * hostname is the ip address of this host.
     *
     * @param requestServletPath
     * @param serverHostName
     * @return
     */
    private static boolean isLocalIp(String requestServletPath, String serverHostName) {
        try {
            InetAddress ipAddr = InetAddress.getLocalHost();
            String localHostIP = ipAddr.getHostAddress();

            if (requestServletPath.contains("ycrashanswers") && serverHostName.equals(localHostIP)) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to detect isLocalIp - " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Concatenates the URL prefix built from the servlet path of the request
     * to the url string provided
     *
     * @param httpRequest
     * @param url
     * @return
     */
    public static String getURLWithPrefix(HttpServletRequest httpRequest, String url) {
        StringBuilder builder = new StringBuilder();
        builder.append(getUrlPrefix(httpRequest)).append(url);
        return builder.toString();
    }

    public static String getURLWithPrefixYCAnswers(HttpServletRequest httpRequest, String url) {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append(getUrlPrefixByForwardRequestURI(httpRequest)).append(url);
            return builder.toString();
        } catch (Exception e){
            s_logger.error("Failed to build URL prefix - " + ExceptionUtil.getDetails(e));
        }

        return url;
    }

    /**
     * Builds the URL prefix based on the ServletPath of the HttpServletRequest
     *
     * @param requestServletPath
     * @return
     */
    public static String buildPrefix(String requestServletPath) {
        try {
            // countMatches gives 0 for null, so a null path yields an empty prefix. "/a/b" has 2
            // slashes and gives "../", while "/a" gives "".
            int nestingCount = StringUtils.countMatches(requestServletPath, URL_SEP);
            if (nestingCount <= 1) {
                return StringUtils.EMPTY;
            } else {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < nestingCount - 1; i++) {
                    builder.append(URL_PATH_PREFIX);
                }

                return builder.toString();
            }
        } catch (Exception exception) {
            s_logger.error("Error while building url prefix: " + exception.getMessage());
        }

        return StringUtils.EMPTY;

    }

    public static String createMaskData(double longMaskPre, String propVal) {
        int len = propVal.length();
        // Masks from the start, rounding up. Length 10 at 25 percent masks ceil(2.5) = 3
        // characters, giving "***" followed by the last 7. A percentage above 100 runs past the
        // end and setCharAt throws.
        int charactersToMask = (int) Math.ceil((len * longMaskPre) / MASK_100);
        StringBuilder maskedString = new StringBuilder(propVal);
        for (int i = 0; i < charactersToMask; i++) {
            maskedString.setCharAt(i, '*');
        }
        return maskedString.toString();
    }

    /**
     * Any key containing "password" in any case is fully masked, whatever the percentage. A null
     * key or value, or a percentage above 100, ends in the catch and returns NOT_REPORTED instead
     * of the value.
     */
    public static String getMaskData(String propKey, String propVal, HttpServletRequest request, Double maskPercentage) {
        try {
            // hide password with 100%
            if (propKey.toLowerCase().contains(PASSWORD)) {
                return createMaskData(MASK_100, propVal);

            } else {
                if (maskPercentage == null) {
                    return propVal;
                } else {
                    return createMaskData(maskPercentage, propVal);
                }
            }
        } catch (Exception ex) {
            s_logger.error("Failed to compute buildSystemProperties(): " + ExceptionUtil.getDetails(ex));
        }
        return NOT_REPORTED;
    }

    /**
     * Returns true if the input is an unsigned or plus-signed decimal number,
     * e.g. 3.3.0 is not a number.
     *
     * @param input
     * @return
     */
    public static boolean isNumeric(String input) {
        // Accepts "+.5" and "42". Rejects "5.", "-1" and the empty string, since at least one
        // digit must follow the optional dot.
        return input != null && input.matches("[+]?\\d*\\.?\\d+");
    }

    /**
     * This method is used to replace the last occurrence of a string
     * in the given text with a new string we want.
     *
     * @param text        Text should have the string we need to search.
     * @param toReplace   String we need to serach in the text.
     * @param replacement New string for the replacement in the text.
     * @return
     */
    public static final String replaceLastStringOccurance(String text, String toReplace, String replacement) {
        try {
            // Example: replacing "." with "-" in "a.b.c" gives "a.b-c".
            int start = text.lastIndexOf(toReplace);
            if (start == -1) {
                return text;
            }

            StringBuilder builder = new StringBuilder();
            builder.append(text.substring(0, start)).append(replacement).append(text.substring(start + toReplace.length()));
            return builder.toString();
        } catch (Exception e) {
            s_logger.info("Failed to replace last string occurance: " + text + ", " + toReplace + ", " + replacement + ", " + ExceptionUtil.getDetails(e));
        }

        // Return the text in case failed to replace the string in the text.
        return text;
    }

    /**
     * This method is used to trim the given string to
     * specified length.
     *
     * @param text     String we need to trim to the specified length.
     * @param length   String is trimmed this length.
     * @param readMore It will append the read more string
     *
     * @return String trimmed to the specified length.
     */
    public static String trimStr(String text, int length, boolean readMore) {
        try {
            if (!readMore) {
                // Keeps length - 3 characters plus "...", so the result is exactly length long.
                // The readMore form keeps length - 13 characters before the span. A length below 3
                // (or 13) makes substring throw, and the text comes back unchanged.
                return (text.length() > length) ? text.substring(0, Math.min(text.length(), length - 3)) + "..." : text;
            }

            return (text.length() > length) ? text.substring(0, Math.min(text.length(), length - 13)) + " <span class=\"green\">read more...</span>" : text;
        } catch (Exception e) {
            s_logger.error("Failed to trim the string - " + text + ", with length - " + length);
        }

        // In case of failure, return the string as it is.
        return text;
    }

    public static String removeHTML(String html) {

        if (!StringUtil.isValid(html)) {
            return html;
        }

        try {
            return Jsoup.parse(html).text();
        } catch (Exception e) {
            s_logger.error("Failed to remove HTML: " + html + ", " + ExceptionUtil.getBriefDetails(e));
        }

        return html;
    }

    public static String removeNonAlphanumeric(String str) {

        if (!StringUtil.isValid(str)) {
            return str;
        }

        // The hyphen after the 0-9 range is literal, so hyphens, dots and spaces are kept.
        return str.replaceAll("[^a-zA-Z0-9-\\. ]", "");
    }

    public static String removeNonAlphanumericTight(String str) {

        if (!StringUtil.isValid(str)) {
            return str;
        }

        return str.replaceAll("[^a-zA-Z0-9-]", "");
    }

    public static String getNameFromEmail(String email) {
        try {
            if (StringUtil.isValid(email)) {
                // Without "@", indexOf is -1 and substring throws, so the caught path returns "".
                return email.substring(0, email.indexOf("@"));
            }
        } catch (Exception e) {
            s_logger.error("Exception while getting name from email " + ExceptionUtil.getDetails(e));
        }

        return "";
    }

    public static String makeSingleLine(List<String> payload, boolean isRemoveEscape) {

        StringBuilder sb = new StringBuilder();
        try {

            // A null list throws here and is caught, giving "".
            for (String str : payload) {
                sb.append(str);
            }

        } catch (Exception exception) {
            s_logger.error("Failed to build JSON in single line - " + ExceptionUtil.getDetails(exception));
        }

        // Removes every backslash, not only those that form escape sequences.
        return (isRemoveEscape) ? sb.toString().replaceAll("\\\\", "") : sb.toString();
    }

    public static String encodeSpecialCharacters(String rawValue) {
        try {

            if(rawValue == null){
                return "";
            }

            String[][] htmlEntityMap = {
                    {"\"", "&quot;"}, // double quote
                    {"<", "&lt;"},    // less than:
                    {">", "&gt;"}     // greater than:
            };

            for (String[] mapping : htmlEntityMap) {
                rawValue = rawValue.replace(mapping[0], mapping[1]);
            }
            return rawValue;
        } catch (Exception exception){
            s_logger.error("Failed to encode the characters - " + ExceptionUtil.getBriefDetails(exception));
        }

        return rawValue;
    }

    public static boolean hasZeroAfterDecimal(double fileThreshold) {
        if(fileThreshold == 0) return FALSE;
        // True only for nonzero whole numbers: 5.0 gives true, while 5.5 and 0 give false.
        return !(fileThreshold % 1 != 0);
    }
}
