/*
 * Sends HTTP requests through HttpURLConnection and returns the response as text, as the open
 * connection, as an input stream or as a bare status code. Each method opens its own connection
 * from a URL string, sets the method, the content type and any extra headers from a map, and
 * writes a body when it has one; reading the status code is what sends the request and waits for
 * the reply. Most of the methods that return text accept only 200 and 202, or those plus 201, and
 * throw IllegalStateException for any other status. putRequest builds on httpRequest, which hands
 * back the connection before any response is read. Calls share nothing but the static logger and
 * constants, and main posts a text file's contents to an endpoint named by system properties.
 */
package com.renvalor.framework.connector;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HTTPConnector {

  protected static final Logger s_logger = LogManager.getLogger(HTTPConnector.class);

  public static final String POST_METHOD = "POST";
  public static final String PUT_METHOD = "PUT";
  public static final String GET_METHOD = "GET";
  public static final String DELETE_METHOD = "DELETE";

  public static final String CONTENT_TYPE = "Content-Type";
  public static final String CONTENT_ENCODING = "Content-Encoding";
  /**
   * Multipart framing needs CRLF line endings, whatever the platform's line separator is.
   */
  private final static String LINE_FEED = "\r\n";
  /**
   * Streams a file's bytes unchanged as the POST body and returns the reply as text when the
   * status is 200 or 202; a 201 counts as a failure here. The headers announce text with zip
   * encoding, but nothing in this method compresses the bytes.
   */
  public static String postBinRequest(String endPoint, String filePath) throws Exception {

    long startTime = System.currentTimeMillis();

    try {

      System.out.println("End Point: " + endPoint);
      // Create connection
      URL url = new URL(endPoint);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod(POST_METHOD);
      // setDoOutput(true) has to come before getOutputStream, which otherwise throws a
      // ProtocolException.
      connection.setDoOutput(true);

      connection.setRequestProperty(CONTENT_TYPE, "text");
      connection.setRequestProperty(CONTENT_ENCODING, "zip");
      // write bytes
      try (InputStream fin = new FileInputStream(filePath);
           OutputStream out = connection.getOutputStream()) {
        int ch;
        // read() returns one byte as 0 to 255 per call and -1 at end of file, so the whole file is
        // copied one byte at a time.
        while ( (ch = fin.read()) != -1 ) {
          out.write(ch);
        }
      }

      s_logger.info("Sending request to " + endPoint);
      // The try-with-resources above has already closed the output stream, which finishes the
      // body. getResponseCode then sends the request if needed and blocks until the status line
      // arrives.
      int respCode = connection.getResponseCode();
      // Check response code:
      if (respCode == HttpURLConnection.HTTP_OK ||
          respCode == HttpURLConnection.HTTP_ACCEPTED) {
        StringBuilder sb = new StringBuilder();
        byte[] buff = new byte[4096];
        int n = 0;
        try (InputStream in = connection.getInputStream()) {
          while ((n = in.read(buff)) != -1) {
            // Only the first n bytes of the buffer hold new data. A 5000-byte reply might, for
            // example, arrive as reads of 4096 and then 904 bytes, and each chunk is decoded with
            // the platform default charset.
            sb.append(new String(buff, 0, n));
          }
        }

        s_logger.info("Response from " + endPoint + ", Status code - " + respCode);
        return sb.toString();
      }
      else {
        s_logger.error("Server responded with status code: " + respCode + ", message: " + connection.getResponseMessage());
        throw new IllegalStateException("Server responded with status code: " + respCode + ", message: " + connection.getResponseMessage());
      }
    } catch (Exception exception) {
      System.out.println("HTTPConnector :: postRequest() :: Failed to shoot request to " + endPoint + ", contents: " + filePath + ", because of: " + exception);
      exception.printStackTrace();
      // The same exception is rethrown, so callers see its original type. The
      // IllegalStateException for a bad status also passes through this catch and gets printed.
      throw exception;
    } finally {
      // Runs on both success and failure, printing the milliseconds spent since entry.
      System.out.println(endPoint + " Elapsed Time: " + (System.currentTimeMillis() - startTime));
    }
  }

  public static String postRequest(String endPoint, String request, String contentType) throws Exception {
        // Same as the four-argument form with no extra headers.
        return postRequest(endPoint, request, contentType, null);
  }

  /**
   * Returns the reply as text for status 200, 201 or 202, and throws IllegalStateException for any
   * other status.
   */
  public static String postRequest(String endPoint, String request, String contentType, Map<String, String> httpHeaders) throws Exception {

    long startTime = System.currentTimeMillis();

    try {

      // Create connection
      URL url = new URL(endPoint);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod(POST_METHOD);
      connection.setDoOutput(true);
      connection.setDoInput(true);

      if (contentType != null) {
        connection.setRequestProperty(CONTENT_TYPE, contentType);
      }


      // The map is applied after the content type, and setRequestProperty replaces any earlier
      // value, so a Content-Type entry in the map wins over the contentType argument.
      if (httpHeaders != null) {
        for (String headerName : httpHeaders.keySet()) {
          connection.setRequestProperty(headerName, httpHeaders.get(headerName));
        }
      }
      // write bytes
      if ( request != null ) {

        try (OutputStream out = connection.getOutputStream()) {
          // getBytes() with no argument encodes the text in the platform default charset.
          byte [] lBytes = request.getBytes ();
          out.write ( lBytes );
        }
      }

      s_logger.info("Sending request to " + endPoint);
      int respCode = connection.getResponseCode();
      // Check response code:
      if (respCode == HttpURLConnection.HTTP_OK ||
          respCode == HttpURLConnection.HTTP_ACCEPTED ||
          respCode == HttpURLConnection.HTTP_CREATED) {
        StringBuilder sb = new StringBuilder();
        byte[] buff = new byte[4096];
        int n = 0;
        try (InputStream in = connection.getInputStream()) {
          while ((n = in.read(buff)) != -1) {
            sb.append(new String(buff, 0, n));
          }
        }

        s_logger.info("Response from " + endPoint + ", Status code - " + respCode);
        return sb.toString();
      }
      else {
        s_logger.error("Server responded with status code: " + respCode + ", message: " + connection.getResponseMessage());
        throw new IllegalStateException("Server responded with status code: " + respCode + ", message: " + connection.getResponseMessage());
      }
    } catch (Exception exception) {
      exception.printStackTrace();
      throw exception;
    }
  }

  /**
   * This method uploads file to the target system via HTTP
   *
   * @param url target end point
   * @param boundary file boundary
   * @param fileName file name
   * @param inputStream data
   * @param httpHeaders HTTP headers
   * @param contentType content type
   * @throws Exception if some failure occurs
   * @return HTTP status code
   */
  public static int uploadMultipartRequest(String url, String boundary, String fileName, InputStream inputStream, Map<String, String> httpHeaders, String contentType)
      throws Exception {

    // Sends one file part, named "file", and returns the status code without reading the response
    // body, so a non-2xx status comes back as a plain number rather than an exception.
    try {
      URL u = new URL(url);
      HttpURLConnection httpConn = (HttpURLConnection) u.openConnection();
      httpConn.setUseCaches(false);
      // No method is set. HttpURLConnection sends a request left at GET as a POST once its output
      // stream is requested.
      httpConn.setDoOutput(true);
      httpConn.setDoInput(true);
      // The body below is framed with the given boundary, so for the server to split the parts
      // this content type has to name that same boundary.
      httpConn.setRequestProperty(CONTENT_TYPE, contentType);

      httpConn.setRequestProperty("User-Agent", "CodeJava Agent");
      if (httpHeaders != null) {
        for (String headerName : httpHeaders.keySet()) {
          httpConn.setRequestProperty(headerName, httpHeaders.get(headerName));
        }
      }
      OutputStream outputStream = httpConn.getOutputStream();
      // Auto-flush fires only on println, printf and format, not on append, so the flushes below
      // are still needed.
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream), true);

      // the file's part: its boundary and headers, then its bytes
      writer.append("--").append(boundary).append(LINE_FEED);
      // A fileName of gc.log, for example, yields filename="gc.log". The name is inserted as
      // given, with no escaping of quotes.
      writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
      writer.append("Content-Type: application/octet-stream").append(LINE_FEED);
      // The empty line ends the part headers; raw file bytes follow straight after it.
      writer.append(LINE_FEED);
      // The header text sits in the writer's buffer and must reach outputStream before the file
      // bytes are written directly to that stream, or it would land after them.
      writer.flush();

      byte[] buffer = new byte[4096];
      int bytesRead = -1;
      while ((bytesRead = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, bytesRead);
      }

      outputStream.flush();
      // The caller's stream is closed here, so callers must not reuse it after this call.
      inputStream.close();

      // Closing delimiter: with boundary abc this writes CRLF, then --abc--, then CRLF.
      writer.append(LINE_FEED).append("--").append(boundary).append("--").append(LINE_FEED);
      writer.flush();
      // Closing the writer also closes outputStream, which completes the body before
      // getResponseCode sends the request.
      writer.close();

      int statusCode = httpConn.getResponseCode();

      return statusCode;
    } catch (Exception exception) {
      System.out.println("Failed to upload multipart file - " + fileName + ", due to - " + exception.getMessage());
      exception.printStackTrace();
      throw exception;
    }
  }

  /**
   * Writes the request but reads nothing back; the caller gets the connection and must call
   * getResponseCode or getInputStream to get the reply. methodType goes straight to
   * setRequestMethod, which throws ProtocolException for names it does not know.
   */
  public static HttpURLConnection httpRequest(String endPoint, String request, String contentType, Map<String, String> httpHeaders, String methodType) throws Exception {

    long startTime = System.currentTimeMillis();

    try {
      // Create connection
      URL url = new URL(endPoint);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod(methodType);
      connection.setDoOutput(true);
      connection.setDoInput(true);

      if ( contentType != null ) {
        connection.setRequestProperty(CONTENT_TYPE, contentType);
      }


      if ( httpHeaders != null ) {
        for ( String headerName : httpHeaders.keySet () ) {
          connection.setRequestProperty ( headerName, httpHeaders.get ( headerName ) );
        }
      }

      // write bytes
      if ( request != null ) {
        try (OutputStream out = connection.getOutputStream()) {
          byte [] lBytes = request.getBytes ();
          out.write ( lBytes );
        }
      }

      s_logger.info("Sending request to " + endPoint);

      // The elapsed time printed in finally covers only connection setup and the body write, not
      // the server's reply.
      return connection;
    } catch (Exception exception) {
      System.out.println("HTTPConnector :: postMultipartRequest() :: Failed to shoot request to " + endPoint + ", contents: " + request + ", because of: " + exception);
      exception.printStackTrace();
      throw exception;
    } finally {
      System.out.println(endPoint + " Elapsed Time: " + (System.currentTimeMillis() - startTime));
    }
  }

  /**
   * Sends the body with no content type or extra headers, and returns the reply for status 200,
   * 201 or 202. Every failure comes out as an unchecked IllegalStateException, so callers need no
   * throws clause.
   */
  public static String putRequest(String endPoint, String request) {

    try {
      HttpURLConnection connection = httpRequest(endPoint, request, null, null, PUT_METHOD);
      int respCode = connection.getResponseCode();
      // Check response code:
      if (respCode != HttpURLConnection.HTTP_OK &&
          respCode != HttpURLConnection.HTTP_ACCEPTED &&
          respCode != HttpURLConnection.HTTP_CREATED) {
        s_logger.error("Server responded with status code: " + respCode + ", message: " + connection.getResponseMessage());
        throw new IllegalStateException("Server responded with status code: " + respCode + ", message: " + connection.getResponseMessage());
      }
      try (InputStream in = connection.getInputStream()) {
        s_logger.info("Response from " + endPoint + ", Status code - " + respCode);
        // readAllBytes loads the whole reply into memory, then decodes it with the platform
        // default charset.
        return new String(in.readAllBytes());
      }
    } catch (IllegalStateException exception) {
      // Rethrown as is, so a bad-status error is not wrapped a second time by the catch below.
      throw exception;
    } catch (Exception exception) {
      s_logger.error("Failed to send PUT request to " + endPoint + ", because of: " + exception);
      // Other failures, such as a malformed URL or an IOException, are wrapped, with the original
      // kept as the cause.
      throw new IllegalStateException("Failed to send PUT request to " + endPoint + ", because of: " + exception.getMessage(), exception);
    }
  }

  /**
   * Returns the reply as text for status 200, 201 or 202. request must be null; any other value is
   * rejected before anything is sent.
   */
  public static String getRequest(String endPoint, String request, String contentType, Map<String, String> httpHeaders) throws Exception {

    long startTime = System.currentTimeMillis();

    try {
      // Create connection
      URL url = new URL(endPoint);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod(GET_METHOD);
      connection.setDoOutput(true);

      if ( contentType != null ) {
        connection.setRequestProperty(CONTENT_TYPE, contentType);
      }


      if ( httpHeaders != null ) {
        for ( String headerName : httpHeaders.keySet () ) {
          connection.setRequestProperty ( headerName, httpHeaders.get ( headerName ) );
        }
      }

      // a body can't go with a GET: HttpURLConnection would send the request as a POST
      if ( request != null ) {
        // This exception is caught by the catch below, printed, and rethrown unchanged.
        throw new IllegalArgumentException("Sorry, a GET request can't carry a body: " + endPoint);
      }

      s_logger.info("Sending request to " + endPoint);
      int respCode = connection.getResponseCode();
      // Check response code:
      if (respCode == HttpURLConnection.HTTP_OK ||
          respCode == HttpURLConnection.HTTP_ACCEPTED ||
          respCode == HttpURLConnection.HTTP_CREATED) {
        StringBuilder sb = new StringBuilder();
        byte[] buff = new byte[4096];
        int n = 0;
        try (InputStream in = connection.getInputStream()) {
          while ((n = in.read(buff)) != -1) {
            sb.append(new String(buff, 0, n));
          }
        }

        s_logger.info("Response from " + endPoint + ", Status code - " + respCode);
        return sb.toString();
      }
      else {
        s_logger.error("Server responded with status code: " + respCode + ", message: " + connection.getResponseMessage());
        throw new IllegalStateException("Server responded with status code: " + respCode + ", message: " + connection.getResponseMessage());
      }
    } catch (Exception exception) {
      System.out.println("HTTPConnector :: getRequest() :: Failed to shoot request to " + endPoint + ", contents: " + request + ", because of: " + exception);
      exception.printStackTrace();
      throw exception;
    } finally {
      System.out.println(endPoint + " Elapsed Time: " + (System.currentTimeMillis() - startTime));
    }
  }

  /**
   * Returns the response stream unread, and the caller owns it and must close it. The status is
   * printed but not checked; for a status of 400 or above getInputStream throws an IOException
   * instead of returning.
   */
  public static InputStream getRequest(String endPoint, String contentType, Map<String, String> httpHeaders) throws Exception {

    long startTime = System.currentTimeMillis();

    try {

      System.out.println("End Point: " + endPoint + ", Content Type:" + contentType);
      // Create connection
      URL url = new URL(endPoint);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod(GET_METHOD);
      connection.setDoOutput(true);

      if ( contentType != null ) {
        connection.setRequestProperty(CONTENT_TYPE, contentType);
      }


      if ( httpHeaders != null ) {
        for ( String headerName : httpHeaders.keySet () ) {
          connection.setRequestProperty ( headerName, httpHeaders.get ( headerName ) );
        }
      }

      // getResponseCode is the call that actually sends the request, so the status and message can
      // be printed before the stream is fetched.
      System.out.println("Response Code: " + connection.getResponseCode());
      System.out.println("Response Message: " + connection.getResponseMessage());

      return connection.getInputStream();

    } catch (Exception exception) {
      System.out.println("HTTPConnector :: getRequest() :: Failed to shoot request to " + endPoint + ", because of: " + exception);
      exception.printStackTrace();
      throw exception;
    } finally {
      System.out.println(endPoint + " Elapsed Time: " + (System.currentTimeMillis() - startTime));
    }
  }

  /**
   * Sends a DELETE with no body; request shows up only in the failure message. The reply is
   * returned as text.
   */
  public static String deleteRequest(String endPoint, String request, String contentType, Map<String, String> httpHeaders) throws Exception {

    long startTime = System.currentTimeMillis();

    try {

      System.out.println("End Point: " + endPoint + ", Content Type:" + contentType);
      // Create connection
      URL url = new URL(endPoint);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod(DELETE_METHOD);
      connection.setDoOutput(true);

      if ( contentType != null ) {
        connection.setRequestProperty(CONTENT_TYPE, contentType);
      }


      if ( httpHeaders != null ) {
        for ( String headerName : httpHeaders.keySet () ) {
          connection.setRequestProperty ( headerName, httpHeaders.get ( headerName ) );
        }
      }


      StringBuilder sb = new StringBuilder();
      byte[] buff = new byte[4096];
      int n = 0;
      // There is no status check here: getInputStream sends the request and throws an IOException
      // for error statuses, which the catch below rethrows.
      try (InputStream in = connection.getInputStream()) {
        while ((n = in.read(buff)) != -1) {
          sb.append(new String(buff, 0, n));
        }
      }

      return sb.toString();

    } catch (Exception exception) {
      System.out.println("HTTPConnector :: getRequest() :: Failed to shoot request to " + endPoint + ", contents: " + request + ", because of: " + exception);
      exception.printStackTrace();
      throw exception;
    } finally {
      System.out.println(endPoint + " Elapsed Time: " + (System.currentTimeMillis() - startTime));
    }
  }


  /**
   * Reads the file as UTF-8 and joins its lines with "\n", adding a newline after the last line as
   * well. For example, "a\r\nb" becomes "a\nb\n", and an empty file gives "".
   */
  public static String readFileContents(String filePath) throws Exception {
    StringBuilder content = new StringBuilder();

    List<String> lines = Files.readAllLines(Paths.get( filePath ), StandardCharsets.UTF_8);
    for (String line : lines) {
      content.append(line).append("\n");
    }
    return content.toString();
  }
  /**
   * Posts a file's text as content type text and discards the reply. Set the system properties
   * endPoint and filePath, for example with -D options, to override the defaults.
   */
  public static void main (String[] args) throws Exception {

    String endPoint = System.getProperty("endPoint", "http://api.gceasy.io/analyzeGC?apiKey=YOUR_API_KEY");

    String GCContent = readFileContents(System.getProperty("filePath", "C:\\workspace\\tier1app-svn\\trunk\\tier1app\\test\\data\\g1\\g1-comma.txt"));
    String contentType = "text";

    postRequest(endPoint, GCContent, contentType);

  }
}
