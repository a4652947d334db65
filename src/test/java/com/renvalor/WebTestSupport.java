/*
 * Runs the webapp in an embedded Jetty for integration tests and offers an HTTP client plus JDBC
 * helpers. Tests build it, may add filters to context, and then call start() before url or post,
 * since the port is known only once the server is running. The JDBC statics use JDBCConnector
 * directly and need no server. Each one opens and closes its own connection.
 */
package com.renvalor;

import com.renvalor.framework.connector.JDBCConnector;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web application from src/main/webapp, as web.xml wires it, and talks to it and to MariaDB.
 */
public class WebTestSupport {

    /**
     * Port 0 lets the system pick a free port, so repeated runs don't clash.
     */
    public final Server server = new Server(0);
    public final WebAppContext context = new WebAppContext("src/main/webapp", "/");
    /**
     * One CookieManager serves all requests and keeps the session cookie, so a sign-in carries
     * over to later calls on this client.
     */
    public final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    public WebTestSupport start() throws Exception {
        // Parent-first loading makes the webapp use the classes on the test classpath, the same
        // ones the tests load.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        return this;
    }

    public String url(String path) {
        // Reads the bound port of the first connector, so call it only after start().
        return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
    }

    public HttpResponse<String> post(String path, String contentType, byte[] body, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url(path))).POST(HttpRequest.BodyPublishers.ofByteArray(body));
        builder.header("Content-Type", contentType);
        // Extra headers come as name, value pairs, and none are added when the array is empty.
        if (headers.length > 0) {
            builder.headers(headers);
        }
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> postForm(String path, String form) throws Exception {
        return post(path, "application/x-www-form-urlencoded", form.getBytes());
    }

    public static int update(String sql, Object... values) throws Exception {
        try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement ps = cxn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // Returns the first generated key, or 0 when the statement made none, as with a
                // DELETE.
                return keys.next() ? keys.getInt(1) : 0;
            }
        }
    }

    /** The first column of the first row, null where there is no row. */
    public static Object query(String sql, Object... values) throws Exception {
        try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement ps = cxn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    public static long count(String table, String column, Object value) throws Exception {
        // Table and column are pasted into the SQL text, and only the value is bound. COUNT(*)
        // always yields one row, so the cast always sees a Number.
        return ((Number) query("SELECT COUNT(*) FROM " + table + " WHERE " + column + " = ?", value)).longValue();
    }

    /** Inserts a user and returns its id, after removing any earlier user of that email. */
    public static int insertUser(String email, String password, boolean verified) throws Exception {
        // Removing the earlier row lets a test rerun with the same email. The new row is PREMIUM
        // with the name Test.
        update("DELETE FROM user WHERE email = ?", email);
        return update("INSERT INTO user (email, password, name, user_type, is_verified) VALUES (?, ?, 'Test', 'PREMIUM', ?)",
                email, password, verified);
    }
}
