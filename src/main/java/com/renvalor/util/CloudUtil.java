/*
 * Keeps the user's current Org in the HTTP session, tells which kind of instance this process runs
 * as from the instanceType setting, and creates an org with its first member.
 */
package com.renvalor.util;

import com.renvalor.dao.OrgDAO;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CloudUtil {

    private static final Logger s_logger = LogManager.getLogger(CloudUtil.class);

    public static final String ORG = "org";
    public static final String INSTANCE_TYPE = "instanceType";
    public static final String DASHBOARD = "dashboard";
    public static final String RECEIVER = "receiver";
    public static final String INVITATION_STATUS_NA = "n/a";

    public static Org getOrg(HttpServletRequest request) {
        // Passing false avoids creating a session just to read; no session or no attribute gives
        // null.
        HttpSession session = request.getSession(false);
        return session != null ? (Org) session.getAttribute(ORG) : null;
    }

    public static void setOrgInSession(Org org, HttpServletRequest request) {
        request.getSession(true).setAttribute(ORG, org);
    }

    public static boolean isDashboardInstance() {
        // Case-insensitive; an unset instanceType makes both this and isReceiverInstance false.
        return DASHBOARD.equalsIgnoreCase(System.getProperty(INSTANCE_TYPE));
    }

    public static boolean isReceiverInstance() {
        return RECEIVER.equalsIgnoreCase(System.getProperty(INSTANCE_TYPE));
    }

    /**
     * Creates an org for the user, with the user as its admin.
     */
    public static int createOrg(User user) {
        // The org must be inserted first, since the id it returns keys the membership row; its
        // name is the user's email prefix.
        int orgId = new OrgDAO().insert(user.getEmailPrefix(), 0, 0);
        new UserOrgDAO().insert(user.getUserId(), orgId, Boolean.TRUE, INVITATION_STATUS_NA);
        s_logger.info("Org " + orgId + " created for the user " + user.getUserId());
        return orgId;
    }
}
