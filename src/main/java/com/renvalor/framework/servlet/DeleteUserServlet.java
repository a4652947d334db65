/*
 * Deletes user accounts by email, along with the rows in other tables that belong to them. GET and
 * POST both hand off to doProcess, which reads a JSON body listing emails and looks up each user.
 * For each user it then calls a fixed sequence of static helpers, each running one DELETE (or a
 * select followed by deletes) keyed by that user's id, and it deletes the user row itself last.
 * Every helper opens its own connection and prepared statement through JDBCConnector and turns any
 * failure into an IllegalStateException, which stops the whole request. The outcome is always
 * written back as a JSON Response whose status flag and message report success or the first
 * failure.
 */
package com.renvalor.framework.servlet;

import com.google.gson.Gson;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HTTPRequestReader;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The servlet keeps no instance fields; each request works only with locals, the static SQL
 * strings and the static logger.
 */
public class DeleteUserServlet extends HttpServlet {

    /**
     * Shared by the request methods and all static helpers, which log the full exception details
     * before rethrowing or reporting a shorter message.
     */
    private static final Logger s_logger = LogManager.getLogger(DeleteUserServlet.class);

    /**
     * GET is handled exactly like POST, so either method can trigger the deletes.
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            doProcess(req, resp);
        } catch (Exception e) {
            // doProcess catches its own processing failures and writes a JSON reply, so what
            // reaches this handler is mainly an IOException from getting or writing the output
            // stream; it is only logged and the client gets nothing more from here.
            s_logger.error("Failed to update the subscription plan - " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            doProcess(req, resp);
        } catch (Exception e) {
            // Same as doGet: errors that escape doProcess, such as a failed write of the reply,
            // are logged and not reported to the client.
            s_logger.error("Failed to update the subscription plan - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Builds one Response per request. Its status is true only if every email was processed
     * without an exception; otherwise it is false and carries that exception's message. Emails are
     * processed in order and processing stops at the first failure. Users handled before that
     * point stay deleted, since nothing here undoes deletes that already ran.
     */
    public void doProcess(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Starts with default values; the status is set only at the end of the try or in the
        // catch.
        Response res = new Response();
        // The stream is obtained before the try so that the finally block can always write the
        // reply; if getting it throws, the exception leaves doProcess and is logged by doGet or
        // doPost.
        ServletOutputStream sos = resp.getOutputStream();
        resp.setContentType("application/json");

        // The same Gson instance parses the request body and serializes the reply.
        Gson gson = new Gson();

        try {

            // Gate for the whole request, run before the body is even read. Any return value is
            // ignored, so it can only stop the request by throwing, and the catch below turns that
            // into a false status carrying its message.
            DBDeleteUtil.canDelete();

            // The body is expected in the form {"emails": [ ... ]} with one string per user; Gson
            // maps the array onto DeleteUserRequest.emails, and malformed JSON makes fromJson
            // throw, which ends as a false status.
            DeleteUserRequest request = gson.fromJson(HTTPRequestReader.readRequestBody(req), DeleteUserRequest.class);

            // Gson returns null for an empty body, so an empty request fails with this message
            // rather than with a NullPointerException further down.
            if (request == null) throw new IllegalStateException("Your request is not valid.");

            // An empty list leaves the loop unrun, and the request still reports success. Each
            // email is handled completely before the next one starts.
            for (String email : request.getEmails()) {

                // A new UserDAO is created for each email; the lookup only turns the email into
                // the user id used by every delete below.
                User user = new UserDAO().selectByEmail(email);

                // Emails with no matching user are skipped silently, so the reply does not say
                // which emails were found.
                if (user == null) continue;

                // The steps below run in a fixed order, each as its own statement. If one throws,
                // the remaining steps for this user and all later emails are skipped, and rows
                // already removed stay removed.
                DeleteUserServlet.deleteAPIAccessData(user.getUserId());

                DeleteUserServlet.deleteCurrentAPIUsageData(user.getUserId());

                DeleteUserServlet.deleteFTReportData(user.getUserId());

                DeleteUserServlet.deleteGCReportData(user.getUserId());

                DeleteUserServlet.deleteReportTrackerData(user.getUserId());

                DeleteUserServlet.deleteGCThresholdData(user.getUserId());

                DeleteUserServlet.deleteGCUserReportData(user.getUserId());

                DeleteUserServlet.deleteResetPassword(user.getUserId());

                DeleteUserServlet.deleteTrialData(user.getUserId());

                DeleteUserServlet.deleteUserORG(user.getUserId());

                DeleteUserServlet.deleteUserTouchData(user.getUserId());

                DeleteUserServlet.deleteYCReportData(user.getUserId());

                DeleteUserServlet.deleteYcUserProfile(user.getUserId());

                DeleteUserServlet.deleteGCBillData(user.getUserId());

                DeleteUserServlet.deleteGCPaymentTrailData(user.getUserId());

                DeleteUserServlet.deleteStripeEventTrailData(user.getUserId());

                DeleteUserServlet.deleteStripeSubscriptionStatusTrailData(user.getUserId());

                DeleteUserServlet.deleteACCourseTrackerData(user.getUserId());

                DeleteUserServlet.deleteACPaymentData(user.getUserId());

                DeleteUserServlet.deleteACUserCourseData(user.getUserId());

                // This step matches the id against notified_to rather than user_id.
                DeleteUserServlet.deleteYcNotification(user.getUserId());

                DeleteUserServlet.deleteYcReaction(user.getUserId());

                // yc_answer, yc_comment and yc_question are cleared in that order, each through
                // its own user_id column.
                DeleteUserServlet.deleteYcAnswerAndComment(user.getUserId());

                DeleteUserServlet.deleteYcComment(user.getUserId());

                DeleteUserServlet.deleteYcQuestion(user.getUserId());

                // Matches the id against last_updated_user, so the history rows removed are the
                // ones whose last update is recorded under this user.
                DeleteUserServlet.deleteYCCAppSettingsHistory(user.getUserId());

                // Works through the user's ac_content rows rather than a single user_id delete;
                // see deleteACQuestionAndAnswer.
                DeleteUserServlet.deleteACQuestionAndAnswer(user.getUserId());

                // The user row goes last, after every other table keyed by this id, so a failure
                // in any earlier step leaves the account row in place.
                DeleteUserServlet.deleteUserData(user.getUserId());

            }

            // Reached only when every email completed without an exception.
            res.setStatus(true);

        } catch (Exception e) {
            s_logger.error("Failed to update the subscription plan - " + ExceptionUtil.getDetails(e));

            // Add an error response
            res.setStatus(false);
            // This is the message thrown by the failing step, for example "Sorry, failed to delete
            // trial" when deleteTrialData fails; an exception with no message leaves it null.
            res.setMessage(e.getMessage());
        } finally {
            // Runs on success and on failure, so the client always receives the serialized
            // Response. The HTTP status code is not changed here, so a failure shows only in the
            // JSON body.
            sos.print(gson.toJson(res));
            sos.flush();
        }
    }

    /**
     * Each SQL string in this class is a non-final static field used only by the method right
     * after it; the single ? is bound to the id passed to that method.
     */
    private static String DELETE_ALL_BY_USER_ID_API_ACCESS_SQL = "DELETE FROM api_access where user_id = ?";
    /**
     * Shows the pattern most helpers below share: open a connection, prepare the statement, check
     * canDelete, bind the id, execute. Any exception, including one from canDelete, is logged and
     * replaced by an IllegalStateException with a fixed message, so callers see that message
     * rather than the original cause.
     */
    public static void deleteAPIAccessData(int userId) {

        // Try-with-resources closes the statement and then the connection on every path, including
        // the rethrow in the catch.
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_API_ACCESS_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            // The connection is already open when the canDelete check runs, so a refused delete
            // still opens and closes one connection.
            statement.setInt(1, userId);
            // execute is used and its result ignored, so a user with no rows in this table is not
            // an error.
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete the user data : " + ExceptionUtil.getDetails(e));
            // The original exception survives only in the log; this fixed text is what doProcess
            // puts in the reply.
            throw new IllegalStateException("Sorry, failed to delete api_access");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_CURRENT_API_USAGE_SQL = "DELETE FROM current_api_usage where user_id = ?";
    /**
     * Same open, check, bind and execute sequence as deleteAPIAccessData, run against
     * current_api_usage.
     */
    public static void deleteCurrentAPIUsageData(int userId) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_CURRENT_API_USAGE_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete the user data : " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete api_access");
        }
    }


    private static String FT_DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL = "DELETE FROM ft_report where user_id = ?";
    /**
     * Same pattern, clearing the user's ft_report rows.
     */
    public static void deleteFTReportData(int userId) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(FT_DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete the user data : " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete ft report data.");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL = "DELETE FROM gc_report where user_id = ?";
    /**
     * Same pattern, clearing the user's gc_report rows.
     */
    public static void deleteGCReportData(int userId) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete the user data : " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete gc report data.");
        }
    }


    private static String DELETE_THRESHOLD_DATA_BY_USER_ID_SQL = "DELETE FROM gc_threshold WHERE user_id = ?";
    /**
     * Same sequence; the connection is named ctx here but is used the same way as cxn elsewhere.
     */
    public static void deleteGCThresholdData(int userId) {
        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(DELETE_THRESHOLD_DATA_BY_USER_ID_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete user data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't delete the threshold data by user id");
        }
    }

    private static String DELETE_GC_USER_REPORT_BY_USER_ID_SQL = "DELETE FROM gc_user_reports WHERE user_id = ?";
    public static void deleteGCUserReportData(int userId) {
        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(DELETE_GC_USER_REPORT_BY_USER_ID_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete user data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't delete the gc user reports data");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_RESET_PASSWORD = "DELETE FROM reset_password WHERE user_id = ?";
    /**
     * Same pattern, clearing the user's reset_password rows.
     */
    public static void deleteResetPassword(int userId) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_RESET_PASSWORD)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete user data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete reset_password");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_TRIAL_SQL = "DELETE FROM trial where user_id = ?";
    public static void deleteTrialData(int userId) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_TRIAL_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete user data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete trial");
        }
    }


    private static String DELETE_ALL_BY_User_ID_USER_ORG = "DELETE FROM user_org where user_id = ?";
    /**
     * Same pattern, clearing the user's user_org rows.
     */
    public static void deleteUserORG(int userId) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_User_ID_USER_ORG)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete records from yc cloud " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete cloud");
        }
    }

    private static String DELETE_USER_TOUCH_DATA_BY_USER_ID_SQL = "DELETE FROM user_touch WHERE user_id = ?";
    public static void deleteUserTouchData(int userId) {
        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(DELETE_USER_TOUCH_DATA_BY_USER_ID_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete user data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't delete the user_touch data");
        }
    }

    private static String DELETE_YC_REPORT_DATA_BY_USER_ID_SQL = "DELETE FROM yc_report WHERE user_id = ?";
    public static void deleteYCReportData(int userId) {
        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(DELETE_YC_REPORT_DATA_BY_USER_ID_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete user data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't delete the yc_report data");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_YC_USER_PROFILE_SQL = "DELETE FROM yc_user_profile where user_id = ?";
    public static void deleteYcUserProfile(int userId) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_USER_PROFILE_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete user data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete yc_user_profile");
        }
    }

    private static String DELETE_BILL_DATA_BY_USER_ID_SQL = "DELETE FROM bill WHERE user_id = ?";
    /**
     * Same pattern against the bill table, keyed by user_id.
     */
    public static void deleteGCBillData(int userId) {

        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(DELETE_BILL_DATA_BY_USER_ID_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete user data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't delete the payment trial data");
        }
    }

    private static String DELETE_PAYMENT_TRIAL_DATA_BY_USER_ID_SQL = "DELETE FROM payment_trail WHERE user_id = ?";
    /**
     * Same pattern against payment_trail; doProcess calls it right after deleteGCBillData.
     */
    public static void deleteGCPaymentTrailData(int userId) {

        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(DELETE_PAYMENT_TRIAL_DATA_BY_USER_ID_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete the user data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't delete the payment trial data");
        }
    }

    private static String DELETE_STRIPE_EVENT_TRIAL_DATA_BY_USER_ID_SQL = "DELETE FROM stripe_events_trail WHERE user_id = ?";
    public static void deleteStripeEventTrailData(int userId) {

        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(DELETE_STRIPE_EVENT_TRIAL_DATA_BY_USER_ID_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete the user data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't delete the stripe_events_trial data");
        }

    }

    private static String DELETE_SUBSCRIPTION_STATUS_TRIAL_DATA_BY_USER_ID_SQL = "DELETE FROM stripe_subscription_status_trail WHERE user_id = ?";
    public static void deleteStripeSubscriptionStatusTrailData(int userId) {

        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(DELETE_SUBSCRIPTION_STATUS_TRIAL_DATA_BY_USER_ID_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete the user data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't delete the stripe_subscription_status_trial data");
        }

    }

    private static String DELETE_AC_COURSE_TRACKER_DATA_BY_USER_ID_SQL = "DELETE FROM ac_course_tracker WHERE user_id = ?";
    /**
     * Same pattern, clearing the user's ac_course_tracker rows; ac_payment and ac_user_course
     * follow in doProcess.
     */
    public static void deleteACCourseTrackerData(int userId) {

        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(DELETE_AC_COURSE_TRACKER_DATA_BY_USER_ID_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete the user data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't delete the ac_course_tracker data");
        }

    }

    private static String DELETE_AC_PAYMENT_DATA_BY_USER_ID_SQL = "DELETE FROM ac_payment WHERE user_id = ?";
    public static void deleteACPaymentData(int userId) {

        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(DELETE_AC_PAYMENT_DATA_BY_USER_ID_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete the user data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't delete the ac_payment data");
        }

    }

    private static String DELETE_AC_USER_COURSE_DATA_BY_USER_ID_SQL = "DELETE FROM ac_user_course WHERE user_id = ?";
    public static void deleteACUserCourseData(int userId) {

        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(DELETE_AC_USER_COURSE_DATA_BY_USER_ID_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete the user data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't delete the ac_user_course data");
        }

    }

    /**
     * A SELECT, not a DELETE: it only collects the content ids that belong to the user.
     */
    private static String SELECT_AC_CONTENT_BY_USER_ID_SQL = "SELECT * FROM ac_content where user_id = ?";
    /**
     * Deletes the answers and questions attached to each ac_content row of the user; the
     * ac_content rows themselves are only read. Any failure, including one inside the two nested
     * helpers, is caught here and replaced by this method's fixed message, so the nested helpers'
     * messages never reach the client.
     */
    public static void deleteACQuestionAndAnswer(int userId) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_AC_CONTENT_BY_USER_ID_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            // The ResultSet is not in the resource list; closing the statement at the end of the
            // try also closes it under JDBC rules.
            ResultSet resultSet = statement.executeQuery();

            // For a user with content ids 7 and 9, this issues four deletes in order: answers for
            // 7, questions for 7, answers for 9, questions for 9. Each nested call opens another
            // connection while this result set is still open.
            for (; resultSet.next(); ) {
                int contentId = resultSet.getInt("content_id");
                deleteACAnswer(contentId);
                deleteACQuestion(contentId);
            }

        } catch (Exception e) {
            s_logger.error("Failed to delete the user data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete yc_reaction");
        }
    }

    private static String DELETE_AC_ANSWER_BY_CONTENT_ID_SQL = "DELETE FROM ac_answer where content_id = ?";
    /**
     * Used only by deleteACQuestionAndAnswer. It rethrows with the original message, which that
     * caller then replaces with its own.
     */
    private static void deleteACAnswer(int contentId) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_AC_ANSWER_BY_CONTENT_ID_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, contentId);
            statement.execute();

        } catch (Exception e) {
            s_logger.error("Failed to delete the ac answer data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException(e.getMessage());
        }
    }

    private static String DELETE_AC_QUESTION_BY_CONTENT_ID_SQL = "DELETE FROM ac_question where content_id = ?";
    /**
     * Same as deleteACAnswer but against ac_question; it is called right after deleteACAnswer for
     * each content id.
     */
    private static void deleteACQuestion(int contentId) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_AC_QUESTION_BY_CONTENT_ID_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, contentId);
            statement.execute();

        } catch (Exception e) {
            s_logger.error("Failed to delete the ac question data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException(e.getMessage());
        }
    }


    /**
     * Only rows whose notified_to equals the given id are removed.
     */
    private static String DELETE_ALL_BY_USER_ID_YC_NOTIFICATIOn_SQL = "DELETE FROM yc_notification where notified_to = ?";
    public static void deleteYcNotification(int userId) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_NOTIFICATIOn_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete the user data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete yc_reaction");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_YC_REACTION_SQL = "DELETE FROM yc_reaction where user_id = ?";
    /**
     * Same pattern, clearing the user's yc_reaction rows.
     */
    public static void deleteYcReaction(int userId) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_REACTION_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete the user data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete yc_reaction");
        }
    }

    private static String DELETE_YCC_APP_SETTING_HISTORY_BY_USER_ID_SQL = "DELETE FROM ycc_app_settings_history where last_updated_user = ?";
    /**
     * Rethrows with the original exception's message rather than a fixed one, so the underlying
     * error text reaches the reply written by doProcess.
     */
    public static void deleteYCCAppSettingsHistory(int userId) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_YCC_APP_SETTING_HISTORY_BY_USER_ID_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete the ycc_app_settings_history data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException(e.getMessage());
        }
    }


    private static String DELETE_ALL_BY_USER_ID_YC_ANSWER_SQL = "DELETE FROM yc_answer where user_id = ?";
    /**
     * Runs a single DELETE on yc_answer only; yc_comment rows are cleared by deleteYcComment,
     * which doProcess calls next.
     */
    public static void deleteYcAnswerAndComment(int userId) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_ANSWER_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete the user data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete yc_answer");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_SQL = "DELETE FROM user where user_id = ?";
    /**
     * Removes the account row itself; doProcess calls this last for each user, after every other
     * table has been cleared.
     */
    public static void deleteUserData(int userId) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_SQL)) {

            // Check if delete is allowed
            DBDeleteUtil.canDelete();
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete the user data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete user data");
        }
    }

    private static String REPORT_TRACKER_DELETE_ALL_BY_USER_ID_SQL = "DELETE FROM report_upload_tracker where user_id = ?";
    /**
     * Private and called only from doProcess, so it has no canDelete check of its own and relies
     * on the one at the start of doProcess.
     */
    private static void deleteReportTrackerData(int userId) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(REPORT_TRACKER_DELETE_ALL_BY_USER_ID_SQL)) {

            statement.setInt(1, userId);

            statement.execute();
        } catch (Exception e) {
            // The exception text is fixed, so the reply names report_upload_tracker whatever the
            // underlying cause was.
            s_logger.error("DeleteUserServlet:- Failed to delete report_upload_tracker data: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete report_upload_tracker data.");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_YC_QUESTION_SQL = "DELETE FROM yc_question where user_id = ?";
    /**
     * Like deleteReportTrackerData, it has no canDelete check of its own; doProcess is its only
     * caller.
     */
    private static void deleteYcQuestion(int userId) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_QUESTION_SQL)) {

            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete records yc question: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete yc_question");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_YC_COMMENT_SQL = "DELETE FROM yc_comment where user_id = ?";
    /**
     * Same shape as deleteYcQuestion but against yc_comment; doProcess runs it before
     * deleteYcQuestion.
     */
    private static void deleteYcComment(int userId) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_COMMENT_SQL)) {

            statement.setInt(1, userId);
            statement.execute();

        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete records yc delete comment: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete yc_comment");
        }
    }

    /**
     * Gson target for the request body. Gson fills the private emails field directly, so the JSON
     * key must be exactly emails; a body without that key leaves the list null.
     */
    private static class DeleteUserRequest {
        private List<String> emails;

        public List<String> getEmails() {
            return emails;
        }

        public void setEmails(List<String> emails) {
            this.emails = emails;
        }
    }

}
