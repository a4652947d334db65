/*
 * Stores and reads rows of the ft_report table over JDBC. Each query method opens its own
 * connection through JDBCConnector, binds parameters to the fixed SQL string in the static field
 * just above it, and closes the statement and connection with try-with-resources. Row reads go
 * through the shared mappers mapAll and map, which build FTReport objects. Aggregate methods read
 * one named column and fall back to 0. Removal is either physical (delete, deleteByUserId) or
 * logical, by setting report_active to FALSE, which the Active queries then filter out; failures
 * are logged and rethrown as IllegalStateException with a generic message.
 */
package com.renvalor.fastthread.dao;

import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.fastthread.entity.FTReport;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FTReportDAO
{
	public static final Logger s_logger = LogManager.getLogger(FTReportDAO.class);

	/**
	 * The column order here fixes parameter positions 1 to 12 as bound in insert. id, last_updated
	 * and tags are left out of the column list, so their values come from the table definition.
	 */
	private static String INSERT_USER_REPORT_DATA_SQL = "INSERT INTO ft_report (user_id, o_file_name, file_path, report_type, "
	                + "status, problems, total_thread_count, total_thread_groups, total_thread_dumps, origin, "
	                + "uploaded_date, report_active) "
	                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Stamps uploaded_date with the current JVM time through new Date(), so the stored time
	 * follows the application server clock rather than the database clock.
	 */
	public void insert(
		int user_id, String o_file_name, String file_path, ReportType type, String status,
			int problems, int threadCount, int threadGroupCount, int threadDumps, String origin, Boolean report_active)
	{
		insert(user_id, o_file_name, file_path, type, status, problems, threadCount, threadGroupCount, threadDumps, origin, new Date(), report_active);
	}

	public void insert(
		int user_id, String o_file_name, String file_path, ReportType type, String status,
		int problems, int threadCount, int threadGroupCount, int threadDumps, String origin, Date uploadedDate, Boolean report_active)
	{
		// Required fields are checked before any connection is opened, so a rejected call never
		// reaches the database. A user_id of 0 is rejected as well as negatives. Status, the
		// counts and origin are passed through unchecked.
		if (user_id <= 0)
			throw new IllegalStateException("User Id can not be less than 0");
		if (StringUtil.isValid(o_file_name) == false)
			throw new IllegalStateException("Ofile Name isn't valid!");
		if (StringUtil.isValid(file_path) == false)
			throw new IllegalStateException("File Path isn't valid!");
		if (type == null)
			throw new IllegalStateException("Report Type isn't valid!");

		try (java.sql.Connection cxn = JDBCConnector.getConnection();
							PreparedStatement statement = cxn.prepareStatement(INSERT_USER_REPORT_DATA_SQL);)
		{
			statement.setInt(1, user_id);
			statement.setString(2, o_file_name);
			statement.setString(3, file_path);
			// The enum's toString() is stored, and mapAll and map read it back with
			// ReportType.valueOf. The two round-trip only while toString() returns the constant
			// name.
			statement.setString(4, type.toString());
			statement.setString(5, status);
			statement.setInt(6, problems);
			statement.setInt(7, threadCount);
			statement.setInt(8, threadGroupCount);
			statement.setInt(9, threadDumps);
			if (origin == null)
				statement.setString(10, null);
			else
				statement.setString(10, origin);

			// A non-null date is converted to a Timestamp with millisecond precision; null is
			// stored as SQL NULL.
			if (uploadedDate == null)
				statement.setNull(11, java.sql.Types.TIMESTAMP);
			else
				statement.setTimestamp(11, new Timestamp(uploadedDate.getTime()));
			// report_active is a Boolean, so null fails when it is unboxed here. That happens
			// inside the try, so the caller gets the generic IllegalStateException after the row
			// values are logged.
			statement.setBoolean(12, report_active);

			statement.execute();
		}
		catch (Exception exception)
		{
			s_logger.error(
				"Failed to insert ft_report: " + user_id + ", " +
					o_file_name + ",  " +
					file_path + ", " +
					type + ", " +
					status + ", " +
					problems +
					", because of: " + ExceptionUtil.getDetails(exception));
			// The caught exception is logged but not chained as the cause, so callers see only
			// this message.
			throw new IllegalStateException("Sorry, couldn't insert the user's fastThread report data");
		}
	}

	private static String SELECT_ALL_USER_REPORT_DATA_SQL = "SELECT * FROM ft_report ORDER BY uploaded_date desc";

	/**
	 * Returns every report of every user, newest upload first. Although the method is declared to
	 * throw Exception, failures reach the caller as IllegalStateException from the catch block.
	 */
	public List<FTReport> selectAll() throws Exception
	{
		try (java.sql.Connection cxn = JDBCConnector.getConnection();
							PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_REPORT_DATA_SQL);)
		{
			// The ResultSet is not in the resource list and is closed along with its statement, so
			// mapAll must finish reading it before the block exits.
			ResultSet resultSet = statement.executeQuery();
			return (mapAll(resultSet));
		}
		catch (Exception exception)
		{
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't retrieve user fastThread report data");
		}
	}

	private static String SELECT_ALL_USER_REPORTS_SQL = "SELECT * FROM ft_report WHERE user_id = ? ORDER BY uploaded_date desc";

	/**
	 * Uses the same mapping as selectAll but limited to one user, newest first. Inactive
	 * (soft-deleted) rows are included.
	 */
	public List<FTReport> selectAllReportsByUserId(int userId)
	{
		try (java.sql.Connection cxn = JDBCConnector.getConnection();
							PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_REPORTS_SQL);)
		{
			statement.setInt(1, userId);
			ResultSet resultSet = statement.executeQuery();
			return (mapAll(resultSet));
		}
		catch (Exception exception)
		{
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't retrieve user fastThread report data");
		}
	}

	private static String SELECT_ALL_USER_REPORT_DATA_BY_TYPE_SQL = "SELECT * FROM ft_report "
			+ "WHERE user_id = ? AND report_type = ? ORDER BY uploaded_date";

	/**
	 * Unlike the other list queries, this one orders by uploaded_date ascending, oldest first, and
	 * includes inactive rows. A null reportType binds SQL NULL, and report_type = NULL matches no
	 * row, so the list is empty.
	 */
	public List<FTReport> selectAllReportsByType(int userId, ReportType reportType)
	{
		try (java.sql.Connection cxn = JDBCConnector.getConnection();
							PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_REPORT_DATA_BY_TYPE_SQL);)
		{
			statement.setInt(1, userId);
			statement.setString(2, reportType != null ? reportType.toString() : null);
			ResultSet resultSet = statement.executeQuery();
			return (mapAll(resultSet));
		}
		catch (Exception exception)
		{
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't retrieve user fastThread report data");
		}
	}

	private static String SELECT_ALL_USER_REPORT_DATA_BY_TYPE_ACTIVE_SQL =
		"SELECT * FROM ft_report WHERE user_id = ? AND report_type = ? AND report_active = TRUE ORDER BY uploaded_date " +
			"desc";

	/**
	 * Returns only rows still marked active, newest first. Reports hidden by delete(int, int) and
	 * deleteReports do not appear here.
	 */
	public List<FTReport> selectAllReportsByTypeActive(int userId, ReportType reportType)
	{
		try (java.sql.Connection cxn = JDBCConnector.getConnection();
							PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_REPORT_DATA_BY_TYPE_ACTIVE_SQL);)
		{
			statement.setInt(1, userId);
			statement.setString(2, reportType != null ? reportType.toString() : null);
			ResultSet resultSet = statement.executeQuery();
			return (mapAll(resultSet));
		}
		catch (Exception exception)
		{
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't retrieve user fastThread report data");
		}
	}

	private static String COUNT_ALL_USER_REPORT_DATA_BY_TYPE_ACTIVE_SQL = "SELECT COUNT(*) AS total FROM ft_report WHERE user_id = ? AND report_type = ? AND report_active = TRUE ORDER BY uploaded_date desc";

	/**
	 * Counts the same rows that selectAllReportsByTypeActive returns. COUNT(*) yields one row even
	 * when nothing matches, which gives 0.
	 */
	public int getAllReportsByTypeActiveCount(int userId, ReportType reportType)
	{
		try (java.sql.Connection cxn = JDBCConnector.getConnection();
							PreparedStatement statement = cxn.prepareStatement(COUNT_ALL_USER_REPORT_DATA_BY_TYPE_ACTIVE_SQL);)
		{
			statement.setInt(1, userId);
			statement.setString(2, reportType != null ? reportType.toString() : null);
			ResultSet resultSet = statement.executeQuery();

			int total = 0;
			if (resultSet.next())
				total = resultSet.getInt("total");

			return (total);
		}
		catch (Exception exception)
		{
			s_logger.error("Failed to select records count - " + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't retrieve user fastThread report data count");
		}
	}

	private static String SELECT_MAX_THREAD_COUNT_DATA_BY_TYPE =
		"SELECT MAX(total_thread_count) AS max_thread_count FROM ft_report WHERE user_id = ? AND report_type = ?";

	/**
	 * MAX over no matching rows is SQL NULL, and ResultSet.getInt returns 0 for NULL. A user with
	 * no reports of this type therefore gets 0, the same as the fallback. Inactive rows are
	 * included.
	 */
	public int selectMaxThreadCountByReportType(int userId, ReportType reportType)
	{
		try (java.sql.Connection cxn = JDBCConnector.getConnection();
							PreparedStatement statement = cxn.prepareStatement(SELECT_MAX_THREAD_COUNT_DATA_BY_TYPE);)
		{
			statement.setInt(1, userId);
			statement.setString(2, reportType != null ? reportType.toString() : null);

			ResultSet resultSet = statement.executeQuery();
			int count = 0;
			if (resultSet.next())
				count = resultSet.getInt("max_thread_count");

			return (count);
		}
		catch (Exception exception)
		{
			s_logger.error("Failed to select max thread count records" + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't retrieve user fastThread report data");
		}
	}

	private static String SELECT_MAX_THREAD_GROUP_DATA_BY_TYPE =
		"SELECT MAX(total_thread_groups) AS max_thread_groups FROM ft_report WHERE user_id = ? AND report_type = ?";

	/**
	 * Works like selectMaxThreadCountByReportType but on total_thread_groups, and also gives 0
	 * when nothing matches.
	 */
	public int selectMaxThreadGroupByReportType(int userId, ReportType reportType)
	{
		try (java.sql.Connection cxn = JDBCConnector.getConnection();
							PreparedStatement statement = cxn.prepareStatement(SELECT_MAX_THREAD_GROUP_DATA_BY_TYPE);)
		{
			statement.setInt(1, userId);
			statement.setString(2, reportType != null ? reportType.toString() : null);

			ResultSet resultSet = statement.executeQuery();
			int count = 0;
			if (resultSet.next())
				count = resultSet.getInt("max_thread_groups");

			return (count);
		}
		catch (Exception exception)
		{
			s_logger.error("Failed to select max thread group records" + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't retrieve user fastThread report data");
		}
	}

	private static String SELECT_SUM_OF_PROBLEMS =
		"SELECT SUM(problems) AS problems FROM ft_report WHERE user_id = ? AND report_type = ?";

	/**
	 * SUM also gives NULL when no rows match, which reads as 0. Example: three matching reports
	 * with 2, 0 and 5 problems return 7. Inactive rows are counted too.
	 */
	public int selectProblemsSumByReportType(int userId, ReportType reportType)
	{
		try (java.sql.Connection cxn = JDBCConnector.getConnection();
							PreparedStatement statement = cxn.prepareStatement(SELECT_SUM_OF_PROBLEMS);)
		{
			statement.setInt(1, userId);
			statement.setString(2, reportType != null ? reportType.toString() : null);

			ResultSet resultSet = statement.executeQuery();
			int count = 0;
			if (resultSet.next())
				count = resultSet.getInt("problems");

			return (count);
		}
		catch (Exception exception)
		{
			s_logger.error("Failed to get sum of problems count records" + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't retrieve user fastThread report data");
		}
	}

	private static String COUNT_NO_OF_REPORT_DATA_BY_USERID_REPORT_TYPE_SQL =
		"SELECT COUNT(*) AS usage_count FROM ft_report WHERE " +
			"report_type= ? AND MONTH(last_updated) = " + "MONTH(CURRENT_DATE()) AND YEAR" +
			"(last_updated) = YEAR(CURRENT_DATE())AND " + "user_id = ? AND status != 'FAILED'";

	/**
	 * Counts reports whose last_updated falls in the database's current calendar month and year,
	 * excluding status FAILED. Checking the year stops the same month of another year from
	 * counting. Because last_updated is used, an older upload changed this month is counted. The
	 * report type is bound first and the user id second, matching the SQL.
	 */
	public int getCurrentMonthReportCountByUserIdAndType(ReportType reportType, int userId)
	{
		try (java.sql.Connection cxn = JDBCConnector.getConnection();
							PreparedStatement statement =
								cxn.prepareStatement(COUNT_NO_OF_REPORT_DATA_BY_USERID_REPORT_TYPE_SQL);)
		{
			statement.setString(1, reportType != null ? reportType.toString() : null);
			statement.setInt(2, userId);

			ResultSet resultSet = statement.executeQuery();
			int usage_count = resultSet.next() ? resultSet.getInt("usage_count") : 0;
			return (usage_count);
		}
		catch (Exception exception)
		{
			s_logger.error("Failed to select records count - " + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't retrieve user report data count");
		}
	}

	private static String COUNT_NO_OF_REPORT_DATA_BY_USERID_SQL = "SELECT COUNT(*) AS usage_count FROM ft_report WHERE "
			+ "report_type = ? AND MONTH(last_updated) = MONTH(CURRENT_DATE()) AND "
			+ "YEAR(last_updated) = YEAR(CURRENT_DATE())AND user_id = ? AND status != 'FAILED'";

	/**
	 * Runs the same SQL text as getCurrentMonthReportCountByUserIdAndType. Only the Java parameter
	 * order differs, with the user id first.
	 */
	public int getCurrentMonthReportCountByUserId(int userId, ReportType reportType)
	{
		try (java.sql.Connection cxn = JDBCConnector.getConnection();
			PreparedStatement statement = cxn.prepareStatement(COUNT_NO_OF_REPORT_DATA_BY_USERID_SQL);)
		{
			statement.setString(1, reportType != null ? reportType.toString() : null);
			statement.setInt(2, userId);

			ResultSet resultSet = statement.executeQuery();
			int usage_count = resultSet.next() ? resultSet.getInt("usage_count") : 0;
			return (usage_count);
		}
		catch (Exception exception)
		{
			s_logger.error("Failed to select records count - " + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't retrieve user report data count");
		}
	}

	/**
	 * The window belongs to the latest bill matching user, status and product. It runs from
	 * MAX(billing_date) inclusive to one month plus one day later, exclusive. Example: a latest
	 * billing_date at midnight on day 10 covers uploads through the end of day 10 of the next
	 * month. With no matching bill, both bounds are NULL and the count is 0.
	 */
	private static String COUNT_NO_OF_REPORT_DATA_BY_USER_BILLING_DATE_SQL = "SELECT COUNT(*) AS usage_count FROM "
			+ "ft_report WHERE report_type = ? "
			+ "AND user_id = ? "
			+ "AND uploaded_date >= ( "
			+ "SELECT MAX(billing_date) "
			+ "FROM bill WHERE user_id = ? "
			+ "AND STATUS = ? AND product = ? "
			+ ") "
			+ "AND uploaded_date < DATE_ADD( "
			+ "( "
			+ "SELECT DATE_ADD(MAX(billing_date), INTERVAL 1 MONTH) "
			+ "FROM bill WHERE user_id = ? "
			+ "AND STATUS = ? AND product = ? "
			+ "), "
			+ "INTERVAL 1 DAY "
			+ ")";

	public int getReportCountByBillingDate(int userId, ReportType reportType, String status, String product)
	{
		try (java.sql.Connection cxn = JDBCConnector.getConnection();
			PreparedStatement statement = cxn.prepareStatement(COUNT_NO_OF_REPORT_DATA_BY_USER_BILLING_DATE_SQL);)
		{
			// Positions 3 to 5 and 6 to 8 feed the two identical bill subqueries, so userId,
			// status and product are each bound twice.
			statement.setString(1, reportType != null ? reportType.toString() : null);
			statement.setInt(2, userId);
			statement.setInt(3, userId);
			statement.setString(4, status);
			statement.setString(5, product);
			statement.setInt(6, userId);
			statement.setString(7, status);
			statement.setString(8, product);

			ResultSet resultSet = statement.executeQuery();
			int usage_count = resultSet.next() ? resultSet.getInt("usage_count") : 0;
			return (usage_count);
		}
		catch (Exception exception)
		{
			s_logger.error("Failed to select records count - " + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't retrieve user report data count");
		}
	}

	private static String UPDATE_TAG_NAME_SQL_BY_ID = "UPDATE ft_report set tags = ?  WHERE id = ?";

	/**
	 * Overwrites the whole tags column with tagName, and null clears it. Returns the number of
	 * rows changed, which is 0 when no report has that id. The id check sits inside the try, so
	 * its exception is replaced by the generic update message, and only after a connection was
	 * opened.
	 */
	public int updateReportTagsById(String tagName, int id)
	{
		try (java.sql.Connection cxn = JDBCConnector.getConnection();
			PreparedStatement statement = cxn.prepareStatement(UPDATE_TAG_NAME_SQL_BY_ID);)
		{
			if (id <= 0)
				throw new IllegalStateException("Id isn't valid!");
			statement.setString(1, tagName);
			statement.setInt(2, id);

			return (statement.executeUpdate());
		}
		catch (Exception exception)
		{
			s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't update User");
		}
	}

	private static String SELECT_TAGS_BY_REPORT_ID_SQL = "SELECT * FROM ft_report WHERE id = ?";

	/**
	 * Returns the whole mapped report for the id, not only its tags, or null when no row has that
	 * id.
	 */
	public FTReport selectTagById(int rid)
	{
		try (java.sql.Connection cxn = JDBCConnector.getConnection();
							PreparedStatement statement = cxn.prepareStatement(SELECT_TAGS_BY_REPORT_ID_SQL);)
		{
			statement.setInt(1, rid);

			ResultSet resultSet = statement.executeQuery();
			FTReport tagNameData = map(resultSet);
			return (tagNameData);
		}
		catch (Exception exception)
		{
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't retrieve user report data");
		}
	}

	private static String SELECT_REPORT_BY_REPORT_ID_SQL = "SELECT * FROM ft_report WHERE file_path = ?";

	/**
	 * Looks the report up by its file_path column rather than by id. If several rows share the
	 * path, map keeps the last one read; no match gives null.
	 */
	public FTReport selectReportById(String fPath)
	{
		try (java.sql.Connection cxn = JDBCConnector.getConnection();
							PreparedStatement statement = cxn.prepareStatement(SELECT_REPORT_BY_REPORT_ID_SQL);)
		{
			statement.setString(1, fPath);

			ResultSet resultSet = statement.executeQuery();
			FTReport tagNameData = map(resultSet);
			return (tagNameData);
		}
		catch (Exception exception)
		{
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't retrieve user report data");
		}
	}

	/**
	 * Builds one FTReport per row in cursor order, so the SQL's ORDER BY decides the list order.
	 * An empty result gives an empty list, never null.
	 */
	public static List<FTReport> mapAll(ResultSet resultSet) throws Exception
	{
		List<FTReport> ftUserReportList = new ArrayList<FTReport>();
		while (resultSet.next())
		{
			FTReport ftReportData = new FTReport();

			ftReportData.setId(resultSet.getInt("id"));
			ftReportData.setUserId(resultSet.getInt("user_id"));
			ftReportData.setoFileName(resultSet.getString("o_file_name"));
			ftReportData.setFilePath(resultSet.getString("file_path"));
			String typeOfReport = resultSet.getString("report_type");
			// valueOf throws if the stored text is NULL or not a constant name, and that aborts
			// the whole list through the caller's catch block.
			ftReportData.setReportType(ReportType.valueOf(typeOfReport));
			ftReportData.setStatus(ReportStatus.fromCode(resultSet.getString("status")));
			ftReportData.setProblems(resultSet.getInt("problems"));
			ftReportData.setThreadDumps(resultSet.getInt("total_thread_dumps"));
			ftReportData.setThreadCount(resultSet.getInt("total_thread_count"));
			ftReportData.setThreadGroups(resultSet.getInt("total_thread_groups"));
			ftReportData.setOrigin(resultSet.getString("origin"));
			ftReportData.setLastUpdated(resultSet.getTimestamp("last_updated"));
			ftReportData.setUploadedDate(resultSet.getTimestamp("uploaded_date"));
			// getBoolean returns false for SQL NULL, so a NULL report_active reads as inactive.
			ftReportData.setReportActive(resultSet.getBoolean("report_active"));
			ftReportData.setTags(resultSet.getString("tags"));

			ftUserReportList.add(ftReportData);
		}
		return (ftUserReportList);
	}

	/**
	 * Uses the same column mapping as mapAll but keeps a single object. The loop reassigns it for
	 * every row, so the last row wins and no rows gives null.
	 */
	public static FTReport map(ResultSet resultSet) throws SQLException
	{
		FTReport ftReportData = null;
		while (resultSet.next())
		{
			ftReportData = new FTReport();

			ftReportData.setId(resultSet.getInt("id"));
			ftReportData.setUserId(resultSet.getInt("user_id"));
			ftReportData.setoFileName(resultSet.getString("o_file_name"));
			ftReportData.setFilePath(resultSet.getString("file_path"));
			String typeOfReport = resultSet.getString("report_type");
			ftReportData.setReportType(ReportType.valueOf(typeOfReport));
			ftReportData.setStatus(ReportStatus.fromCode(resultSet.getString("status")));
			ftReportData.setProblems(resultSet.getInt("problems"));
			ftReportData.setThreadDumps(resultSet.getInt("total_thread_dumps"));
			ftReportData.setThreadCount(resultSet.getInt("total_thread_count"));
			ftReportData.setThreadGroups(resultSet.getInt("total_thread_groups"));
			ftReportData.setOrigin(resultSet.getString("origin"));
			ftReportData.setLastUpdated(resultSet.getTimestamp("last_updated"));
			ftReportData.setUploadedDate(resultSet.getTimestamp("uploaded_date"));
			ftReportData.setReportActive(resultSet.getBoolean("report_active"));
			ftReportData.setTags(resultSet.getString("tags"));
		}
		return (ftReportData);
	}

	private static String DELETE_ALL_USER_REPORT_DATA_SQL = "DELETE FROM ft_report";

	/**
	 * Hard-deletes every row of every user. DBDeleteUtil.canDelete() runs first and outside the
	 * try, so any exception from it reaches the caller unwrapped, before a connection is opened.
	 */
	public void delete()
	{
		DBDeleteUtil.canDelete();

		try (java.sql.Connection cxn = JDBCConnector.getConnection();
							PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_USER_REPORT_DATA_SQL);)
		{
			statement.execute();
		}
		catch (Exception exception)
		{
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, failed to delete user fastThread report data");
		}
	}

	private static String DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL = "DELETE FROM ft_report where user_id = ?";

	/**
	 * Physically removes all of one user's rows, active or not. uid is not checked, so a uid with
	 * no reports simply deletes nothing.
	 */
	public void deleteByUserId(int uid)
	{
		try (java.sql.Connection cxn = JDBCConnector.getConnection();
							PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL);)
		{
			statement.setInt(1, uid);
			statement.execute();
		}
		catch (Exception exception)
		{
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, failed to delete fastThread report data.");
		}
	}

	private static String SOFTDELETE_FT_REPORT_BY_USERID_AND_ID =
		"UPDATE ft_report SET report_active = FALSE WHERE id = ? AND user_id = ?";

	/**
	 * Soft delete: the row stays and only report_active becomes FALSE. Because both id and user_id
	 * must match, a report owned by another user is left unchanged without any error.
	 */
	public void delete(int userId, int reportId)
	{
		try (java.sql.Connection cxn = JDBCConnector.getConnection();
			PreparedStatement statement = cxn.prepareStatement(SOFTDELETE_FT_REPORT_BY_USERID_AND_ID);)
		{
			// Bound in SQL order, report id first, which is the reverse of the parameter order in
			// the signature.
			statement.setInt(1, reportId);
			statement.setInt(2, userId);
			statement.execute();
		}
		catch (Exception exception)
		{
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, failed to delete report");
		}
	}

	/**
	 * String.format fills %s with one ? per id before the statement is prepared, and the ids
	 * themselves are still bound as parameters.
	 */
	private static String SOFT_DELETE_FT_REPORT = "UPDATE ft_report SET report_active = FALSE WHERE user_id = ? AND id IN (%s)";

	public void deleteReports(int userId, List<Integer> reportIds)
	{
		if(userId < 1)
			throw new IllegalStateException("User Id is not valid");

		// An empty list would format to "IN ()", so it is rejected before any connection is
		// opened. A null list throws NullPointerException here, outside the try.
		if (reportIds.size() == 0)
			throw new IllegalStateException("Report Id list is empty while deleting report(s)");

		// Example: ids [4, 9, 12] give "id IN (?,?,?)", with userId at position 1 and the ids at
		// positions 2, 3 and 4.
		String query = String.format(SOFT_DELETE_FT_REPORT, getPrepareStatementPlaceholder(reportIds.size()));

		try (java.sql.Connection cxn = JDBCConnector.getConnection();
							PreparedStatement statement = cxn.prepareStatement(query);)
		{
			statement.setInt(1, userId);
			setValues(statement, reportIds);
			statement.execute();
		}
		catch (Exception exception)
		{
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, failed to delete fasthread report(s)");
		}
	}

	/**
	 * Joins length copies of "?" with commas, so 3 gives "?,?,?".
	 */
	public static String getPrepareStatementPlaceholder(int length)
	{
		return String.join(",", Collections.nCopies(length, "?"));
	}

	/**
	 * Starts at position 2 because position 1 holds the user id in SOFT_DELETE_FT_REPORT, so it
	 * fits only statements laid out that way. A null element fails when it is unboxed for setInt.
	 * Returns the same statement it was given.
	 */
	public static PreparedStatement setValues(PreparedStatement preparedStatement,
		List<Integer> values) throws SQLException
	{
		for (int i = 0; i < values.size(); i++)
		{
			preparedStatement.setInt(i + 2, values.get(i));
		}
		return preparedStatement;
	}
}
