/*
 * Integration tests of OrgDAO and UserOrgDAO against the database. The first test walks one org
 * through insert, select, rename and delete. The second builds two orgs and three user–org
 * mappings and checks the join queries, admin counts, invitation updates and API-key lookup.
 * Refused inserts are expected as an IllegalStateException with a fixed message.
 */
package com.renvalor.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renvalor.WebTestSupport;
import com.renvalor.entity.Org;
import com.renvalor.entity.UserOrg;

import java.util.List;

import org.junit.Test;

public class OrgDAOTest {

    private final OrgDAO orgDAO = new OrgDAO();
    private final UserOrgDAO userOrgDAO = new UserOrgDAO();

    @Test
    public void orgsAreInsertedSelectedRenamedAndDeleted() {
        // nanoTime keeps the name unique across runs, so selectByOrgName finds this row.
        int orgId = orgDAO.insert("acme-" + System.nanoTime(), 5, 7);
        Org org = orgDAO.selectByOrgId(orgId);
        assertEquals(5, org.getACMonthlyLimit());
        assertEquals(7, org.getICMonthlyLimit());
        assertEquals(orgId, orgDAO.selectByOrgName(org.getOrgName()).getOrgId());

        orgDAO.updateOrgNameByOrgId("renamed-" + orgId, orgId);
        // selectLatestOrgName takes a full SQL statement rather than an id.
        assertEquals("renamed-" + orgId, orgDAO.selectLatestOrgName("SELECT org_name FROM org WHERE org_id = " + orgId));
        orgDAO.deleteByOrgId(orgId);
        assertNull(orgDAO.selectByOrgId(orgId));
        try {
            // A blank name must be refused.
            orgDAO.insert(" ", 0, 0);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Sorry, couldn't insert the org", e.getMessage());
        }
    }

    @Test
    public void membershipsJoinOrgAndUserData() throws Exception {
        int adminId = WebTestSupport.insertUser("org-admin@mail.example", "x", true);
        int memberId = WebTestSupport.insertUser("org-member@mail.example", "x", false);
        int orgId = orgDAO.insert("joined-org", 1, 2);
        int laterOrgId = orgDAO.insert("later-org", 0, 0);
        userOrgDAO.insert(adminId, orgId, true, "n/a");
        userOrgDAO.insert(memberId, orgId, false, "INVITED");
        // The pause places the third mapping after the first two in time, and the latest-org
        // assertion below relies on that.
        Thread.sleep(5);
        userOrgDAO.insert(adminId, laterOrgId, false, "INVITED");

        assertEquals(2, userOrgDAO.selectByUserId(adminId).size());
        assertEquals(adminId, userOrgDAO.selectAllJoinedDataByUserId(adminId).get(0).getUserOrg().getUserId());
        Org joined = userOrgDAO.selectJoinedDataByUserIdOrgId(adminId, orgId);
        assertEquals("joined-org", joined.getOrgName());
        assertTrue(joined.getUserOrg().isYCAdmin());
        assertEquals("n/a", joined.getUserOrg().getInvitationStatus());
        // Expected to return laterOrgId, the org of the admin's newest mapping.
        assertEquals(laterOrgId, userOrgDAO.selectJoinedLatestDataByUserId(adminId).getOrgId());

        assertEquals(1, userOrgDAO.findTotalAdminCountByUser(orgId, true));
        List<Org> administered = userOrgDAO.selectOrgDataByUserId(adminId);
        // Only orgId appears, where adminId is admin; the mapping to laterOrgId has the admin flag
        // false.
        assertEquals(1, administered.size());
        assertEquals(orgId, administered.get(0).getOrgId());
        // One of the admin's two mappings is expected here, with the INVITED one to later-org left
        // out.
        assertEquals(1, userOrgDAO.selectOrgDataByUserIdOnDashboard(adminId).size());

        userOrgDAO.updateInvitationStatusByUserIdOrgId("ACCEPTED", memberId, orgId);
        List<UserOrg> members = userOrgDAO.selectJoinedDataByOrgId(orgId);
        assertEquals(2, members.size());
        UserOrg member = members.stream().filter(m -> "org-member@mail.example".equals(m.getEmail())).findFirst().get();
        assertEquals("ACCEPTED", member.getInvitationStatus());
        assertEquals("Test", member.getName());
        // Once ACCEPTED, the member's mapping is expected on the dashboard too.
        assertEquals(1, userOrgDAO.selectOrgDataByUserIdOnDashboard(memberId).size());

        WebTestSupport.update("INSERT INTO api_access (user_id, api_key) VALUES (?, ?)", memberId, "org-key-" + memberId);
        // The API key in api_access leads through the member's mapping to orgId.
        assertEquals(orgId, userOrgDAO.selectJoinedDataByAPIKey("org-key-" + memberId).getOrgId());

        userOrgDAO.deleteByUserIdOrgId(memberId, orgId);
        // Only the admin's mapping to orgId remains.
        assertEquals(1, userOrgDAO.selectByOrgId(orgId).size());
        try {
            // User id 0 must be refused.
            userOrgDAO.insert(0, orgId, false, "n/a");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Sorry, couldn't insert the user cloud org mapping data", e.getMessage());
        }
    }
}
