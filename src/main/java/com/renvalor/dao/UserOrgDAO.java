/*
 * Reads and writes the user_org table, which links a user to an org with an admin flag and an
 * invitation status. It also joins that table with the org, user and api_access tables. Each query
 * method opens its own connection from JDBCConnector, binds its arguments to one fixed SQL string,
 * and lets try-with-resources close the statement and connection. Rows become objects through one
 * of four mappers: map and mapJoinedData read at most the first row, while mapAll and
 * mapAllJoinedData read every row. Errors raised inside a method's try block are logged with
 * ExceptionUtil details and rethrown as an IllegalStateException with a generic message, so the
 * SQLException itself does not reach callers.
 */
package com.renvalor.dao;

import com.renvalor.entity.Org;
import com.renvalor.entity.UserOrg;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserOrgDAO {

    /**
     * Every catch block in this class writes here before rethrowing, so the log is the only place
     * the underlying cause survives.
     */
    public static final Logger s_logger = LogManager.getLogger(UserOrgDAO.class);

    /**
     * The four placeholders are bound in the order userId, orgId, admin flag, status. user_org_id
     * is not supplied by this statement.
     */
    private static String INSERT_USER_ORG_SQL = "INSERT INTO user_org (user_id, org_id, is_yc_admin, invitation_status) VALUES (?, ?, ?, ?)";
    /**
     * Unpacks the entity and delegates, so both insert paths share the same id checks and error
     * handling.
     */
    public void insert (UserOrg userOrg) {
        this.insert(userOrg.getUserId(), userOrg.getOrgId(), userOrg.isYCAdmin(),userOrg.getInvitationStatus());
    }

    /**
     * Inserts one membership row after rejecting a zero user or org id. The id checks run inside
     * the try, so the outer catch logs their exception and replaces it with the generic insert
     * message. For example, insert(0, 5, false, "n/a") fails with "couldn't insert the user cloud
     * org mapping data", not "User Id isn't valid!". The connection is already open and the
     * statement prepared when the checks run.
     */
    public void insert (int userId, int orgId, boolean isYCAdmin, String invitationStatus) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(INSERT_USER_ORG_SQL, Statement.RETURN_GENERATED_KEYS)) {
                // Only 0 is rejected, so negative ids pass through to the database.
                if (userId == 0) {
                    throw new IllegalStateException("User Id isn't valid!");
                }

                if (orgId == 0) {
                    throw new IllegalStateException("Org Id isn't valid!");
                }

                statement.setInt(1, userId);
                statement.setInt(2, orgId);
                statement.setBoolean(3, isYCAdmin);
                statement.setString(4, invitationStatus);

                // If the database refuses the row, the SQLException lands in the catch below like
                // any other failure.
                statement.execute();
            }
        }
        catch (Exception ex) {
            // All four inputs are logged because the rethrown exception carries neither them nor
            // the original cause.
            s_logger.error("Failed to insert user_org. userId: " + userId + ", orgId: " + orgId + ", isYCAdmin: " + isYCAdmin + ", invitationStatus: " + invitationStatus + ". Due to:  " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't insert the user cloud org mapping data");
        }
    }

    /**
     * SELECT * returns every user_org column, so mapAll finds and sets each one it knows.
     */
    private static String SELECT_BY_USER_ID_SQL = "SELECT * FROM user_org WHERE user_id = ?";
    /**
     * Returns every membership row of the user, or an empty list when there are none.
     */
    public List<UserOrg> selectByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_ID_SQL)) {
                statement.setInt(1, userId);

                // The ResultSet is not in its own try. Closing the PreparedStatement at the end of
                // the block also closes its current ResultSet under JDBC rules, and mapAll has
                // finished reading by then.
                ResultSet resultSet = statement.executeQuery();
                return mapAll(resultSet);
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * invitation_status is not in this select list, so getInvitationStatus fails on the missing
     * column and the mapped UserOrg keeps a null status.
     */
    private static String SELECT_JOINED_DATA_BY_USER_ID_SQL =
            "SELECT o.org_id, o.org_name, o.ac_monthly_limit, o.ic_monthly_limit, uo.user_id, uo.is_yc_admin " +
                    "FROM org o " +
                    "INNER JOIN user_org uo ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = ?";
    /**
     * Returns only the first matching row, as an Org with its UserOrg attached, or null when the
     * user has no membership. With no ORDER BY, the database decides which org comes first for a
     * user in several orgs.
     */
    public Org selectJoinedDataByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_ID_SQL)) {
                statement.setInt(1, userId);

                ResultSet resultSet = statement.executeQuery();
                return mapJoinedData(resultSet);
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * The descending sort on last_updated puts the newest membership first, and mapJoinedData
     * reads only that row. For example, with memberships last updated at times 10 and 20, the org
     * from the time-20 row is returned.
     */
    private static String SELECT_JOINED_LATEST_DATA_BY_USER_ID_SQL =
            "SELECT o.org_id, o.org_name, o.ac_monthly_limit, o.ic_monthly_limit, uo.user_id, uo.is_yc_admin " +
                    "FROM org o " +
                    "INNER JOIN user_org uo ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = ? " +
                    "ORDER BY uo.last_updated DESC";
    public Org selectJoinedLatestDataByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_LATEST_DATA_BY_USER_ID_SQL)) {
                statement.setInt(1, userId);

                ResultSet resultSet = statement.executeQuery();
                return mapJoinedData(resultSet);
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * The scalar subquery turns the key into a user_id. If no api_access row matches, the subquery
     * yields NULL, the comparison is never true, and the method returns null. If several rows
     * match, the database raises an error that ends as the generic IllegalStateException.
     */
    private static String SELECT_JOINED_DATA_BY_APIKEY_SQL =
            "SELECT o.org_id, o.org_name, o.ac_monthly_limit, o.ic_monthly_limit, uo.user_id, uo.is_yc_admin " +
                    "FROM org o " +
                    "INNER JOIN user_org uo ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = (SELECT user_id FROM api_access WHERE api_key = ?)";
    /**
     * Returns the first org membership of the user who owns the key, with the same first-row-only
     * rule as selectJoinedDataByUserId.
     */
    public Org selectJoinedDataByAPIKey(String apiKey) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_APIKEY_SQL)) {
                statement.setString(1, apiKey);

                ResultSet resultSet = statement.executeQuery();
                return mapJoinedData(resultSet);
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to select records by apikey - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    private static String SELECT_JOINED_DATA_BY_APIKEY_ORG_ID_SQL =
            "SELECT o.org_id, o.org_name, o.ac_monthly_limit, o.ic_monthly_limit, uo.user_id, uo.is_yc_admin " +
                    "FROM org o " +
                    "INNER JOIN user_org uo ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = (SELECT user_id FROM api_access WHERE api_key = ?) AND uo.org_id = ?";
    /**
     * The extra org_id condition means a null result covers three cases: an unknown key, a key
     * whose user is not in that org, and a key that matched no user.
     */
    public Org selectJoinedDataByAPIKeyAndOrgId(String apiKey, int org_id) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_APIKEY_ORG_ID_SQL)) {
                statement.setString(1, apiKey);
                statement.setInt(2, org_id);

                ResultSet resultSet = statement.executeQuery();
                return mapJoinedData(resultSet);
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to select records by apikey - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    private static String SELECT_BY_ORG_ID_SQL = "SELECT * FROM user_org WHERE org_id = ?";
    /**
     * Returns every membership row of the org, or an empty list when there are none.
     */
    public List<UserOrg> selectByOrgId (int orgId) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_BY_ORG_ID_SQL)) {
                statement.setInt(1, orgId);

                ResultSet resultSet = statement.executeQuery();
                return mapAll(resultSet);
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to select records by orgId - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    private static String SELECT_ALL_SQL = "SELECT * FROM user_org";
    /**
     * Loads the whole table in one list with no paging, so the list grows with the table.
     */
    public List<UserOrg> selectAll() {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_SQL)) {


                ResultSet resultSet = statement.executeQuery();
                return mapAll(resultSet);
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Only four columns are selected. mapAll's column checks therefore leave userOrgId, userId,
     * orgId and the invitation status unset on each returned UserOrg.
     */
    private static String SELECT_JOINED_DATA_BY_USER_SQL =
            "SELECT u.name, u.email, u.is_verified, uo.is_yc_admin from user u INNER JOIN user_org uo ON u.user_id = uo.user_id where org_id = ?";
    /**
     * Yields one UserOrg per member of the org, carrying the member's name, email, verified flag
     * and admin flag.
     */
    public List<UserOrg> selectJoinedDataByUser(int orgId) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_SQL)) {
                statement.setInt(1, orgId);
                ResultSet resultSet = statement.executeQuery();

                return mapAll(resultSet);
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }


    private static String SELECT_JOINED_DATA_BY_USER_EMAIL_SQL =
            "SELECT u.name, u.email, u.is_verified, uo.is_yc_admin from user u INNER JOIN user_org uo ON u.user_id = uo.user_id where org_id = ? AND email = ?";
    /**
     * Same as selectJoinedDataByUser, narrowed to one email. The result is an empty list when that
     * email has no membership in the org.
     */
    public List<UserOrg> selectJoinedDataByUserEmail(int orgId, String emailId) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_EMAIL_SQL)) {
                statement.setInt(1, orgId);
                statement.setString(2, emailId);

                ResultSet resultSet = statement.executeQuery();

                return mapAll(resultSet);
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Adding invitation_status and sorting on it groups rows with the same status together. Order
     * inside a group is not fixed by the query.
     */
    private static String SELECT_JOINED_DATA_BY_ORG_ID_SQL =
            "SELECT u.name, u.email, u.is_verified, uo.is_yc_admin, uo.invitation_status from user u INNER JOIN user_org uo ON u.user_id = uo.user_id where org_id = ? ORDER BY uo.invitation_status DESC";
    public List<UserOrg> selectJoinedDataByOrgId(int orgId) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_ORG_ID_SQL)) {
                statement.setInt(1, orgId);
                ResultSet resultSet = statement.executeQuery();

                return mapAll(resultSet);
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    private static String SELECT_JOINED_DATA_BY_ORG_USER_ID_SQL =
            "SELECT u.name, u.email, u.is_verified, uo.is_yc_admin, uo.invitation_status from user u INNER JOIN user_org uo ON u.user_id = uo.user_id where uo.user_id = ? AND org_id = ?";

    /**
     * Returns a list, not a single object. The list is empty when the user has no membership in
     * the org.
     */
    public List<UserOrg> selectJoinedDataByUserOrgId(int userId, int orgId) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_ORG_USER_ID_SQL)) {
                statement.setInt(1, userId);

                statement.setInt(2, orgId);
                ResultSet resultSet = statement.executeQuery();

                return mapAll(resultSet);
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Works in two steps. The subquery collects every org the given user belongs to, and the outer
     * query returns every membership row in those orgs, including the user's own. For example, if
     * user 7 is in orgs 1 and 2 and user 8 is in org 1, the rows for 7/1, 8/1 and 7/2 come back.
     * The LEFT JOIN keeps a membership whose org row is missing; its org_name is then null and its
     * org_id reads as 0.
     */
    private static String SELECT_JOINED_DATA_BY_USER_ORG_ID_SQL =
            "SELECT u.name, u.email, u.is_verified, o.org_name, o.org_id, u.user_id, uo.is_yc_admin, uo.invitation_status " +
                    "FROM user u INNER JOIN user_org uo " +
                    "ON u.user_id = uo.user_id " +
                    "LEFT JOIN org o ON o.org_id = uo.org_id " +
                    "WHERE uo.org_id IN (SELECT org_id FROM user_org WHERE user_id=?) " +
                    "ORDER BY uo.invitation_status DESC";
    /**
     * Each row passes through mapAll, so every selected column, org_name included, lands on the
     * UserOrg.
     */
    public List<UserOrg> selectJoinedDataByUserOrg(int userId) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_ORG_ID_SQL)) {
                statement.setInt(1, userId);
                ResultSet resultSet = statement.executeQuery();

                return mapAll(resultSet);
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * This is the only single-row joined query that selects invitation_status, so its Org carries
     * the real status instead of null.
     */
    private static String SELECT_JOINED_DATA_BY_USER_ID_ORG_ID_SQL =
            "SELECT o.org_id, o.org_name, o.ac_monthly_limit, o.ic_monthly_limit, uo.user_id, uo.is_yc_admin, uo.invitation_status " +
                    "FROM org o " +
                    "INNER JOIN user_org uo ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = ? AND uo.org_id = ?";
    /**
     * Returns null when the user has no membership in that org.
     */
    public Org selectJoinedDataByUserIdOrgId(int userId, int orgId) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_ID_ORG_ID_SQL)) {
                statement.setInt(1, userId);
                statement.setInt(2, orgId);

                ResultSet resultSet = statement.executeQuery();
                return mapJoinedData(resultSet);
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    private static String SELECT_JOINED_DATA_BY_ADMIN_USER_SQL =
            "SELECT u.name, u.email, u.is_verified, uo.is_yc_admin from user u INNER JOIN user_org uo ON u.user_id = uo.user_id where org_id = ? AND is_yc_admin = ?";

    /**
     * COUNT(*) always produces exactly one row, with 0 when nothing matches.
     * findTotalAdminCountByUser reads it by the alias total_count.
     */
    private static final String TOTAL_ADMIN_COUNT_BY_USER_QUERY =
            "SELECT COUNT(*) AS total_count FROM user_org where org_id = ? AND is_yc_admin = ?";

    /**
     * isYCAdmin is a boxed Boolean. A null value throws a NullPointerException when setBoolean
     * unboxes it, and that exception is caught and rethrown as the generic IllegalStateException.
     */
    public List<UserOrg> selectJoinedDataByAdminUser(int orgId, Boolean isYCAdmin) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_ADMIN_USER_SQL)) {
                statement.setInt(1, orgId);
                statement.setBoolean(2, isYCAdmin);
                ResultSet resultSet = statement.executeQuery();

                return mapAll(resultSet);
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Counts the org's membership rows whose admin flag equals the argument; passing true gives
     * the number of admins. The single unchecked next() relies on COUNT's guaranteed row.
     */
    public int findTotalAdminCountByUser(int orgId, Boolean isYCAdmin) {
        try (Connection con = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = con.prepareStatement(TOTAL_ADMIN_COUNT_BY_USER_QUERY)) {
                statement.setInt(1, orgId);
                statement.setBoolean(2, isYCAdmin);
                ResultSet resultSet = statement.executeQuery();
                resultSet.next();
                return resultSet.getInt("total_count");
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to get total questions by userId - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve count of all questions by userId");
        }
    }

    private static String SELECT_BY_ADMIN_SQL = "SELECT * FROM user_org WHERE user_id = ? AND is_yc_admin = ?";
    /**
     * map reads only the first row. For a user with the flag set in several orgs, one of them is
     * returned and the query does not fix which; null means no match.
     */
    public UserOrg selectByAdmin(int userId, Boolean isYCAdmin) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_BY_ADMIN_SQL)) {
                statement.setInt(1, userId);
                statement.setBoolean(2, isYCAdmin);
                ResultSet resultSet = statement.executeQuery();

                return map(resultSet);
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to select records by admin data - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * The two status literals must match exactly what insert and the update methods stored. A row
     * with any other status is excluded, so the method returns null for it.
     */
    private static String SELECT_BY_ADMIN_ORG_SQL = "SELECT * FROM user_org WHERE user_id = ? AND org_id = ? AND is_yc_admin = ? AND (invitation_status = 'n/a' OR invitation_status = 'ACCEPTED')";
    public UserOrg selectByAdminForSpecificOrg(int userId,int orgId, Boolean isYCAdmin) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_BY_ADMIN_ORG_SQL)) {
                statement.setInt(1, userId);
                statement.setInt(2, orgId);
                statement.setBoolean(3, isYCAdmin);
                ResultSet resultSet = statement.executeQuery();

                return map(resultSet);
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to select records by admin data - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }


    private static String UPDATE_ADMIN_SQL_BY_USERID = "UPDATE user_org set is_yc_admin = ?  WHERE user_id = ? AND org_id = ?";
    /**
     * Returns the number of rows changed, which is 0 when the user has no membership in that org.
     */
    public int updateAdminByUserId(Boolean isYCAdmin, int userId, int orgId) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(UPDATE_ADMIN_SQL_BY_USERID)) {
                statement.setBoolean(1, isYCAdmin);
                statement.setInt(2, userId);
                statement.setInt(3, orgId);

                return statement.executeUpdate();
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to update admin column " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't update admin column");
        }
    }

    private static String UPDATE_ORG_ID_SQL_BY_USERID = "UPDATE user_org set org_id = ?  WHERE user_id = ?";
    /**
     * Rewrites org_id on every row of the user. A user with rows in two orgs ends with both rows
     * pointing at orgId, and the method returns 2.
     */
    public int updateOrgIdByUserId(int orgId, int userId) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(UPDATE_ORG_ID_SQL_BY_USERID)) {
                statement.setInt(1, orgId);
                statement.setInt(2, userId);
                return statement.executeUpdate();
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to update orgId column " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't update orgId column");
        }
    }

    private static String UPDATE_INVITATION_STATUS_SQL_BY_USERID = "UPDATE user_org set invitation_status = ?  WHERE user_id = ?";
    /**
     * Sets the status on every membership of the user, across all orgs.
     * updateInvitationStatusByUserIdOrgId limits the change to one org.
     */
    public int updateInvitationStatusByUserId(String invitationStatus, int userId) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(UPDATE_INVITATION_STATUS_SQL_BY_USERID)) {
                statement.setString(1, invitationStatus);
                statement.setInt(2, userId);

                return statement.executeUpdate();
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to update is_invited column " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't update is_invited column");
        }
    }

    private static String UPDATE_INVITATION_STATUS_SQL_BY_USER_ID_ORG_ID = "UPDATE user_org set invitation_status = ?  WHERE user_id = ? AND org_id = ?";
    /**
     * Returns the number of rows changed, which is 0 when the user has no membership in that org.
     */
    public int updateInvitationStatusByUserIdOrgId(String invitationStatus, int userId, int orgId) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(UPDATE_INVITATION_STATUS_SQL_BY_USER_ID_ORG_ID)) {
                statement.setString(1, invitationStatus);
                statement.setInt(2, userId);
                statement.setInt(3, orgId);

                return statement.executeUpdate();
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to update is_invited column " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't update is_invited column");
        }
    }

    private static String DELETE_ALL_SQL = "DELETE FROM user_org";
    /**
     * Runs a DELETE with no WHERE clause, which empties the table. canDelete is called before the
     * try, so anything it throws reaches the caller without being logged or wrapped. The delete
     * proceeds whenever canDelete returns normally.
     */
    public void delete() {
        //check if we should delete at all
        DBDeleteUtil.canDelete();

        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_SQL)) {
                statement.execute();
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, failed to delete all user cloud org mappings");
        }
    }

    private static String DELETE_BY_USER_ID_ORG_ID_SQL = "DELETE FROM user_org where user_id = ? AND org_id = ?";
    /**
     * execute reports no row count here, so removing nothing is not an error.
     */
    public void deleteByUserIdOrgId(int userId, int orgId) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(DELETE_BY_USER_ID_ORG_ID_SQL)) {
                statement.setInt(1, userId);
                statement.setInt(2, orgId);

                statement.execute();
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, failed to delete user org records");
        }
    }


    private static String DELETE_BY_ORG_ID_SQL = "DELETE FROM user_org where org_id = ?";
    /**
     * Removes every membership in the org, whoever the user is.
     */
    public void deleteByOrgId(int orgId) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(DELETE_BY_ORG_ID_SQL)) {
                statement.setInt(1, orgId);

                statement.execute();
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, failed to delete records");
        }
    }

    private static String DELETE_BY_USER_ID_SQL = "DELETE FROM user_org where user_id = ?";
    /**
     * Removes every membership of the user, in every org.
     */
    public void deleteByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(DELETE_BY_USER_ID_SQL)) {
                statement.setInt(1, userId);

                statement.execute();
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, failed to delete user org records");
        }
    }

    /**
     * Reads at most the first row and returns null when there is none. It needs all five columns
     * in the result; both callers use SELECT *, and a missing column would throw into the caller's
     * catch.
     */
    protected static UserOrg map(ResultSet resultSet) throws Exception {
        UserOrg userOrg = null;
        // A single next() means any further rows are ignored.
        if (resultSet.next()) {
            userOrg = new UserOrg();

            userOrg.setUserOrgId(resultSet.getInt("user_org_id"));
            userOrg.setUserId(resultSet.getInt("user_id"));
            userOrg.setOrgId(resultSet.getInt("org_id"));
            userOrg.setYCAdmin(resultSet.getBoolean("is_yc_admin"));
            userOrg.setInvitationStatus(resultSet.getString("invitation_status"));
        }

        return userOrg;
    }

    /**
     * Builds an Org with its membership nested inside, from the first row only; it returns null on
     * an empty result. It uses the tolerant getters below, so columns a query did not select
     * become 0, false or null instead of failing. Of the five joined queries that call it, only
     * the one behind selectJoinedDataByUserIdOrgId supplies invitation_status.
     */
    protected static Org mapJoinedData(ResultSet resultSet) throws  Exception {
        Org org = null;
        if (resultSet.next()) {
            org = new Org();

            // orgId is read once and set on both the Org and the UserOrg, so the two always agree.
            int orgId = getOrgId(resultSet);
            String orgName = getOrgName(resultSet);
            int acLimit = getACLimit(resultSet);
            int icLimit = getICLimit(resultSet);
            int userId = getUserId(resultSet);
            boolean isYCAdmin = getIsYCAdminId(resultSet);
            String invitationStatus = getInvitationStatus(resultSet);

            org.setOrgId(orgId);
            org.setOrgName(orgName);
            org.setACMonthlyLimit(acLimit);
            org.setICMonthlyLimit(icLimit);

            UserOrg userOrg = new UserOrg();
            userOrg.setOrgId(orgId);
            userOrg.setUserId(userId);
            userOrg.setYCAdmin(isYCAdmin);
            userOrg.setInvitationStatus(invitationStatus);

            org.setUserOrg(userOrg);
        }
        return org;
    }

    /**
     * The SQL text matches SELECT_JOINED_DATA_BY_USER_ID_SQL, but this query is mapped by
     * mapAllJoinedData, so every membership comes back instead of only the first.
     */
    private static String SELECT_ALL_JOINED_DATA_BY_USER_ID_SQL =
            "SELECT o.org_id, o.org_name, o.ac_monthly_limit, o.ic_monthly_limit, uo.user_id, uo.is_yc_admin " +
                    "FROM org o " +
                    "INNER JOIN user_org uo ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = ?";
    /**
     * Returns one Org per membership of the user, or an empty list when there are none.
     */
    public List<Org> selectAllJoinedDataByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_JOINED_DATA_BY_USER_ID_SQL)) {
                statement.setInt(1, userId);

                ResultSet resultSet = statement.executeQuery();
                return mapAllJoinedData(resultSet);
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Keeps only memberships where the user is an admin and the invitation status is 'n/a' or
     * 'ACCEPTED'. The admin check compares against the literal 1 instead of a bound parameter.
     */
    private static String SELECT_ORG_DATA_BY_USER_ID_SQL =
            "SELECT o.org_id, o.org_name, o.ac_monthly_limit, o.ic_monthly_limit, uo.user_id, uo.is_yc_admin " +
                    "FROM org o " +
                    "INNER JOIN user_org uo ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = ? AND (uo.invitation_status = 'n/a' OR uo.invitation_status = 'ACCEPTED') AND uo.is_yc_admin = 1";
    public List<Org> selectOrgDataByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_DATA_BY_USER_ID_SQL)) {
                statement.setInt(1, userId);

                ResultSet resultSet = statement.executeQuery();
                return mapAllJoinedData(resultSet);
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    private static String SELECT_ORG_DATA_BY_USER_ID_ON_DASHBOARD_SQL =
            "SELECT o.org_id, o.org_name, o.ac_monthly_limit, o.ic_monthly_limit, uo.user_id, uo.is_yc_admin " +
                    "FROM org o " +
                    "INNER JOIN user_org uo ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = ? AND (uo.invitation_status = 'n/a' OR uo.invitation_status = 'ACCEPTED')";
    /**
     * Applies the same status filter as selectOrgDataByUserId but drops the admin condition, so
     * non-admin memberships are included.
     */
    public List<Org> selectOrgDataByUserIdOnDashboard(int userId) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_DATA_BY_USER_ID_ON_DASHBOARD_SQL)) {
                statement.setInt(1, userId);

                ResultSet resultSet = statement.executeQuery();
                return mapAllJoinedData(resultSet);
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Filters on the org's name, not on a user. Every member row of every org with that name comes
     * back, so two orgs sharing a name contribute members from both.
     */
    private static String SELECT_ALL_JOINED_DATA_BY_USER_ID_ORG_NAME_SQL =
            "SELECT o.org_id, o.org_name, o.ac_monthly_limit, o.ic_monthly_limit, uo.user_id, uo.is_yc_admin " +
                    "FROM org o " +
                    "INNER JOIN user_org uo ON o.org_id = uo.org_id " +
                    "WHERE o.org_name = ?";
    public List<Org> selectAllJoinedDataByOrgName(String orgName) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_JOINED_DATA_BY_USER_ID_ORG_NAME_SQL)) {
                statement.setString(1, orgName);
                ResultSet resultSet = statement.executeQuery();
                return mapAllJoinedData(resultSet);
            }
        }
        catch (Exception ex) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Maps every row to a new Org with its own UserOrg, so one org appears once per matching
     * member. It uses the same tolerant getters as mapJoinedData. None of the four queries in this
     * class that call it select invitation_status, so each status is null. An empty result gives
     * an empty list.
     */
    public static List<Org> mapAllJoinedData(ResultSet resultSet) throws  Exception {
        List<Org> orgs = new ArrayList<>();
        while (resultSet.next()) {
            Org org = new Org();

            int orgId = getOrgId(resultSet);
            String orgName = getOrgName(resultSet);
            int acLimit = getACLimit(resultSet);
            int icLimit = getICLimit(resultSet);
            int userId = getUserId(resultSet);
            boolean isYCAdmin = getIsYCAdminId(resultSet);
            String invitationStatus = getInvitationStatus(resultSet);

            org.setOrgId(orgId);
            org.setOrgName(orgName);
            org.setACMonthlyLimit(acLimit);
            org.setICMonthlyLimit(icLimit);

            UserOrg userOrg = new UserOrg();
            userOrg.setOrgId(orgId);
            userOrg.setUserId(userId);
            userOrg.setYCAdmin(isYCAdmin);
            userOrg.setInvitationStatus(invitationStatus);

            org.setUserOrg(userOrg);
            orgs.add(org);
        }
        return orgs;
    }

    /**
     * Scans the result's metadata for a column name, ignoring case. It returns false for any name
     * the query did not select.
     */
    public static boolean doesColumnExist(String columnName, ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int numCol = meta.getColumnCount();
        // JDBC numbers columns from 1, so the loop runs from 1 up to and including the column
        // count.
        for (int i = 1; i <= numCol; i++) {
            if (meta.getColumnName(i).equalsIgnoreCase(columnName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Builds one UserOrg per row and sets only the fields whose columns the query selected. This
     * lets SELECT * queries and the narrower user joins share one mapper. Fields for absent
     * columns keep whatever a new UserOrg holds. The metadata is scanned nine times for every row.
     */
    public static List<UserOrg> mapAll(ResultSet resultSet) throws Exception {

        List<UserOrg> userOrgs = new ArrayList<>();
        while (resultSet.next()) {
            UserOrg userOrg = new UserOrg();

            // For example, with SELECT_JOINED_DATA_BY_USER_SQL only the name, email, is_verified
            // and is_yc_admin checks pass.
            if(doesColumnExist("user_org_id", resultSet))
                userOrg.setUserOrgId(resultSet.getInt("user_org_id"));
            if(doesColumnExist("user_id", resultSet))
                userOrg.setUserId(resultSet.getInt("user_id"));
            if(doesColumnExist("org_id", resultSet))
                userOrg.setOrgId(resultSet.getInt("org_id"));
            if(doesColumnExist("is_yc_admin", resultSet))
                userOrg.setYCAdmin(resultSet.getBoolean("is_yc_admin"));
            if(doesColumnExist("invitation_status", resultSet))
                userOrg.setInvitationStatus(resultSet.getString("invitation_status"));
            if(doesColumnExist("name", resultSet))
                userOrg.setName(resultSet.getString("name"));
            if(doesColumnExist("email", resultSet))
                userOrg.setEmail(resultSet.getString("email"));
            if(doesColumnExist("is_verified", resultSet))
                userOrg.setVerified(resultSet.getBoolean("is_verified"));
            if(doesColumnExist("org_name", resultSet))
                userOrg.setOrgName(resultSet.getString("org_name"));

            userOrgs.add(userOrg);
        }
        return userOrgs;
    }


    /**
     * Catches any exception, such as a column missing from the select list, and returns 0. getInt
     * also gives 0 for SQL NULL, so a default cannot be told apart from a stored 0.
     */
    private static int getUserId(ResultSet resultSet) {
        int userId;
        try {
            userId = resultSet.getInt("user_id");
        }
        catch (Exception ex) {
            userId = 0;
        }
        return userId;
    }

    /**
     * Returns false when the column is missing. getBoolean likewise returns false for SQL NULL.
     */
    private static boolean getIsYCAdminId(ResultSet resultSet) {
        try {
            return resultSet.getBoolean("is_yc_admin");
        }
        catch (Exception ex) {
            return Boolean.FALSE;
        }
    }

    /**
     * Returns null both when the column is missing and when the stored value is SQL NULL.
     */
    private static String getInvitationStatus(ResultSet resultSet) {
        String invitationStatus;
        try {
            invitationStatus = resultSet.getString("invitation_status");
        }
        catch (Exception ex) {
            invitationStatus = null;
        }
        return invitationStatus;
    }

    /**
     * Returns 0 when org_id is missing or NULL, which is the value mapJoinedData then copies to
     * both objects.
     */
    private static int getOrgId(ResultSet resultSet) {
        int orgId;
        try {
            orgId = resultSet.getInt("org_id");
        }
        catch (Exception ex) {
            orgId = 0;
        }
        return orgId;
    }

    /**
     * Reads org_name and returns null when the column is missing or NULL.
     */
    private static String getOrgName(ResultSet resultSet) {
        String aiAccAPIToken;
        try {
            aiAccAPIToken = resultSet.getString("org_name");
        }
        catch (Exception ex) {
            aiAccAPIToken = null;
        }
        return aiAccAPIToken;
    }

    /**
     * A missing or NULL ac_monthly_limit reads as a limit of 0.
     */
    private static int getACLimit(ResultSet resultSet) {
        int acLimit;
        try {
            acLimit = resultSet.getInt("ac_monthly_limit");
        }
        catch (Exception ex) {
            acLimit = 0;
        }
        return acLimit;
    }

    /**
     * A missing or NULL ic_monthly_limit reads as a limit of 0.
     */
    private static int getICLimit(ResultSet resultSet) {
        int icLimit;
        try {
            icLimit = resultSet.getInt("ic_monthly_limit");
        }
        catch (Exception ex) {
            icLimit = 0;
        }
        return icLimit;
    }
}
