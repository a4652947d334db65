package com.renvalor.framework.connector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens connections to MariaDB from the settings dbUrl, dbUser and dbPassword. Callers close them.
 */
public class JDBCConnector {

    public static final String DB_URL = "dbUrl";
    public static final String DB_USER = "dbUser";
    public static final String DB_PASSWORD = "dbPassword";

    /**
     * Opens a new connection on every call, with no pooling. Each property falls back to a local
     * default when unset.
     */
    public static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(
                System.getProperty(DB_URL, "jdbc:mariadb://localhost:3306/renvalor"),
                System.getProperty(DB_USER, "renvalor"),
                System.getProperty(DB_PASSWORD, "renvalor"));
    }
}
