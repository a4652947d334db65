/*
 * Stores and looks up api_access rows, each tying a user id to an API key, a max count, a time
 * period and an IP address. Every method opens its own connection from JDBCConnector and closes it
 * through try-with-resources, so calls share no state. Both lookups hand their result set to map,
 * and every failure is logged and rethrown as an IllegalStateException with a fixed message.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.APIAccessData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class APIAccessDAO {

    public static final Logger s_logger = LogManager.getLogger(APIAccessDAO.class);

    private static String INSERT_API_ACCESS_SQL = "INSERT INTO api_access (user_id, api_key, max_count, time_period, ip_address) VALUES (?, ?, ?, ?, ?)";

    /**
     * Placeholders are bound in the column order of INSERT_API_ACCESS_SQL; reordering either one
     * alone stores values in the wrong columns.
     */
    public void insert(int userId, String apiKey, int maxCount, int timePeriod, String ipAddress) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_API_ACCESS_SQL)) {
            statement.setInt(1, userId);
            statement.setString(2, apiKey);
            statement.setInt(3, maxCount);
            statement.setInt(4, timePeriod);
            statement.setString(5, ipAddress);
            statement.execute();
        } catch (Exception e) {
            // The cause goes only to the log; the thrown exception carries a fixed message and no
            // cause.
            s_logger.error("Failed to insert api_access for the user " + userId + " - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the api access data");
        }
    }

    private static String SELECT_BY_API_KEY_SQL = "SELECT * FROM api_access WHERE api_key = ?";

    /**
     * Returns null, not an exception, when no row has the key.
     */
    public APIAccessData select(String apiKey) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_BY_API_KEY_SQL)) {
            statement.setString(1, apiKey);
            try (ResultSet resultSet = statement.executeQuery()) {
                return map(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select api_access by key - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve the api access data");
        }
    }

    private static String SELECT_BY_USER_ID_SQL = "SELECT * FROM api_access WHERE user_id = ?";

    /**
     * With several rows for a user only the first is mapped, and without ORDER BY the database
     * picks which.
     */
    public APIAccessData selectAPIAccessByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return map(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select api_access by user id - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve the api access data");
        }
    }

    /**
     * Advances the cursor once, so callers must pass a fresh result set; rows after the first are
     * ignored.
     */
    protected static APIAccessData map(ResultSet resultSet) throws Exception {
        if (!resultSet.next()) {
            return null;
        }
        return new APIAccessData(resultSet.getInt("user_id"), resultSet.getString("api_key"), resultSet.getInt("max_count"),
                resultSet.getInt("time_period"), resultSet.getString("ip_address"));
    }
}
