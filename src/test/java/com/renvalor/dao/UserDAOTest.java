/*
 * Integration tests of UserDAO. One test inserts two users and reads them back through each lookup
 * and simple update. The other checks that invalid writes and an unguarded delete throw
 * IllegalStateException and leave the row in place. Rows come from the insert helper, which sets
 * only the ft user type.
 */
package com.renvalor.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renvalor.WebTestSupport;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.util.DBDeleteUtil;

import java.util.List;

import org.junit.Test;

public class UserDAOTest {

    private final UserDAO dao = new UserDAO();

    /**
     * Deletes by email first so a rerun starts clean, then reads the row back to get its id and
     * defaults.
     */
    private User insert(String email) throws Exception {
        WebTestSupport.update("DELETE FROM user WHERE email = ?", email);
        User user = new User();
        user.setEmail(email);
        user.setName("Jo");
        user.setFtUserType(UserType.PREMIUM_PP);
        user.setIsVerified(true);
        dao.insert(user);
        return dao.selectByEmail(email);
    }

    @Test
    public void usersAreInsertedAndSelectedByEachKey() throws Exception {
        User first = insert("dao-first@mail.example");
        User second = insert("dao-second@mail.example");

        assertEquals(UserType.PREMIUM_PP, first.getFtUserType());
        // No user_type was set, only the ft type.
        assertNull(first.getUserType());
        assertTrue(first.isVerified());
        // Digest subscription is expected on by default, since the helper never sets it.
        assertTrue(first.isDigestSubscription());
        assertEquals("Jo", dao.select(first.getUserId()).getName());

        List<User> both = dao.select(new Integer[] {first.getUserId(), second.getUserId()});
        assertEquals(2, both.size());
        // The second id's row is expected second.
        assertEquals("dao-second@mail.example", both.get(1).getEmail());

        dao.updateCookieId(second.getUserId(), "cookie-" + second.getUserId());
        assertEquals(second.getUserId(), dao.selectByCookieId("cookie-" + second.getUserId()).getUserId());
        assertEquals(1, dao.selectAllByEmail("dao-first@mail.example").size());
        // A partial name, dao-fir, is expected to match.
        assertTrue(dao.selectAllEmailByUsername("dao-fir").contains("dao-first@mail.example"));

        dao.unsubscribeUserFromDigest(first.getUserId());
        assertFalse(dao.select(first.getUserId()).isDigestSubscription());
        dao.updateLastVisitedOrgByUserId(7, first.getUserId());
        assertEquals(7, dao.select(first.getUserId()).getLastVisitedOrgId());
        assertNull(dao.selectByEmail("nobody-dao@mail.example"));
    }

    @Test
    public void invalidWritesAndUnguardedDeletesAreRefused() throws Exception {
        User user = insert("dao-invalid@mail.example");
        try {
            // With no user type given, insert refuses the row.
            dao.insert("n", "typeless@mail.example", "p", null, null, null, null, null, null, null, null, null, null, false, false, 0, 0, 0, 0);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("User Type isn't valid!", e.getMessage());
        }
        // a user of the third product alone is as valid to update as to insert
        dao.updateUserTypeByUserId(null, null, UserType.PREMIUM, user.getUserId());
        assertEquals(UserType.PREMIUM, dao.select(user.getUserId()).getHhUserType());
        try {
            // An update with all three types null is refused.
            dao.updateUserTypeByUserId(null, null, null, user.getUserId());
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Sorry, couldn't update User", e.getMessage());
        }
        try {
            // An empty password is refused with the same message.
            dao.updatePasswordByUserId("", user.getUserId());
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Sorry, couldn't update User", e.getMessage());
        }
        // Clears the JVM-wide dbDelete setting so canDelete throws however the run was started;
        // other tests in the same JVM then see it cleared too.
        System.clearProperty(DBDeleteUtil.DB_DELETE);
        try {
            dao.delete();
            fail();
        } catch (IllegalStateException e) {
            assertEquals(DBDeleteUtil.DELETE_NOT_ALLOWED, e.getMessage());
        }
        // The refused delete left the row in place.
        assertEquals(user.getUserId(), dao.selectByEmail("dao-invalid@mail.example").getUserId());
    }
}
