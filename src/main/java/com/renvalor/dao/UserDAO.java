/*
 * Reads and writes rows of the user table through JDBC and maps them to and from User objects.
 * Each public method takes its own connection from JDBCConnector in try-with-resources, binds its
 * arguments to a fixed SQL string, runs it, and closes the statement and connection on exit, so no
 * connection or transaction spans two calls. Query results go to map (one row, or null), mapAll
 * (map called repeatedly) or mapAllUsers (its own loop with a copy of map's column list). Any
 * exception inside a method is logged with ExceptionUtil details and replaced by an
 * IllegalStateException with a fixed message, so callers only ever catch one unchecked type from
 * the database work. Each SQL string is a static field declared just before the method that uses
 * it.
 */
package com.renvalor.dao;

import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Has no instance fields, so separate instances behave the same; all shared state is the static
 * logger and the static SQL strings.
 */
public class UserDAO {
    /**
     * Public, so other classes can log through it; besides error logging, map writes one info line
     * per row and mapAll one line per list.
     */
    public static final Logger s_logger = LogManager.getLogger(UserDAO.class);

    /**
     * Nineteen placeholders in the column order listed here, which insert binds by index 1 to 19;
     * adding or moving a column means changing this list and every index after it in insert.
     * Columns not named, such as user_id, the Stripe ids and is_yca_digest, are left to the table
     * to fill on insert.
     */
    private static String INSERT_USER_SQL = "INSERT INTO user "
            + "(email, password, enterprise, phone_num, linkedin_user_id, "
            + "user_type, ft_user_type, hh_user_type, twitter_user_id, google_user_id, name, "
            + "picture, cookie_id, newsletter_subscription, is_verified, "
            + "last_visited_org_id, default_org_id, gc_cloud_limit, ft_cloud_limit) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Unpacks the fields the 19-column insert needs from the User and delegates; fields such as
     * userId and the Stripe ids are not read here, so values set on them are not stored.
     */
    public void insert(User user) {
        insert(user.getName(), user.getEmail(), user.getPassword(), user.getEnterprise(),
                user.getPhoneNum(), user.getLinkedinId(), user.getUserType(),
                user.getFtUserType(), user.getHhUserType(), user.getTwitterUserId(), user.getGoogleUserId(), user.getPictureURL(),
                user.getCookieId(), user.isNewsletterSubscription(), user.isVerified(),
                user.getLastVisitedOrgId(), user.getDefaultOrgId(), user.getGcCloudLimit(),
                user.getFtCloudLimit());
    }

    /**
     * Binds the arguments in the column order of INSERT_USER_SQL, not the order of the parameters:
     * name is the first argument but goes to placeholder 11. Returns nothing and does not fetch
     * the new user_id, so a caller that needs the row id has to query again, for example with
     * selectByEmail.
     */
    public void insert(String name, String emailId, String password, String enterprise,
                       String phoneNum, String linkedinId, UserType userType, UserType ftUserType, UserType hhUserType,
                       String twitterUserId, String googleUserId, String picture, String cookieId,
                       boolean newsletterSubscription, boolean isVerified, int lastVisitedOrgId,
                       int defaultOrgId, int gcCloudLimit, int ftCloudLimit) {
        // At least one of the three type columns must be set. All three null is rejected before
        // any connection is taken, and because this throw is outside the try, the caller sees this
        // message rather than the generic insert failure.
        if (userType == null && ftUserType == null && hhUserType == null) {
            throw new IllegalStateException("User Type isn't valid!");
        }

        // StringUtil.isValid decides what counts as a usable email; like the type check, this
        // fails before a connection is opened and reaches the caller unchanged.
        if (!StringUtil.isValid(emailId)) {
            throw new IllegalStateException("Email Id isn't valid!");
        }

        // The statement and connection close in reverse order when the block ends, whether execute
        // succeeds or throws.
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_USER_SQL);) {
            if (!StringUtil.isValid(emailId)) {
                statement.setString(1, null);
            } else {
                statement.setString(1, emailId);
            }

            // Password and enterprise that fail StringUtil.isValid are stored as SQL NULL instead
            // of their raw text, whereas the fields from phoneNum on only turn a Java null into
            // NULL and store any other string, including an empty one, as given.
            if (!StringUtil.isValid(password)) {
                statement.setString(2, null);
            } else {
                statement.setString(2, password);
            }

            if (!StringUtil.isValid(enterprise)) {
                statement.setString(3, null);
            } else {
                statement.setString(3, enterprise);
            }

            // A null phone number, like each nullable string below, is bound as SQL NULL through
            // setString with a null value.
            if (phoneNum == null) {
                statement.setString(4, null);
            } else {
                statement.setString(4, phoneNum);
            }

            if (linkedinId == null) {
                statement.setString(5, null);
            } else {
                statement.setString(5, linkedinId);
            }

            // The three type columns hold the enum's toString text; map reads them back with
            // UserType.lineantValueOf, so whatever toString produces must be accepted by that
            // method for the value to round-trip.
            if (userType == null) {
                statement.setString(6, null);
            } else {
                statement.setString(6, userType.toString());
            }

            if (ftUserType == null) {
                statement.setString(7, null);
            } else {
                statement.setString(7, ftUserType.toString());
            }

            if (hhUserType == null) {
                statement.setString(8, null);
            } else {
                statement.setString(8, hhUserType.toString());
            }

            if (twitterUserId == null) {
                statement.setString(9, null);
            } else {
                statement.setString(9, twitterUserId);
            }

            if (googleUserId == null) {
                statement.setString(10, null);
            } else {
                statement.setString(10, googleUserId);
            }

            if (name == null) {
                statement.setString(11, null);
            } else {
                statement.setString(11, name);
            }

            if (picture == null) {
                statement.setString(12, null);
            } else {
                statement.setString(12, picture);
            }

            if (cookieId == null) {
                statement.setString(13, null);
            } else {
                statement.setString(13, cookieId);
            }

            // Booleans and ints are primitives, so these five columns are always written; an org
            // id or limit of 0 is stored as 0, never as NULL.
            statement.setBoolean(14, newsletterSubscription);

            statement.setBoolean(15, isVerified);

            statement.setInt(16, lastVisitedOrgId);

            statement.setInt(17, defaultOrgId);

            statement.setInt(18, gcCloudLimit);

            statement.setInt(19, ftCloudLimit);

            // Its boolean result is ignored; nothing here commits, so whether the row persists
            // depends on the auto-commit setting of the connection JDBCConnector hands out.
            statement.execute();
        } catch (Exception exception) {
            // Logs the identifying fields of the failed insert together with the exception
            // details, then throws a fresh exception that does not carry the original as its
            // cause, so the log is the only record of why it failed.
            s_logger.error("Failed to insert user. " +
                    "emailId: " + emailId +
                    ", Enterprise: " + enterprise +
                    ", phoneNum: " + phoneNum +
                    "linkedinId: " + linkedinId +
                    "userType: " + userType +
                    " stripeEmailId:" + userType +
                    " product type:" + ftUserType +
                    " twitter user id:" + twitterUserId +
                    " Google user id: " + googleUserId +
                    " subscription Flag: " + newsletterSubscription +
                    ", isVerified: " + isVerified +
                    " - Exception:  " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't insert the user");
        }
    }

    /**
     * One placeholder for the primary key; map reads at most one row from its result.
     */
    private static String SELECT_USER_SQL = "SELECT * FROM user WHERE user_id = ?";

    /**
     * Returns the user with this id, or null when no row matches, since map returns null on an
     * empty result; a database failure becomes IllegalStateException rather than null, so callers
     * can tell "not found" from "failed".
     */
    public User select(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL);) {
            statement.setInt(1, userId);
            // The ResultSet is not closed by name but is closed with its statement when the try
            // block exits, after map has copied the row.
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception exception) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't retrieve User");
        }
    }

    /**
     * Matches on last_visited_org_id, so it can return many users.
     */
    private static String SELECT_USER_BY_ORG_ID_SQL = "SELECT * FROM user WHERE last_visited_org_id = ?";

    /**
     * Collects every user whose last visited org is orgId through mapAllUsers; no match gives an
     * empty list, never null. Rows come back without the info log that map writes.
     */
    public List<User> selectUserByLastVisitedOrgId(int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_BY_ORG_ID_SQL);) {
            statement.setInt(1, orgId);
            ResultSet resultSet = statement.executeQuery();
            return mapAllUsers(resultSet);
        } catch (Exception exception) {
            s_logger.error("Failed to select user records " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't retrieve User by last_visited_org_id");
        }
    }

    private static String SELECT_USER_SQL_BY_EMAIL = "SELECT * FROM user WHERE email = ?";

    /**
     * Returns only the first row map reads; if several rows share the email, which one comes back
     * depends on the database's row order, since the SQL has no ORDER BY. selectAllByEmail runs
     * the same query and returns all of them.
     */
    public User selectByEmail(String emailId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_EMAIL);) {
            statement.setString(1, emailId);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception exception) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't retrieve User");
        }
    }

    private static String SELECT_USER_SQL_BY_EMAIL_PASSWORD = "SELECT * FROM user WHERE email = ? AND password = ?";

    /**
     * The password is compared for exact equality in SQL, so the caller must pass it in the same
     * form it was stored by insert or the update methods. Returns null when email and password
     * match no row; the local starts as null so that case falls through to the return.
     */
    public User selectByEmail_Password(String email, String password) {
        User user = null;
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_EMAIL_PASSWORD);) {
            statement.setString(1, email);
            statement.setString(2, password);
            ResultSet resultSet = statement.executeQuery();
            user = map(resultSet);
        } catch (Exception exception) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't find the User");
        }
        return user;
    }

    /**
     * Same statement as selectByEmail but collects every matching row through mapAll, so duplicate
     * emails all appear; an unknown email gives an empty list.
     */
    public List<User> selectAllByEmail(String emailId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_EMAIL);) {
            statement.setString(1, emailId);
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet);
        } catch (Exception exception) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't retrieve User");
        }
    }

    /**
     * The flag is fixed in the SQL, so there is nothing to bind. Among this class's fixed
     * statements, only unsubscribeUserFromDigest writes is_yca_digest, and insert leaves it to the
     * table.
     */
    private static String SELECT_USER_SQL_BY_DIGEST = "SELECT * FROM user WHERE is_yca_digest = true";

    /**
     * Loads every subscribed user into memory through mapAll, which logs one info line per user
     * and the final count.
     */
    public List<User> selectAllBySubscribedToDigest() {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_DIGEST);) {
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet);
        } catch (Exception exception) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't retrieve Users");
        }
    }

    private static String SELECT_USER_SQL_BY_LINKEDIN_ID = "SELECT * FROM user WHERE linkedin_user_id = ?";

    public User selectByLinkedinId(String linkedinId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_LINKEDIN_ID);) {
            // A null id binds SQL NULL, and column = NULL matches no row in SQL, so a null
            // argument returns null rather than users lacking the id.
            statement.setString(1, linkedinId);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception exception) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't retrieve User");
        }
    }

    private static String SELECT_USER_SQL_BY_GOOGLE_ID = "SELECT * FROM user WHERE google_user_id = ?";

    /**
     * Same single-row pattern as the other lookups: the first matching row, or null when none.
     */
    public User selectByGoogleUserId(String googleUserId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_GOOGLE_ID);) {
            statement.setString(1, googleUserId);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception exception) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't retrieve User");
        }
    }

    private static String SELECT_USER_SQL_BY_TWITTER_USER_ID = "SELECT * FROM user WHERE twitter_user_id = ?";

    /**
     * Returns the first user whose twitter_user_id matches, or null.
     */
    public User selectByTwitterUserId(String twitterId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_TWITTER_USER_ID);) {
            statement.setString(1, twitterId);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception exception) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't retrieve User");
        }
    }

    /**
     * The Stripe columns are read by map but not written by insert; among the fixed statements
     * here only updateStripeData sets them, so a user just inserted is not found by this query
     * until that runs.
     */
    private static String SELECT_USER_SQL_BY_STRIPE_CUSTOMER_ID = "SELECT * FROM user WHERE stripe_customer_id = ?";

    /**
     * Returns the first user carrying this Stripe customer id, or null;
     * waitAndSelectByStripeCustomerId calls it and retries once.
     */
    public User selectByStripeCustomerId(String stripeCustomerId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_STRIPE_CUSTOMER_ID);) {
            statement.setString(1, stripeCustomerId);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception exception) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't retrieve User");
        }
    }

    private static String SELECT_USER_SQL_BY_GC_STRIPE_SUBSCRIPTION_ID = "SELECT * FROM user WHERE stripe_subscription_id = ?";

    /**
     * Searches stripe_subscription_id only; the ft_ and hh_ subscription columns are not matched,
     * so an id stored there returns null.
     */
    public User selectByGCeasyStripeSubscriptionId(String stripeSubscriptionId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_GC_STRIPE_SUBSCRIPTION_ID);) {
            statement.setString(1, stripeSubscriptionId);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception exception) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't retrieve User");
        }
    }

    private static String SELECT_USER_SQL_BY_COOKIE_ID = "SELECT * FROM user WHERE cookie_id = ?";

    /**
     * Looks a user up by the value updateCookieId or insert stored; the first match, or null.
     */
    public User selectByCookieId(String cookieId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_COOKIE_ID);) {
            statement.setString(1, cookieId);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception exception) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't retrieve User");
        }
    }

    /**
     * Looks the customer up, and if missing sleeps sleepTimeout seconds before a second lookup
     * whose result it returns, which may still be null. The second query also runs when the first
     * already found a row, so a hit costs two queries. Example: sleepTimeout 3 with no row yet
     * waits 3000 ms, then returns what the second lookup finds.
     */
    public User waitAndSelectByStripeCustomerId(String stripeCustomerId, int sleepTimeout) {
        try {
            User userData = selectByStripeCustomerId(stripeCustomerId);
            if (userData == null) {
                // sleepTimeout is in seconds, multiplied to milliseconds; 0 retries at once, a
                // negative value makes Thread.sleep throw, and an interrupt during the sleep is
                // caught too, each reported as IllegalStateException.
                Thread.sleep((sleepTimeout * 1000));
            }
            userData = selectByStripeCustomerId(stripeCustomerId);
            return userData;
        } catch (Exception exception) {
            s_logger.error("Failed to select records by customer id in waitAndSelectByStripeCustomerId() method - " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't retrieve User");
        }
    }

    /**
     * Unfiltered, so every row in the table is read.
     */
    private static final String SELECT_ALL_QUERY = "SELECT * FROM user";

    /**
     * Loads the whole table into memory through mapAll, which also writes one info line per user;
     * an empty table gives an empty list.
     */
    public List<User> selectAll() {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_QUERY);) {
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet);
        } catch (Exception exception) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't retrieve users");
        }
    }

    /**
     * %s is replaced by a list of ? placeholders, never by the ids themselves, so the values still
     * go through setInt binding.
     */
    private static final String SELECT_USERS_BY_IDS_SQL = "SELECT * FROM user WHERE user_id IN (%s)";

    /**
     * An empty array returns an empty list without touching the database, which also avoids
     * building an IN () with no values. A null array throws NullPointerException before the try,
     * so it is not turned into IllegalStateException.
     */
    public List<User> select(Integer[] userIds) {
        if (userIds.length == 0) {
            return new ArrayList<>();
        }
        // Example: three ids give "?,?,?" and the query SELECT * FROM user WHERE user_id IN
        // (?,?,?).
        String query = String.format(SELECT_USERS_BY_IDS_SQL, String.join(",", Collections.nCopies(userIds.length, "?")));
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(query);) {
            // Placeholders are 1-based, hence i + 1. A null element fails when unboxed for setInt
            // and surfaces as IllegalStateException. Duplicate ids do not duplicate rows, and rows
            // come back in database order, not array order.
            for (int i = 0; i < userIds.length; i++) {
                statement.setInt(i + 1, userIds[i]);
            }
            ResultSet resultSet = statement.executeQuery();
            return mapAllUsers(resultSet);
        } catch (Exception exception) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't retrieve users");
        }
    }

    /**
     * Advances the cursor one row and copies that row into a new User, or returns null when no row
     * is left. Because it calls next itself, callers must not advance the cursor first, and
     * repeated calls walk the result one row at a time, which mapAll relies on. The result must
     * include every column named below, or the driver throws.
     */
    protected static User map(ResultSet resultSet) throws Exception {
        User user = null;
        if (resultSet.next()) {
            user = new User();
            user.setEmail(resultSet.getString("email"));
            user.setEnterprise(resultSet.getString("enterprise"));
            user.setPassword(resultSet.getString("password"));
            user.setUserId(resultSet.getInt("user_id"));
            user.setPhoneNum(resultSet.getString("phone_num"));
            user.setLinkedinId(resultSet.getString("linkedin_user_id"));

            // These four Stripe columns are read here though insert never writes them, so for a
            // fresh user they hold whatever the table default is until updateStripeData runs.
            user.setStripeCustomerId(resultSet.getString("stripe_customer_id"));
            user.setStripeSubscriptionId(resultSet.getString("stripe_subscription_id"));
            user.setFtStripeSubscriptionId(resultSet.getString("ft_stripe_subscription_id"));
            user.setHhStripeSubscriptionId(resultSet.getString("hh_stripe_subscription_id"));
            String userTypeString = resultSet.getString("user_type");
            // lineantValueOf turns the stored toString text back into a UserType; how it treats a
            // null or unknown column value is decided inside UserType.
            user.setUserType(UserType.lineantValueOf(userTypeString));
            String ftUserTypeString = resultSet.getString("ft_user_type");
            user.setFtUserType(UserType.lineantValueOf(ftUserTypeString));
            String hhUserType = resultSet.getString("hh_user_type");
            user.setHhUserType(UserType.lineantValueOf(hhUserType));
            user.setTwitterUserId(resultSet.getString("twitter_user_id"));
            user.setGoogleUserId(resultSet.getString("google_user_id"));
            user.setName(resultSet.getString("name"));
            user.setPictureURL(resultSet.getString("picture"));
            user.setCookieId(resultSet.getString("cookie_id"));
            // getBoolean and getInt return false and 0 for SQL NULL, so a missing flag, org id or
            // limit arrives as false or 0 rather than failing.
            user.setNewsletterSubscription(resultSet.getBoolean("newsletter_subscription"));
            user.setIsVerified(resultSet.getBoolean("is_verified"));
            user.setLastVisitedOrgId(resultSet.getInt("last_visited_org_id"));
            user.setDefaultOrgId(resultSet.getInt("default_org_id"));
            user.setDigestSubscription(resultSet.getBoolean("is_yca_digest"));
            user.setGcCloudLimit(resultSet.getInt("gc_cloud_limit"));
            user.setFtCloudLimit(resultSet.getInt("ft_cloud_limit"));
            // Logs email and digest flag at info level for every row mapped, so a lookup or a
            // mapAll over many rows writes one line per user.
            s_logger.info(" Email {} is_yca_digest {}", user.getEmail(), user.isDigestSubscription());
        }
        return user;
    }

    /**
     * Calls map until it returns null and collects each user. Example: three rows give three
     * users, then the fourth call finds no row and ends the loop; an empty result returns an empty
     * list, never null. The first call outside the loop only decides whether to enter it.
     */
    public static List<User> mapAll(ResultSet resultSet) throws Exception {
        List<User> users = new ArrayList<>();
        User user = map(resultSet);
        if (user != null) {
            users.add(user);
            while (user != null) {
                user = map(resultSet);
                if (user != null) {
                    users.add(user);
                }
            }
        }
        // Logged once per list, after the per-row lines map has already written.
        s_logger.info("Number of users found {}", users.size());
        return users;
    }

    /**
     * Reads every remaining row into a list like mapAll, but with its own copy of map's column
     * assignments and no per-row info log; a column added to map must also be added here, or users
     * loaded through selectUserByLastVisitedOrgId and select(Integer[]) lack it.
     */
    public static List<User> mapAllUsers(ResultSet resultSet) throws Exception {
        List<User> users = new ArrayList<>();
        while (resultSet.next()) {
            User user = new User();
            user.setEmail(resultSet.getString("email"));
            user.setEnterprise(resultSet.getString("enterprise"));
            user.setPassword(resultSet.getString("password"));
            user.setUserId(resultSet.getInt("user_id"));
            user.setPhoneNum(resultSet.getString("phone_num"));
            user.setLinkedinId(resultSet.getString("linkedin_user_id"));

            user.setStripeCustomerId(resultSet.getString("stripe_customer_id"));
            user.setStripeSubscriptionId(resultSet.getString("stripe_subscription_id"));
            user.setFtStripeSubscriptionId(resultSet.getString("ft_stripe_subscription_id"));
            user.setHhStripeSubscriptionId(resultSet.getString("hh_stripe_subscription_id"));
            String userTypeString = resultSet.getString("user_type");
            user.setUserType(UserType.lineantValueOf(userTypeString));
            String ftUserTypeString = resultSet.getString("ft_user_type");
            user.setFtUserType(UserType.lineantValueOf(ftUserTypeString));
            String hhUserType = resultSet.getString("hh_user_type");
            user.setHhUserType(UserType.lineantValueOf(hhUserType));
            user.setTwitterUserId(resultSet.getString("twitter_user_id"));
            user.setGoogleUserId(resultSet.getString("google_user_id"));
            user.setName(resultSet.getString("name"));
            user.setPictureURL(resultSet.getString("picture"));
            user.setCookieId(resultSet.getString("cookie_id"));
            user.setNewsletterSubscription(resultSet.getBoolean("newsletter_subscription"));
            user.setIsVerified(resultSet.getBoolean("is_verified"));
            user.setLastVisitedOrgId(resultSet.getInt("last_visited_org_id"));
            user.setDefaultOrgId(resultSet.getInt("default_org_id"));
            user.setDigestSubscription(resultSet.getBoolean("is_yca_digest"));
            user.setGcCloudLimit(resultSet.getInt("gc_cloud_limit"));
            user.setFtCloudLimit(resultSet.getInt("ft_cloud_limit"));
            users.add(user);
        }
        return users;
    }

    /**
     * Despite the constant's name, the statement also sets password, binding three values before
     * the id.
     */
    private static String UPDATE_NAME_PHONE_SQL_BY_USERID = "UPDATE user set name = ?, password=?, phone_num = ? WHERE user_id = ?";

    /**
     * Writes name, password and phone in one statement and returns the number of rows changed, 0
     * when no user has the id. Only userId 0 is rejected, so a negative id runs the update and
     * matches no row. Password and phone are not checked, and a null writes SQL NULL.
     */
    public int updateNamePasswordPhoneByUserId(String name, String password, String phoneNum, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_NAME_PHONE_SQL_BY_USERID);) {
            // These checks run inside the try after the connection is opened, so the catch
            // replaces their messages with "Sorry, couldn't update User"; the specific reason only
            // appears in the log. The same holds for every validating update below.
            if (!StringUtil.isValid(name)) {
                throw new IllegalStateException("Name isn't valid!");
            }
            if (userId == 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }
            statement.setString(1, name);
            statement.setString(2, password);
            statement.setString(3, phoneNum);
            statement.setInt(4, userId);
            int rowsUpdated = statement.executeUpdate();
            return rowsUpdated;
        } catch (Exception exception) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_PASSWORD_SQL_BY_USERID = "UPDATE user set password = ?  WHERE user_id = ?";

    /**
     * Changes only the password column and returns the row count; ids of 0 or less and passwords
     * failing StringUtil.isValid are rejected before the statement runs.
     */
    public int updatePasswordByUserId(String password, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_PASSWORD_SQL_BY_USERID);) {
            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }
            if (!StringUtil.isValid(password)) {
                throw new IllegalStateException("Password isn't valid!");
            }
            statement.setString(1, password);
            statement.setInt(2, userId);
            int rowsUpdated = statement.executeUpdate();
            return rowsUpdated;
        } catch (Exception exception) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_PHONE_NUMBER_SQL_BY_USERID = "UPDATE user set phone_num = ?  WHERE user_id = ?";

    /**
     * Rejects ids of 0 or less and phone numbers failing StringUtil.isValid, so this method cannot
     * clear the column; returns the number of rows changed.
     */
    public int updatePhoneNumberByUserId(String phoneNum, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_PHONE_NUMBER_SQL_BY_USERID);) {
            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }
            if (!StringUtil.isValid(phoneNum)) {
                throw new IllegalStateException("PhoneNumber isn't valid!");
            }
            statement.setString(1, phoneNum);
            statement.setInt(2, userId);
            int rowsUpdated = statement.executeUpdate();
            return rowsUpdated;
        } catch (Exception exception) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_NAME_SQL_BY_USERID = "UPDATE user set name = ?  WHERE user_id = ?";

    /**
     * Same pattern as the phone update: the id must be positive and the name valid, and the return
     * is the row count.
     */
    public int updateNameByUserId(String name, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_NAME_SQL_BY_USERID);) {
            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }
            if (!StringUtil.isValid(name)) {
                throw new IllegalStateException("Name isn't valid!");
            }
            statement.setString(1, name);
            statement.setInt(2, userId);
            int rowsUpdated = statement.executeUpdate();
            return rowsUpdated;
        } catch (Exception exception) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_ENTERPRISE_SQL_BY_USERID = "UPDATE user set enterprise = ?  WHERE user_id = ?";

    /**
     * Only the id is checked; enterprise is bound as given, so null writes SQL NULL and an empty
     * string is stored as empty.
     */
    public int updateEnterpriseByUserId(String enterprise, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_ENTERPRISE_SQL_BY_USERID);) {
            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }
            statement.setString(1, enterprise);
            statement.setInt(2, userId);
            int rowsUpdated = statement.executeUpdate();
            return rowsUpdated;
        } catch (Exception exception) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_NAME_ENTERPRISE_SQL_BY_USERID = "UPDATE user set name = ?, enterprise = ?  WHERE user_id = ?";

    /**
     * Both name and enterprise must pass StringUtil.isValid, unlike updateEnterpriseByUserId,
     * which accepts any enterprise; both columns change in one statement.
     */
    public int updateNameAndEnterpriseByUserId(String name, String enterprise, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_NAME_ENTERPRISE_SQL_BY_USERID);) {
            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }
            if (!StringUtil.isValid(name)) {
                throw new IllegalStateException("Name isn't valid!");
            }
            if (!StringUtil.isValid(enterprise)) {
                throw new IllegalStateException("Enterprise isn't valid!");
            }
            statement.setString(1, name);
            statement.setString(2, enterprise);
            statement.setInt(3, userId);
            int rowsUpdated = statement.executeUpdate();
            return rowsUpdated;
        } catch (Exception exception) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_NEWSLETTER_SUBSCRIPTION_SQL_BY_EMAILID = "UPDATE user set newsletter_subscription = ?  WHERE email = ?";

    /**
     * Keyed by email, so every row with that email gets the flag; the return tells how many rows
     * changed, 0 when the email is unknown.
     */
    public int updateNewsletterSubscrptionByEmailId(boolean newsletterSubscription, String emailId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_NEWSLETTER_SUBSCRIPTION_SQL_BY_EMAILID);) {
            if (!StringUtil.isValid(emailId)) {
                throw new IllegalStateException("Emailid isn't valid!");
            }
            statement.setBoolean(1, newsletterSubscription);
            statement.setString(2, emailId);
            int rowsUpdated = statement.executeUpdate();
            return rowsUpdated;
        } catch (Exception exception) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_IS_VERIFIED_SQL_BY_USERID = "UPDATE user set is_verified = ?  WHERE user_id = ?";

    /**
     * Any boolean is accepted; only a non-positive id is refused.
     */
    public int updateIsVerifiedByUserId(boolean isVerified, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_IS_VERIFIED_SQL_BY_USERID);) {
            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }
            statement.setBoolean(1, isVerified);
            statement.setInt(2, userId);
            int rowsUpdated = statement.executeUpdate();
            return rowsUpdated;
        } catch (Exception exception) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_LAST_VISITED_ORG_SQL_BY_USERID = "UPDATE user set last_visited_org_id = ?  WHERE user_id = ?";

    /**
     * lastVisitedOrgId is not checked, so any int, including 0 or a negative number, is stored.
     */
    public int updateLastVisitedOrgByUserId(int lastVisitedOrgId, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_LAST_VISITED_ORG_SQL_BY_USERID);) {
            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }
            statement.setInt(1, lastVisitedOrgId);
            statement.setInt(2, userId);
            int rowsUpdated = statement.executeUpdate();
            return rowsUpdated;
        } catch (Exception exception) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_IS_VERIFY_LAST_VISITED_ORG_SQL_BY_USERID = "UPDATE user set is_verified = ?, last_visited_org_id = ?  WHERE user_id = ?";

    /**
     * Sets both columns in one statement, so either both change or, on failure, neither does.
     */
    public int updateIsVerifiedAndLastVisitedOrgByUserId(boolean isVerified, int lastVisitedOrgId, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_IS_VERIFY_LAST_VISITED_ORG_SQL_BY_USERID);) {
            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }
            statement.setBoolean(1, isVerified);
            statement.setInt(2, lastVisitedOrgId);
            statement.setInt(3, userId);
            int rowsUpdated = statement.executeUpdate();
            return rowsUpdated;
        } catch (Exception exception) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_DEFAULT_ORG_SQL_BY_USERID = "UPDATE user set default_org_id = ?  WHERE user_id = ?";

    /**
     * Same rules as the last-visited update: positive id required, org id stored as given, row
     * count returned.
     */
    public int updateDefaultOrgByUserId(int defaultOrgId, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_DEFAULT_ORG_SQL_BY_USERID);) {
            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }
            statement.setInt(1, defaultOrgId);
            statement.setInt(2, userId);
            int rowsUpdated = statement.executeUpdate();
            return rowsUpdated;
        } catch (Exception exception) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_USER_SQL_BY_USER_ID = "UPDATE user set linkedin_user_id = ?, " +
            "enterprise = ?, user_type = ?, ft_user_type = ?, hh_user_type = ?, twitter_user_id = ?, google_user_id = ?  WHERE user_id = ?";

    /**
     * Overwrites all seven columns for the user, so a null argument clears that column rather than
     * leaving it unchanged; at least one of the three types must be non-null. userId is not
     * range-checked, and the row count is discarded, so an id matching no row updates nothing and
     * reports nothing.
     */
    public void updateByUserId(String linkedInId, String enterprise, UserType userType, UserType ftUserType, UserType hhUserType, String twitterUserId, String googleUserId, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_USER_SQL_BY_USER_ID);) {
            // Unlike insert, this type check is inside the try, so the caller sees the generic
            // update message.
            if (userType == null && ftUserType == null && hhUserType == null) {
                throw new IllegalStateException("User Type isn't valid!");
            }
            statement.setString(1, linkedInId);
            statement.setString(2, enterprise);
            statement.setString(3, userType != null ? userType.toString() : null);
            statement.setString(4, ftUserType != null ? ftUserType.toString() : null);
            statement.setString(5, hhUserType != null ? hhUserType.toString() : null);
            statement.setString(6, twitterUserId);
            statement.setString(7, googleUserId);
            statement.setInt(8, userId);
            statement.executeUpdate();
        } catch (Exception exception) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_USER_SQL_BY_LINKEDIN_ID = "UPDATE user set email= ?, enterprise=? WHERE linkedin_user_id = ?";

    /**
     * Keyed by linkedin_user_id, so every row carrying that id gets the new email and enterprise;
     * a null linkedinId matches no row. Neither value is validated.
     */
    public void updateUserByLinkedinId(String emailId, String enterprise, String linkedinId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_USER_SQL_BY_LINKEDIN_ID);) {

            statement.setString(1, emailId);
            statement.setString(2, enterprise);
            statement.setString(3, linkedinId);
            statement.executeUpdate();
        } catch (Exception exception) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    /**
     * Prepares and runs the given string as is with no parameters bound, so the caller supplies
     * the complete statement; any SQL failure is reported as the generic update error.
     */
    public void updateUserByDynamicQuery(String query) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(query);) {
            statement.executeUpdate();
        } catch (Exception exception) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_USER_EMAIL_BY_USER_ID = "UPDATE user set email= ? WHERE user_id = ?";

    /**
     * Changes only the email column; neither argument is checked, and the row count is discarded.
     */
    public void updateUserEmailByUserId(String emailId, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_USER_EMAIL_BY_USER_ID);) {
            statement.setString(1, emailId);
            statement.setInt(2, userId);
            statement.executeUpdate();
        } catch (Exception exception) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_YC_MY_PROFILE_WITH_OUT_PASSWORD = "UPDATE user set name = ?, email = ?, phone_num = ? WHERE user_id = ?";

    /**
     * Updates name, email and phone while leaving the stored password as it is; nothing is
     * validated and the return is the row count.
     */
    public int updateYCMyProfileDetailWithOutPassword(String name, String email, String phoneNumber, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_YC_MY_PROFILE_WITH_OUT_PASSWORD);) {

            statement.setString(1, name);
            statement.setString(2, email);
            statement.setString(3, phoneNumber);
            statement.setInt(4, userId);
            int rowsUpdated = statement.executeUpdate();
            return rowsUpdated;
        } catch (Exception exception) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_YC_MY_PROFILE_DETAILS = "UPDATE user set name = ?, email = ?, password = ?, phone_num = ? WHERE user_id = ?";

    /**
     * Same as updateYCMyProfileDetailWithOutPassword but also replaces the password, so a null
     * password argument writes SQL NULL.
     */
    public int updateYCMyProfile(String name, String email, String password, String phoneNumber, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_YC_MY_PROFILE_DETAILS);) {

            statement.setString(1, name);
            statement.setString(2, email);
            statement.setString(3, password);
            statement.setString(4, phoneNumber);
            statement.setInt(5, userId);
            int rowsUpdated = statement.executeUpdate();
            return rowsUpdated;
        } catch (Exception exception) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_STRIPE_DATA = "UPDATE user set stripe_customer_id = ?, stripe_subscription_id = ?, ft_stripe_subscription_id = ?, hh_stripe_subscription_id = ?, " +
            "user_type = ?, ft_user_type = ?, hh_user_type = ? WHERE user_id = ?";

    /**
     * Writes all four Stripe ids and all three types in one statement; a null id clears its
     * column. The id parameter binds to user_id, and at least one type must be non-null.
     */
    public void updateStripeData(String stripeCustomerId, String stripeSubscriptionId, String ftStripeSubscriptionId, String hhStripeSubscriptionId, UserType userType, UserType ftUserType, UserType hhUserType, int id) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_STRIPE_DATA);) {
            if (userType == null && ftUserType == null && hhUserType == null) {
                throw new IllegalStateException("User Type isn't valid!");
            }
            statement.setString(1, stripeCustomerId);
            statement.setString(2, stripeSubscriptionId);
            statement.setString(3, ftStripeSubscriptionId);
            statement.setString(4, hhStripeSubscriptionId);
            statement.setString(5, userType != null ? userType.toString() : null);
            statement.setString(6, ftUserType != null ? ftUserType.toString() : null);
            statement.setString(7, hhUserType != null ? hhUserType.toString() : null);
            statement.setInt(8, id);
            statement.executeUpdate();
        } catch (Exception exception) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_USER_TYPE_BY_USER_ID = "UPDATE user set user_type = ?, ft_user_type = ?, hh_user_type = ? WHERE user_id = ?";

    /**
     * Replaces all three type columns at once, so passing null for one clears it; all three null
     * is refused.
     */
    public void updateUserTypeByUserId(UserType userType, UserType ftUserType, UserType hhUserType, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_USER_TYPE_BY_USER_ID);) {
            if (userType == null && ftUserType == null && hhUserType == null) {
                throw new IllegalStateException("User Type isn't valid!");
            }
            statement.setString(1, userType != null ? userType.toString() : null);
            statement.setString(2, ftUserType != null ? ftUserType.toString() : null);
            statement.setString(3, hhUserType != null ? hhUserType.toString() : null);
            statement.setInt(4, userId);
            statement.executeUpdate();
        } catch (Exception exception) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_GC_USER_LIMIT_BY_USER_ID = "UPDATE user set gc_cloud_limit = ? WHERE user_id = ?";

    /**
     * No checks on either value and the row count is discarded, so an unknown userId silently
     * changes nothing.
     */
    public void updateGcUserLimitByUserId(int gcCloudLimit, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_GC_USER_LIMIT_BY_USER_ID);) {
            statement.setInt(1, gcCloudLimit);
            statement.setInt(2, userId);
            statement.executeUpdate();
        } catch (Exception exception) {
            s_logger.error("Failed to update gc_pro_limit column " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't gc_cloud_limit column");
        }
    }

    private static String UPDATE_FT_USER_LIMIT_BY_USER_ID = "UPDATE user set ft_cloud_limit = ? WHERE user_id = ?";

    /**
     * Same as the GC limit update but for ft_cloud_limit.
     */
    public void updateFtUserLimitByUserId(int ftCloudLimit, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_FT_USER_LIMIT_BY_USER_ID);) {
            statement.setInt(1, ftCloudLimit);
            statement.setInt(2, userId);
            statement.executeUpdate();
        } catch (Exception exception) {
            s_logger.error("Failed to update ft_pro_limit column " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't ft_cloud_limit column");
        }
    }

    private static String UPDATE_USER_DATA = "UPDATE user set email = ?, password = ?, phone_num = ?, linkedin_user_id = ?, enterprise = ?, twitter_user_id = ? WHERE user_id = ?";

    /**
     * Replaces six columns for the user; name is not among them. Every argument is bound as given,
     * so nulls clear their columns.
     */
    public void updateUser(String email, String password, String phoneNumber, String userLinkedinId,
                           String enterpriseData, String twitterUserId, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_USER_DATA);) {
            statement.setString(1, email);
            statement.setString(2, password);
            statement.setString(3, phoneNumber);
            statement.setString(4, userLinkedinId);
            statement.setString(5, enterpriseData);
            statement.setString(6, twitterUserId);
            statement.setInt(7, userId);
            statement.executeUpdate();
        } catch (Exception exception) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_PERSONNEL_DETAILS = "UPDATE user set name = ?, email = ?, password = ?, phone_num = ?, enterprise = ? WHERE user_id = ?";

    /**
     * Replaces name, email, password, phone and enterprise for the user and returns the number of
     * rows changed; no argument is validated.
     */
    public int updatePersonnelDetails(String name, String email, String password, String phoneNumber, String enterpriseData, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_PERSONNEL_DETAILS);) {
            statement.setString(1, name);
            statement.setString(2, email);
            statement.setString(3, password);
            statement.setString(4, phoneNumber);
            statement.setString(5, enterpriseData);
            statement.setString(5, enterpriseData);
            statement.setInt(6, userId);
            int rowsUpdated = statement.executeUpdate();
            return rowsUpdated;
        } catch (Exception exception) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_USER_COOKIE_ID_SQL = "UPDATE user set cookie_id = ? WHERE user_id = ?";

    /**
     * Takes userId first and cookieId second, the reverse of the placeholder order, so the
     * bindings below swap them back.
     */
    public void updateCookieId(int userId, String cookieId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_USER_COOKIE_ID_SQL);) {
            statement.setString(1, cookieId);
            statement.setInt(2, userId);
            statement.executeUpdate();
        } catch (Exception exception) {
            s_logger.error("Failed to update user cookie id" + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update cookie id");
        }
    }

    private static String UNSUBSCRIBE_FROM_DIGEST_SQL_BY_USERID = "UPDATE user set is_yca_digest = false  WHERE user_id = ?";

    /**
     * Clears is_yca_digest so the user drops out of selectAllBySubscribedToDigest; the value is
     * fixed in the SQL, so only the id is bound. Returns the row count.
     */
    public int unsubscribeUserFromDigest(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UNSUBSCRIBE_FROM_DIGEST_SQL_BY_USERID);) {
            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }
            statement.setInt(1, userId);
            int rowsUpdated = statement.executeUpdate();
            return rowsUpdated;
        } catch (Exception exception) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    /**
     * No WHERE clause: the statement removes every row in the table.
     */
    private static String DELETE_ALL_USER_SQL = "DELETE FROM user";

    /**
     * Removes every user; DBDeleteUtil.canDelete runs first, outside the try, so anything it
     * throws stops the delete before a connection is opened and reaches the caller unchanged.
     */
    public void delete() {
        DBDeleteUtil.canDelete();
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_USER_SQL);) {
            statement.execute();
        } catch (Exception exception) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, failed to delete user");
        }
    }

    private static String DELETE_ALL_BY_EMAIL_ID_SQL = "DELETE FROM user where email = ?";

    /**
     * Removes every row with that email, not just one; a null email matches no row and deletes
     * nothing.
     */
    public void deleteByUserEmail(String emailId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_EMAIL_ID_SQL);) {
            statement.setString(1, emailId);
            statement.execute();
        } catch (Exception exception) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, failed to delete user");
        }
    }

    /**
     * Selects only the email column, with a LIKE pattern bound at call time.
     */
    private static String SELECT_ALL_USER_BY_EMAIL = "SELECT email FROM user WHERE email like ?";

    /**
     * Returns every email that begins with userName; an empty list when none do. Example: "ann"
     * binds "ann%" and matches emails starting with ann, such as ones starting annie. % or _
     * inside userName act as LIKE wildcards, and a null userName becomes the text "null%".
     */
    public List<String> selectAllEmailByUsername(String userName) {
        List<String> emails = new ArrayList<>();
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_BY_EMAIL);) {
            statement.setString(1, userName + "%");
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                // Column 1 is the only column the query selects, the email.
                String email = resultSet.getString(1);
                emails.add(email);
            }
            return emails;
        } catch (Exception exception) {
            s_logger.error("Failed to select emails " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't retrieve User emails");
        }
    }
}
