/*
 * Stores and reads per-organisation monitoring thresholds (GC pause time, GC throughput, CPU,
 * memory, disk, thread CPU and a generic-error flag) in the ycc_threshold table, one row per
 * org_id and app_name pair. A row whose app_name is NULL serves as the organisation-wide
 * ("global") row, and separate SQL strings use `IS ?` or `IS NULL` to reach it. Each public method
 * opens its own connection from JDBCConnector, binds parameters into one prepared statement and
 * closes both through try-with-resources. The shared map and mapAll turn result rows into
 * YCThreshold objects. Failures are logged and rethrown as IllegalStateException, except in
 * selectGenericErrorByOrgId, which falls back to false.
 */
package com.renvalor.dao;

import com.renvalor.entity.YCThreshold;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCThresholdDAO {

	public static final Logger s_logger = LogManager.getLogger(YCThresholdDAO.class);

	// Column Names
	public static final String ORG_ID = "org_id";
	/**
	 * The SQL strings below use these values verbatim as column names, so each must match the
	 * table's schema spelling exactly.
	 */
	public static final String APP_NAME = "app_name";
	public static final String GC_PAUSE_TIME = "gc_pause_time";
	public static final String GC_THROUGHPUT = "gc_throughput";
	public static final String CPU_PERCENTAGE = "cpu_percentage";
	public static final String DISK_PERCENTAGE = "disk_percentage";
	public static final String MEMORY_PERCENTAGE = "memory_percentage";
	public static final String THREAD_CPU_PERCENTAGE = "thread_cpu_percenatge";
	public static final String GENERIC_ERROR = "genric_error";

	// All the insert queries
	private static String INSERT_THRESHOLD_DATA_SQL = "INSERT INTO " + "ycc_threshold" + " (" + ORG_ID + ", "
			+ APP_NAME + ", " + GC_PAUSE_TIME + ", " + GC_THROUGHPUT + ", " + CPU_PERCENTAGE + ", " + MEMORY_PERCENTAGE
			+ ", " + DISK_PERCENTAGE + ", " + THREAD_CPU_PERCENTAGE + ", " + GENERIC_ERROR + ", "
			+ "last_updated" + ")" + " VALUES " + "(?, ?, ?, ?, ?, ?, ?, ?, ?, now())";

	/**
	 * Returns the executeUpdate row count, 1 for a newly inserted row; last_updated is filled by
	 * the database's now() rather than a parameter.
	 */
	public int insert(int orgId, String appName, String gcPauseTime, String gcThroughput, String cpu, String memory,
			String disk, String threadCpu, boolean genricerror) {
		// This check runs outside the try block, so a negative id fails before any connection is
		// opened and is not wrapped by the catch below; an orgId of 0 is accepted.
		if (orgId < 0) {
			throw new IllegalStateException("Org Id can not be less than 0");
		}

		try (Connection connection = JDBCConnector.getConnection()) {
			try (PreparedStatement preparedStatement = connection.prepareStatement(INSERT_THRESHOLD_DATA_SQL)) {
				preparedStatement.setInt(1, orgId);
				preparedStatement.setString(2, appName);
				preparedStatement.setString(3, gcPauseTime);
				preparedStatement.setString(4, gcThroughput);
				// Bind order follows the column list in INSERT_THRESHOLD_DATA_SQL (cpu, memory,
				// disk), not the parameter order of insert.
				preparedStatement.setString(5, cpu);
				preparedStatement.setString(6, memory);
				preparedStatement.setString(7, disk);
				preparedStatement.setString(8, threadCpu);
				preparedStatement.setBoolean(9, genricerror);
				return preparedStatement.executeUpdate();
			}
		} catch (Exception ex) {
			s_logger.error("Failed to insert threshold data. : " + orgId + ", " + gcPauseTime + ", " + gcThroughput
					+ ", because of: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't insert the threshold data");
		}
	}

	// All the select queries
	private static String SELECT_THRESHOLD_SQL = "SELECT * from " + "ycc_threshold" + " WHERE " + ORG_ID
			+ " = ? AND " + APP_NAME + " = ?";
	/**
	 * Uses `app_name = ?`, so a null appname compares as SQL NULL and matches no row; the result
	 * is then null. The global row is read through selectByOrgIdForGlobal.
	 */
	public YCThreshold selectByOrgId(int orgId, String appname) {
		try (Connection connection = JDBCConnector.getConnection()) {
			try (PreparedStatement preparedStatement = connection.prepareStatement(SELECT_THRESHOLD_SQL)) {
				preparedStatement.setInt(1, orgId);
				preparedStatement.setString(2, appname);
				ResultSet resultSet = preparedStatement.executeQuery();
				return map(resultSet);
			}
		} catch (Exception ex) {
			s_logger.error("Failed to select records " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't retrieve threshold data.");
		}
	}
	
	// This will query and fetch Global threshold
	private static String SELECT_THRESHOLD_SQL_Global = "SELECT * from " + "ycc_threshold" + " WHERE " + ORG_ID
			+ " = ? AND " + APP_NAME + " IS ?";
	/**
	 * Binding a null appname turns the predicate into `app_name IS NULL`, which selects the
	 * organisation-wide row.
	 */
	public YCThreshold selectByOrgIdForGlobal(int orgId, String appname) {
		try (Connection connection = JDBCConnector.getConnection()) {
			try (PreparedStatement preparedStatement = connection.prepareStatement(SELECT_THRESHOLD_SQL_Global)) {
				preparedStatement.setInt(1, orgId);
				preparedStatement.setString(2, appname);
				ResultSet resultSet = preparedStatement.executeQuery();
				return map(resultSet);
			}
		} catch (Exception ex) {
			s_logger.error("Failed to select records " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't retrieve threshold data.");
		}
	}
	private static String SELECT_GENERIC_ERROR_SQL = "SELECT " + GENERIC_ERROR + " from " + "ycc_threshold" + " WHERE " + ORG_ID
			+ " = ? AND " + APP_NAME + " IS NULL";

	/**
	 * Reads the flag only from the org's NULL-app_name row. A missing row gives false, a SQL NULL
	 * value gives false through getBoolean, and any exception is logged and also gives false
	 * instead of propagating.
	 */
	public Boolean selectGenericErrorByOrgId(int orgId) {
		try (Connection connection = JDBCConnector.getConnection()) {
			try (PreparedStatement preparedStatement = connection.prepareStatement(SELECT_GENERIC_ERROR_SQL)) {
				preparedStatement.setInt(1, orgId);
				ResultSet resultSet = preparedStatement.executeQuery();
				if (!resultSet.next()) {
					return Boolean.FALSE;
				}
				return resultSet.getBoolean(GENERIC_ERROR);
			}
		} catch (Exception ex) {
			s_logger.error("Failed to select records " + ExceptionUtil.getDetails(ex));
			return Boolean.FALSE;
		}
	}
	
	private static String SELECT_ALL_THRESHOLD_SQL = "SELECT * from " + "ycc_threshold" + " WHERE " + ORG_ID
			+ " = ?";

	/**
	 * Returns every row of the org, including its global row, as a list that is empty rather than
	 * null when nothing matches.
	 */
	public List<YCThreshold> select(int orgId) {
		try (Connection connection = JDBCConnector.getConnection()) {
			try (PreparedStatement preparedStatement = connection.prepareStatement(SELECT_ALL_THRESHOLD_SQL)) {
				preparedStatement.setInt(1, orgId);
				ResultSet resultSet = preparedStatement.executeQuery();
				return mapAll(resultSet);
			}
		} catch (Exception ex) {
			s_logger.error("Failed to select all threshold records " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't retrieve all threshold data.");
		}
	}

	/**
	 * Builds a fresh YCThreshold for each row and keeps them in result-set order; the caller owns
	 * and closes the ResultSet.
	 */
	public static List<YCThreshold> mapAll(ResultSet resultSet) throws SQLException {

		List<YCThreshold> thresholds = new ArrayList<YCThreshold>();
		while (resultSet.next()) {
			YCThreshold threshold = new YCThreshold();
			threshold.setOrgId(resultSet.getInt(ORG_ID));
			threshold.setAppName(resultSet.getString(APP_NAME));
			threshold.setGcPauseTimeLimit(resultSet.getString(GC_PAUSE_TIME));
			threshold.setGcThroughputLimit(resultSet.getString(GC_THROUGHPUT));
			threshold.setCpuPercentageLimit(resultSet.getString(CPU_PERCENTAGE));
			threshold.setMemoryPercentageLimit(resultSet.getString(MEMORY_PERCENTAGE));
			threshold.setDiskPercentageLimit(resultSet.getString(DISK_PERCENTAGE));
			threshold.setThreadCpuPercentage(resultSet.getString(THREAD_CPU_PERCENTAGE));
			threshold.setGenericError(resultSet.getBoolean(GENERIC_ERROR));
			
			thresholds.add(threshold);
		}
		return thresholds;
	}

	/**
	 * Returns null when the result set is empty. Every row overwrites the same object, so with
	 * several matching rows the last row's values win: two rows with cpu "70" then "80" yield
	 * "80".
	 */
	public static YCThreshold map(ResultSet resultSet) throws SQLException {
		YCThreshold threshold = new YCThreshold();
		// Stays false until at least one row is read; it is the only way to tell an empty result
		// from a row whose columns are all null.
		boolean found = Boolean.FALSE;

		while (resultSet.next()) {
			found = Boolean.TRUE;
			threshold.setOrgId(resultSet.getInt(ORG_ID));
			threshold.setAppName(resultSet.getString(APP_NAME));
			threshold.setGcPauseTimeLimit(resultSet.getString(GC_PAUSE_TIME));
			threshold.setGcThroughputLimit(resultSet.getString(GC_THROUGHPUT));
			threshold.setCpuPercentageLimit(resultSet.getString(CPU_PERCENTAGE));
			threshold.setMemoryPercentageLimit(resultSet.getString(MEMORY_PERCENTAGE));
			threshold.setDiskPercentageLimit(resultSet.getString(DISK_PERCENTAGE));
			threshold.setThreadCpuPercentage(resultSet.getString(THREAD_CPU_PERCENTAGE));
			threshold.setGenericError(resultSet.getBoolean(GENERIC_ERROR));
		}
		if (found) {
			return threshold;
		}
		return null;
	}

	// All the update Queries
	private static String UPDATE_THRESHOLD_DATA_SQL = "UPDATE " + "ycc_threshold" + " set " + GC_PAUSE_TIME
			+ " = ?, " + GC_THROUGHPUT + " = ?, " + CPU_PERCENTAGE + " = ?, " + MEMORY_PERCENTAGE
			+ " = ?, " + DISK_PERCENTAGE + " = ? ," + " " + THREAD_CPU_PERCENTAGE + " = ? WHERE " + ORG_ID + " = ? and " + APP_NAME + " = ?";
	/**
	 * Each of these clears one threshold column for a single org and app, leaving the row and its
	 * other limits in place; getSoftDeleteQuery picks among them.
	 */
	public static final String UPDATE_GC_PAUSE = "UPDATE `ycc_threshold` SET `gc_pause_time` = null WHERE (`org_id` = ? and `app_name` = ?)";
	public static final String UPDATE_GC_THROUGHPUT = "UPDATE `ycc_threshold` SET `gc_throughput` = null WHERE (`org_id` = ? and `app_name` = ?)";
	public static final String UPDATE_DISK = "UPDATE `ycc_threshold` SET `disk_percentage` = null WHERE (`org_id` = ? and `app_name` = ?)";
	public static final String UPDATE_CPU = "UPDATE `ycc_threshold` SET `cpu_percentage` = null WHERE (`org_id` = ? and `app_name` = ?)";
	public static final String UPDATE_MEMORY = "UPDATE `ycc_threshold` SET `memory_percentage` = null WHERE (`org_id` = ? and `app_name` = ?)";
	public static final String UPDATE_THREAD_CPU = "UPDATE `ycc_threshold` SET "+THREAD_CPU_PERCENTAGE +" = null WHERE (`org_id` = ? and `app_name` = ?)";

	/**
	 * Callers pass disk, memory, cpu in that order here, unlike updateByOrgIdGlobal, which takes
	 * cpu, memory, disk. The body rebinds them to the SQL slot order. A zero return means no row
	 * matched; no row is created.
	 */
	public int updateByOrgId(String gcPause, String gcThroughput, String disk, String memory, String cpu, String threadCpu, int orgId, String appName) {
		try (Connection connection = JDBCConnector.getConnection()) {
			try (PreparedStatement preparedStatement = connection.prepareStatement(UPDATE_THRESHOLD_DATA_SQL)) {
				preparedStatement.setString(1, gcPause);
				preparedStatement.setString(2, gcThroughput);
				preparedStatement.setString(3, cpu);
				preparedStatement.setString(4, memory);
				preparedStatement.setString(5, disk);
				preparedStatement.setString(6, threadCpu);
				preparedStatement.setInt(7, orgId);
				preparedStatement.setString(8, appName);
				return preparedStatement.executeUpdate();
			}
		} catch (Exception e) {
			s_logger.error("Failed to update threshold data");
			throw new IllegalStateException("Sorry, couldn't update the threshold data");
		}
	}

	/**
	 * Nulls one threshold column chosen by modifyApplication. A name that Threshold.valueOf
	 * rejects throws before the try block, so it escapes unwrapped rather than as
	 * IllegalStateException.
	 */
	public int updateAppSettingsRows(int orgId, String appName, String modifyApplication) {
		String softDeleteQuery = getSoftDeleteQuery(modifyApplication);
		try (Connection connection = JDBCConnector.getConnection()) {
			try (PreparedStatement preparedStatement = connection.prepareStatement(softDeleteQuery)) {
				preparedStatement.setInt(1, orgId);
				preparedStatement.setString(2, appName);
				return preparedStatement.executeUpdate();
			}
		} catch (Exception e) {
			s_logger.error("Failed to update threshold data");
			throw new IllegalStateException("Sorry, couldn't update the threshold data");
		}
	}
	
	/**
	 * Maps a Threshold constant name to its column-clearing statement, e.g. "CPU_PERCENTAGE" to
	 * UPDATE_CPU; any constant without a case returns null.
	 */
	public String getSoftDeleteQuery(String modifyApplication) {
		Threshold threshold = Threshold.valueOf(modifyApplication);
		switch (threshold) {
		case CPU_PERCENTAGE:
			return UPDATE_CPU;
		case MEMORY_PERCENTAGE:
			return UPDATE_MEMORY;
		case DISK_PERCENTAGE:
			return UPDATE_DISK;
		case GC_MAX_PAUSE_TIME:
			return UPDATE_GC_PAUSE;
		case GC_THROUGHPUT_PERCENTAGE:
			return UPDATE_GC_THROUGHPUT;
		case THREAD_CONSISTENT_CPU_PERCENTAGE:
			return UPDATE_THREAD_CPU;
		default:
			return null;
		}
	}

	/**
	 * Same column order as UPDATE_THRESHOLD_DATA_SQL, but with `app_name IS ?`, so a null appName
	 * updates the organisation-wide row.
	 */
	private static String UPDATE_THRESHOLD_DATA_SQL_GLOBAL = "UPDATE " + "ycc_threshold" + " set " + GC_PAUSE_TIME
			+ " = ?, " + GC_THROUGHPUT + " = ?, " + CPU_PERCENTAGE + " = ?, " + MEMORY_PERCENTAGE
			+ " = ?, " + DISK_PERCENTAGE + " = ?, " + THREAD_CPU_PERCENTAGE + " = ? WHERE (" + ORG_ID + " = ? and " + APP_NAME + " IS ?)";
	/**
	 * Returns the number of rows changed; 0 when the org has no matching row, since nothing is
	 * inserted here.
	 */
	public int updateByOrgIdGlobal(String gcPause, String gcThroughput, String cpu, String memory, String disk, String threadCpu , int orgId, String appName) {
		try (Connection connection = JDBCConnector.getConnection()) {
			try (PreparedStatement preparedStatement = connection
					.prepareStatement(UPDATE_THRESHOLD_DATA_SQL_GLOBAL)) {
				preparedStatement.setString(1, gcPause);
				preparedStatement.setString(2, gcThroughput);
				preparedStatement.setString(3, cpu);
				preparedStatement.setString(4, memory);
				preparedStatement.setString(5, disk);
				preparedStatement.setString(6, threadCpu);
				preparedStatement.setInt(7, orgId);
				preparedStatement.setString(8, appName);
				return preparedStatement.executeUpdate();
			}
		} catch (Exception e) {
			s_logger.error("Failed to update threshold data");
			throw new IllegalStateException("Sorry, couldn't update the threshold data");
		}
	}

	// All the delete queries
	private static String DELETE_THRESHOLD_DATA_SQL = "DELETE FROM " + "ycc_threshold";

	/**
	 * Removes every row in the table for all organisations, not just one org.
	 */
	public void delete() {
		// Called before any connection is opened, so anything it throws stops the delete before
		// the table is touched.
		DBDeleteUtil.canDelete();
		try (Connection connection = JDBCConnector.getConnection()) {
			try (PreparedStatement preparedStatement = connection.prepareStatement(DELETE_THRESHOLD_DATA_SQL)) {
				preparedStatement.execute();
			}
		} catch (Exception ex) {
			s_logger.error("Failed to delete threshold data");
			throw new IllegalStateException("Sorry, couldn't delete the threshold data");
		}
	}

	private static String DELETE_THRESHOLD_DATA_BY_USER_ID_SQL = "DELETE FROM " + "ycc_threshold"
			+ " WHERE " + ORG_ID + " = ?";

	/**
	 * Removes all of the org's rows, both per-application and global; no count is returned because
	 * execute is used.
	 */
	public void deleteByOrgId(int orgId) {
		try (Connection connection = JDBCConnector.getConnection()) {
			try (PreparedStatement preparedStatement = connection
					.prepareStatement(DELETE_THRESHOLD_DATA_BY_USER_ID_SQL)) {
				preparedStatement.setInt(1, orgId);
				preparedStatement.execute();
			}
		} catch (Exception ex) {
			s_logger.error("Failed to delete threshold data by org id");
			throw new IllegalStateException("Sorry, couldn't delete the threshold data by org id");
		}
	}
	
	private static String DELETE_THRESHOLD_DATA_BY_USER_ID_SQL_APPNAME = "DELETE FROM "+ "ycc_threshold"
			+ " WHERE ("+ ORG_ID + " = ? and "+ APP_NAME +" = ?)";

	
	/**
	 * Returns the deleted row count. With `app_name = ?`, a null appName deletes nothing, so the
	 * global row survives this call.
	 */
	public int deleteByOrgId(int orgId, String appName) {
		try (Connection connection = JDBCConnector.getConnection()) {
			try (PreparedStatement preparedStatement = connection
					.prepareStatement(DELETE_THRESHOLD_DATA_BY_USER_ID_SQL_APPNAME)) {
				preparedStatement.setInt(1, orgId);
				preparedStatement.setString(2, appName);
				return preparedStatement.executeUpdate();
			}
		} catch (Exception ex) {
			s_logger.error("Failed to delete threshold data by org id");
			throw new IllegalStateException("Sorry, couldn't delete the threshold data by org id");
		}
	}
}
