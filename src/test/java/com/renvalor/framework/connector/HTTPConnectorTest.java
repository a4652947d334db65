/*
 * Runs HTTPConnector's request helpers against a local server started once per class. The server
 * echoes each request at /echo and answers 500 at /fail. Each echo is also saved in the shared
 * received list. Tests assert either on the returned body or on what the server received, as for
 * the multipart upload and main. The list is never cleared, so checks look for a contained entry,
 * not a count.
 */
package com.renvalor.framework.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HTTPConnectorTest {

    private static HttpServer server;
    private static String base;
    /**
     * Copy-on-write because server threads add entries while the test thread reads them.
     */
    private static final List<String> received = new CopyOnWriteArrayList<>();

    /** Answers "METHOD path header:X-Token body" at /echo, and 500 at /fail. */
    @BeforeClass
    public static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A missing X-Token header prints as "null", and an empty body leaves a trailing
            // space.
            String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " " + body;
            received.add(answer);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // PUT gets 201 and every other method 200, so putRequest must treat 201 as success.
            exchange.sendResponseHeaders("PUT".equals(exchange.getRequestMethod()) ? 201 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.createContext("/fail", exchange -> {
            // A length of -1 sends the 500 with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void requestsOfEachMethodReturnTheBody() throws Exception {
        // The query string reaches the server unchanged, and the header map's entry is sent.
        assertEquals("POST /echo?a=1 t1 payload", HTTPConnector.postRequest(base + "/echo?a=1", "payload", "text", Collections.singletonMap("X-Token", "t1")));
        assertEquals("GET /echo null ", HTTPConnector.getRequest(base + "/echo", null, "text", null));
        try {
            // A GET with a body is refused with IllegalArgumentException. The check confirms it
            // was not sent as a POST instead.
            HTTPConnector.getRequest(base + "/echo", "get body", "text", null);
            fail();
        } catch (IllegalArgumentException e) {
            assertFalse(received.contains("POST /echo null get body"));
        }
        // This overload returns the response as a stream, read here as UTF-8.
        assertEquals("GET /echo t2 ", IOUtils.toString(HTTPConnector.getRequest(base + "/echo", null, Collections.singletonMap("X-Token", "t2")), StandardCharsets.UTF_8));
        assertEquals("PUT /echo null changed", HTTPConnector.putRequest(base + "/echo", "changed"));
        assertEquals("DELETE /echo?id=3 null ", HTTPConnector.deleteRequest(base + "/echo?id=3", null, null, null));
        // httpRequest returns the connection itself, so the caller reads the status.
        assertEquals(200, HTTPConnector.httpRequest(base + "/echo", "x", "text", null, HTTPConnector.POST_METHOD).getResponseCode());

        File file = File.createTempFile("upload", ".zip");
        Files.write(file.toPath(), "zip bytes".getBytes());
        // The file's bytes are sent as the raw body.
        assertEquals("POST /echo null zip bytes", HTTPConnector.postBinRequest(base + "/echo", file.getPath()));
        assertEquals(200, HTTPConnector.uploadMultipartRequest(base + "/echo", "b0undary", "f.txt", new ByteArrayInputStream("part".getBytes()),
                Collections.singletonMap("X-Token", "t3"), "multipart/form-data; boundary=b0undary"));
        // The upload builds the body itself: boundary line, a form field named "file" with the
        // given file name, an octet-stream type, the data, then the closing boundary, each line
        // ending in CRLF.
        assertTrue(received.contains("POST /echo t3 --b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f.txt\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\npart\r\n--b0undary--\r\n"));
    }

    @Test
    public void otherStatusesRaiseTheServersAnswer() throws Exception {
        // Any failing status is raised as IllegalStateException with the code and the server's
        // reason phrase.
        String expected = "Server responded with status code: 500, message: Internal Server Error";
        try {
            HTTPConnector.postRequest(base + "/fail", "x", "text");
            fail();
        } catch (IllegalStateException e) {
            assertEquals(expected, e.getMessage());
        }
        try {
            HTTPConnector.putRequest(base + "/fail", "x");
            fail();
        } catch (IllegalStateException e) {
            assertEquals(expected, e.getMessage());
        }
        try {
            HTTPConnector.getRequest(base + "/fail", null, null, null);
            fail();
        } catch (IllegalStateException e) {
            assertEquals(expected, e.getMessage());
        }
    }

    @Test
    public void mainPostsTheFileOfTheSettingsToTheEndpointOfTheSettings() throws Exception {
        File file = File.createTempFile("gclog", ".log");
        Files.write(file.toPath(), "line 1\nline 2".getBytes());
        // main takes its endpoint and file from these system properties.
        System.setProperty("endPoint", base + "/echo?apiKey=k");
        System.setProperty("filePath", file.getPath());
        HTTPConnector.main(new String[0]);
        // The file has no final newline, yet the body ends with "\n", so main sends each line
        // followed by a newline.
        assertTrue(received.contains("POST /echo?apiKey=k null line 1\nline 2\n"));
    }
}
