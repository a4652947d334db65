/*
 * Stores and looks up a user's GC threshold, a max pause and a throughput, in the gc_threshold
 * table. Each call opens and closes its own connection, and failures are logged and rethrown as
 * IllegalStateException with a fixed message.
 */
package com.renvalor.dao;

import com.renvalor.entity.GCThreshold;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCThresholdDAO {

    public static final Logger s_logger = LogManager.getLogger(GCThresholdDAO.class);

    private static String INSERT_THRESHOLD_SQL = "INSERT INTO gc_threshold (user_id, max_pause, throughput) VALUES (?, ?, ?)";

    /**
     * Placeholders follow the column order of INSERT_THRESHOLD_SQL: user id, then max pause, then
     * throughput.
     */
    public void insert(int userId, float maxPause, float throughput) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_THRESHOLD_SQL)) {
            statement.setInt(1, userId);
            statement.setFloat(2, maxPause);
            statement.setFloat(3, throughput);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to insert gc_threshold for the user " + userId + " - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the gc threshold data");
        }
    }

    private static String SELECT_BY_USER_ID_SQL = "SELECT * FROM gc_threshold WHERE user_id = ?";

    /**
     * Yields null when the user has no row; when there are several, only the first returned is
     * read.
     */
    public GCThreshold selectByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return null;
                }
                // The user id comes from the argument, not the row, so user_id is never read back;
                // the two floats come from columns by name.
                return new GCThreshold(userId, resultSet.getFloat("max_pause"), resultSet.getFloat("throughput"));
            }
        } catch (Exception e) {
            s_logger.error("Failed to select gc_threshold by user id - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve the gc threshold data");
        }
    }
}
