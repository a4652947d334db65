/*
 * Reads and writes rows of the org table, with each method taking its own connection from
 * JDBCConnector and closing it through try-with-resources. Most statements are fixed parameterized
 * SQL, but selectLatestOrgName runs whatever query the caller passes. The select methods share map
 * and mapAll to turn result rows into Org objects. Failures inside the database calls are logged
 * with details and rethrown as an IllegalStateException with a short user-facing message.
 */
package com.renvalor.dao;

import com.renvalor.entity.Org;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OrgDAO {
	
    public static final Logger s_logger = LogManager.getLogger(OrgDAO.class);
	
	// INSERT
	
	private static String INSERT_ORG = "INSERT INTO org (org_name, ac_monthly_limit, ic_monthly_limit) VALUES (?, ?, ?)";
	
	/**
	 * Delegates to the field-wise insert; the Org's own id is not read, and the new id is
	 * returned.
	 */
	public int insert(Org o) {
		return insert(o.getOrgName(), o.getACMonthlyLimit(), o.getICMonthlyLimit());
	}
	
	/**
	 * Returns the generated org_id. The name check runs after the connection is opened, and like
	 * any other error it is caught below, so an invalid name surfaces as the generic insert
	 * failure message.
	 */
	public int insert(String orgName, int acMonthlyLimit, int icMonthlyLimit) {

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement ps = cxn.prepareStatement(INSERT_ORG, Statement.RETURN_GENERATED_KEYS)) {

			if (!StringUtil.isValid(orgName))  throw new IllegalStateException("Org name isn't valid!");

			// counter walks the placeholders in the order they appear in INSERT_ORG, so the
			// setters must stay in that column order.
			int counter = 1;
            ps.setString(counter++,  orgName);
            ps.setInt(counter++,   acMonthlyLimit);
            ps.setInt(counter++,   icMonthlyLimit);

            ps.execute();

            int orgId = -1;

            // A statement that yields no generated key is treated as a failed insert.
            try (ResultSet rs = ps.getGeneratedKeys()) {
	            if (rs.next()) {
	                orgId = rs.getInt(1);
	            } else {
	            	throw new IllegalStateException("Sorry, couldn't insert the org");
	            }
            }

            return orgId;
            
        } catch (Exception e) {
            
        	String errMsg = "Failed to insert cloud. orgName: " + orgName + ". Due to:  " + ExceptionUtil.getDetails(e);
        	s_logger.error(errMsg);
        	throw new IllegalStateException("Sorry, couldn't insert the org");
        }
	}
	
	
	// SELECT
	
	private static String SELECT_ORG_BY_ORG_ID_SQL = "SELECT * from org where org_id = ?";
	
	/**
	 * Returns null when no row has this id, because map reads at most one row.
	 */
	public Org selectByOrgId(int orgId) {

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement ps = cxn.prepareStatement(SELECT_ORG_BY_ORG_ID_SQL); ) {
			
			ps.setInt(1, orgId);

            try (ResultSet rs = ps.executeQuery()) {
                return map(rs);
            }
            
       } catch (Exception e) {
            String errMsg = "Failed to select org by org id - " + ExceptionUtil.getDetails(e);
            s_logger.error(errMsg);
            throw new IllegalStateException("Sorry, couldn't retrieve org data");
       }
	}
	
	private static String SELECT_ORG_BY_ORG_NAME_SQL = "SELECT * from org where org_name = ?";
	
	/**
	 * If several orgs share the name, only the first row returned is mapped.
	 */
	public Org selectByOrgName(String orgName) {

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement ps = cxn.prepareStatement(SELECT_ORG_BY_ORG_NAME_SQL); ) {
			
			int counter = 1;
            ps.setString(counter++, orgName);

            try (ResultSet rs = ps.executeQuery()) {
                return map(rs);
            }
            
       } catch (Exception e) {
            String errMsg = "Failed to select org by org name - " + ExceptionUtil.getDetails(e);
            s_logger.error(errMsg);
            throw new IllegalStateException("Sorry, couldn't retrieve org data");
       }
	}
	
	/**
	 * Runs the caller's SQL as given, with no parameters, and the result must have an org_name
	 * column. The loop returns on its first row, so the method yields the first row's name, or
	 * null when the query finds nothing.
	 */
	public String selectLatestOrgName(String query) {

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement ps = cxn.prepareStatement(query); ) {
			
            try (ResultSet rs = ps.executeQuery()) {
            	while (rs.next()) {
            		return rs.getString("org_name");
            	}
            }
            
       } catch (Exception e) {
            String errMsg = "Failed to select latest org - " + ExceptionUtil.getDetails(e);
            s_logger.error(errMsg);
            throw new IllegalStateException("Sorry, couldn't retrieve org cloud");
       }
		
		return null;
	}
	 
	private static String SELECT_ALL_ORG_SQL = "SELECT * from org";
	
	/**
	 * Returns an empty list, not null, when the table has no rows.
	 */
	public List<Org> selectAll() {

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement ps = cxn.prepareStatement(SELECT_ALL_ORG_SQL); ) {
			
            try (ResultSet rs = ps.executeQuery()) {
                return mapAll(rs);
            }
            
        } catch (Exception e) {
            String errMsg = "Failed to select all org - " + ExceptionUtil.getDetails(e);
            s_logger.error(errMsg);
            throw new IllegalStateException("Sorry, couldn't retrieve org data");
        }
	}
	
	
	// UPDATE
	
	private static String UPDATE_ORG_NAME_SQL_BY_ORGID = "UPDATE org set org_name = ?  WHERE org_id = ?";
	
	/**
	 * Returns the affected row count, which is 0 when no org has this id.
	 */
	public int updateOrgNameByOrgId(String orgName, int orgId) {

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement ps = cxn.prepareStatement(UPDATE_ORG_NAME_SQL_BY_ORGID); ) {
			
			int counter = 1;
            ps.setString(counter++, orgName);
            ps.setInt(counter++, orgId);

            return ps.executeUpdate();

        } catch (Exception e) {
            String errMsg = "Failed to update org name column " + ExceptionUtil.getDetails(e);
            s_logger.error(errMsg);
            throw new IllegalStateException("Sorry, couldn't update org name column");
        }
	}
	
	
	// DELETE
	
	private static String DELETE_ORG_BY_ORG_ID_SQL = "DELETE from org where org_id = ?";
	
	/**
	 * A missing id deletes nothing and raises no error.
	 */
	public void deleteByOrgId(int orgId) {

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement ps = cxn.prepareStatement(DELETE_ORG_BY_ORG_ID_SQL); ) {
			
            int counter = 1;
            ps.setInt(counter++, orgId);

            ps.execute();

        } catch (Exception e) {
            String errMsg = "Failed to delete records by org id - " + ExceptionUtil.getDetails(e);
            s_logger.error(errMsg);
            throw new IllegalStateException("Sorry, couldn't delete org data");
       }
	}
	
	private static String DELETE_ALL_ORG_SQL = "DELETE FROM org";
	
	/**
	 * DBDeleteUtil.canDelete() runs before any connection is opened and outside the try, so
	 * anything it throws reaches the caller without the wrapping below; the DELETE runs only if it
	 * returns normally.
	 */
	public void delete() {
		
		DBDeleteUtil.canDelete();

	     try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement ps = cxn.prepareStatement(DELETE_ALL_ORG_SQL); ) {

	            ps.execute();

	    } catch (Exception e) {
            String errMsg = "Failed to delete records: " + ExceptionUtil.getDetails(e);
            s_logger.error(errMsg);
            throw new IllegalStateException("Sorry, failed to delete all org");
	    }
	}
	
	
	// UTILITY
	
	protected static Org map(ResultSet rs) throws Exception {
		
		Org o = null;

		// Advances the cursor once, so callers get only the first row, or null when there are no
		// rows.
		if (rs.next()) {
			o = new Org();

			o.setOrgId(rs.getInt("org_id"));
			o.setOrgName(rs.getString("org_name"));
			o.setACMonthlyLimit(rs.getInt("ac_monthly_limit"));
			o.setICMonthlyLimit(rs.getInt("ic_monthly_limit"));
		}
		return o;
	}
	 
	public static List<Org> mapAll(ResultSet rs) throws Exception {
		
		// These column reads match map, so any change to the org columns must be made in both.
		List<Org> orgs = new ArrayList<Org>();

		while (rs.next()) {
			Org o = new Org();

			o.setOrgId(rs.getInt("org_id"));
			o.setOrgName(rs.getString("org_name"));
			o.setACMonthlyLimit(rs.getInt("ac_monthly_limit"));
			o.setICMonthlyLimit(rs.getInt("ic_monthly_limit"));
			
			orgs.add(o);
		}
		return orgs;
	}
}
