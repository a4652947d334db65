/*
 * Deletes a configured set of test user accounts, together with their rows in many related tables,
 * one email at a time. analyze reads the email list from RTUtil and looks each email up through
 * UserDAO. For each user found, it runs a fixed sequence of static helpers; each helper opens its
 * own JDBC connection and issues one parameterized DELETE keyed by the numeric user id. The row in
 * the user table is removed last, by email, after every per-id helper has returned. The number of
 * users deleted and a comma-joined list of their emails decide the response, and any helper
 * failure ends the whole run with a generic failure response.
 */
package com.renvalor.framework.api.regression;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.RTUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Regression endpoint on RTBaseAPIServlet whose only override here is analyze; the helpers share
 * no state beyond the logger and the SQL strings, so they can be called in any order the method
 * chooses.
 */
public class RTDeleteUserServlet extends RTBaseAPIServlet {
    private static final Logger s_logger = LogManager.getLogger(RTDeleteUserServlet.class);
    public static final String SUCCESS_MSG = " has been deleted successfully.";
    /**
     * Returned for any exception raised during the run, whichever table or lookup failed.
     */
    public static final String FAILED_MSG = "Failed to detele user.";
    /**
     * Returned when no listed email matched a user, which includes the case of an empty email
     * list.
     */
    public static final String DOESNOT_EXIST = "Sorry! User doesn't exist.";

    /**
     * Only acceptType and xmlRootElement reach the response builder, so every reply, success or
     * failure, is shaped by them.
     */
    @Override
    protected Object analyze(String filePath, String fileName, List<String> content,
                             HttpServletRequest request, AuthData authData, String origin,
                             AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {

        // One response object serves all three return paths; whichever branch runs fills this same
        // instance.
        BaseJSONResponse baseResponse = new BaseJSONResponse();

        try {
            // The emails come from RTUtil, not from the request, so the set of accounts removed is
            // fixed by that utility.
            List<String> emailsIds = RTUtil.getTestEmailIds();
            // emailIdMsg stays null until the first user is deleted; count tracks users actually
            // deleted, not emails examined.
            String emailIdMsg = null;
            int count = 0;
            for (String emailId : emailsIds) {
                s_logger.info("Test Email Id - " + emailId);
                // A null result means no user has this email; a fresh UserDAO is created for each
                // lookup.
                User user = new UserDAO().selectByEmail(emailId);
                // Missing emails are only logged and skipped, so they appear in neither the count
                // nor the success message.
                if (user == null) {
                    s_logger.error(emailId + " doesn't exist in DB.");
                    continue;
                }
                // This id keys every helper below except the final user-row delete, which uses the
                // email.
                int userId = user.getUserId();
                // The helpers run strictly in this order, each on its own connection. If one
                // throws, the remaining helpers and all later emails are skipped, and this code
                // does not undo the statements already executed.
                deleteResetPassword(userId);
                deleteAPIAccessData(userId);
                deleteGCReportData(userId);
                deleteFTReportData(userId);
                deleteReportTrackerData(userId);
                deleteTrialData(userId);
                deleteGCThresholdData(userId);
                deleteGCPaymentTrailData(userId);
                deleteStripeEventTrailData(userId);
                deleteStripeSubscriptionStatusTrailData(userId);
                deleteGCBillData(userId);
                deleteUserTouchData(userId);
                // The five yc_* helpers remove this user's answers, comments, questions, reactions
                // and profile before the yc report and settings-history rows.
                deleteYcAnswer(userId);
                deleteYcComment(userId);
                deleteYcQuestion(userId);
                deleteYcReaction(userId);
                deleteYcUserProfile(userId);
                deleteYCReportData(userId);
                deleteYCAPPSettingHistoryData(userId);
                // user_org is the last table cleared before the academy group.
                deleteUserORG(userId);

                // academy
                deleteACCourseTrackerData(userId);
                // After the course tracker, academy payment and user-course rows go before
                // answers, questions and content, in that order.
                deleteACPaymentData(userId);
                deleteACUserCourseData(userId);
                deleteAcademyAnswerData(userId);
                deleteAcademyQuestionData(userId);
                deleteAcademyContentData(userId);

                // Ft my patterns
                deleteFTMyPatterns(userId);

                // The user row goes last, so if any earlier step throws, the user still exists and
                // a later run finds it again through selectByEmail and repeats the cleanup.
                // DELETEs that match nothing on that repeat do not raise errors. The email comes
                // from the loaded User, not from the list entry.
                deleteUserData(user.getEmail());
                // Builds the joined list. For a list of emails A and B, both found, the value is
                // "A" after the first pass and "A, B" after the second, with count 2.
                emailIdMsg = emailIdMsg == null ? emailId : emailIdMsg + ", " + emailId;
                count++;
            }

            // The count is zero either when the list was empty or when every email was missing;
            // nothing was deleted in that case.
            if (count == 0) {
                return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, DOESNOT_EXIST,
                        DOESNOT_EXIST, acceptType,
                        xmlRootElement, Boolean.FALSE);
            }
            // With emailIdMsg "A, B" this gives "Congratulations! A, B has been deleted
            // successfully."
            String msg = "Congratulations! "+ emailIdMsg + SUCCESS_MSG;
            // Success goes through the same builder as the failures; the final flag, TRUE here and
            // FALSE in the other two returns, is what tells them apart. The same text is passed as
            // both message arguments.
            return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, msg,
                    msg, acceptType,
                    xmlRootElement, Boolean.TRUE);
        } catch (Exception e) {
            // Reached by a failure in RTUtil, a UserDAO lookup or any helper. The failing helper
            // has usually logged its own line first, so the table involved shows up there rather
            // than in this fixed text.
            StringBuilder sqlErrorMessage = new StringBuilder();
            sqlErrorMessage.append("RemoveTestUserServlet:- Failed to delete data from APIAccessDAO, GCReportDAO, TrialDAO, UserDAO ");
            // When a helper failed, e is the IllegalStateException it built without a cause. The
            // SQL detail therefore appears only in the log lines of helpers that append
            // ExceptionUtil.getDetails themselves.
            sqlErrorMessage.append(ExceptionUtil.getDetails(e));
            s_logger.error(sqlErrorMessage.toString());
            // Users removed in earlier iterations of the loop are not reported in this reply; only
            // the generic failure text is returned.
            return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, FAILED_MSG,
                    FAILED_MSG, acceptType,
                    xmlRootElement, Boolean.FALSE);
        }
    }

    /**
     * Unlike the other statements, the single placeholder here filters on last_updated_user rather
     * than user_id.
     */
    private static String DELETE_APP_SETTING_HISTORY_DATA_BY_USER_ID_SQL =
            "DELETE FROM ycc_app_settings_history WHERE last_updated_user = ?";

    /**
     * Removes the settings-history rows this user last updated. Like every helper here, it closes
     * the statement and connection through try-with-resources on both paths, and it turns any
     * exception into an IllegalStateException that stops analyze's loop.
     */
    private static void deleteYCAPPSettingHistoryData(int userId) {
        try(Connection ctx = JDBCConnector.getConnection();
            PreparedStatement statement = ctx.prepareStatement(DELETE_APP_SETTING_HISTORY_DATA_BY_USER_ID_SQL)) {
            // Index 1 binds the only placeholder in the statement.
            statement.setInt(1, userId);
            // The boolean returned by execute is not used. A DELETE that matches no rows finishes
            // normally, so users without rows in this table pass through.
            statement.execute();
        } catch (Exception e) {
            // This log line carries no exception detail, so the cause is visible only through the
            // exception analyze logs.
            s_logger.error("RTDeleteUserServlet:- Failed to delete ycc_app_settings_history data");
            throw new IllegalStateException("Sorry, couldn't delete the ycc_app_settings_history data");
        }
    }


    /**
     * Binds the user id to ac_answer.user_id; every matching row is removed, not just one.
     */
    private static String DELETE_ACADEMY_ANSWER_DATA_BY_USER_ID_SQL =
            "DELETE FROM ac_answer WHERE user_id = ?";

    /**
     * Runs after ac_payment and ac_user_course, and before the question and content helpers in
     * analyze's sequence.
     */
    private static void deleteAcademyAnswerData(int userId) {
        try(Connection ctx = JDBCConnector.getConnection();
            PreparedStatement statement = ctx.prepareStatement(DELETE_ACADEMY_ANSWER_DATA_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RTDeleteUserServlet:- Failed to delete ac_answer data");
            throw new IllegalStateException("Sorry, couldn't delete the ac_answer data");
        }
    }

    private static String DELETE_ACADEMY_QUESTION_DATA_BY_USER_ID_SQL =
            "DELETE FROM ac_question WHERE user_id = ?";

    /**
     * Clears ac_question rows for the user, called right after their ac_answer rows are gone.
     */
    private static void deleteAcademyQuestionData(int userId) {
        try(Connection ctx = JDBCConnector.getConnection();
            PreparedStatement statement = ctx.prepareStatement(DELETE_ACADEMY_QUESTION_DATA_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RTDeleteUserServlet:- Failed to delete ac_question data");
            throw new IllegalStateException("Sorry, couldn't delete the ac_question data");
        }
    }


    private static String DELETE_ACADEMY_CONTENT_DATA_BY_USER_ID_SQL =
            "DELETE FROM ac_content WHERE user_id = ?";

    /**
     * Last of the academy helpers; it clears ac_content rows for the user before the pattern and
     * user-row steps.
     */
    private static void deleteAcademyContentData(int userId) {
        try(Connection ctx = JDBCConnector.getConnection();
            PreparedStatement statement = ctx.prepareStatement(DELETE_ACADEMY_CONTENT_DATA_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RTDeleteUserServlet:- Failed to delete ac_content data");
            throw new IllegalStateException("Sorry, couldn't delete the ac_content data");
        }
    }

    private static String DELETE_YC_REPORT_DATA_BY_USER_ID_SQL =
            "DELETE FROM yc_report WHERE user_id = ?";

    /**
     * Clears yc_report rows; in analyze it runs after the yc profile delete and before the
     * settings-history delete.
     */
    private static void deleteYCReportData(int userId) {
        try(Connection ctx = JDBCConnector.getConnection();
            PreparedStatement statement = ctx.prepareStatement(DELETE_YC_REPORT_DATA_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RTDeleteUserServlet:- Failed to delete yc_report data");
            throw new IllegalStateException("Sorry, couldn't delete the yc_report data");
        }
    }

    private static String DELETE_AC_COURSE_TRACKER_DATA_BY_USER_ID_SQL =
            "DELETE FROM ac_course_tracker WHERE user_id = ?";

    /**
     * First academy helper, called directly after user_org has been cleared for the user.
     */
    private static void deleteACCourseTrackerData(int userId) {
        try(Connection ctx = JDBCConnector.getConnection();
            PreparedStatement statement = ctx.prepareStatement(DELETE_AC_COURSE_TRACKER_DATA_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RTDeleteUserServlet:- Failed to delete ac_course_tracker data");
            throw new IllegalStateException("Sorry, couldn't delete the ac_course_tracker data");
        }
    }

    private static String DELETE_AC_PAYMENT_DATA_BY_USER_ID_SQL =
            "DELETE FROM ac_payment WHERE user_id = ?";

    /**
     * Removes all ac_payment rows for the user id; a failure stops the academy group at this step,
     * leaving the tracker rows already deleted.
     */
    private static void deleteACPaymentData(int userId) {
        try(Connection ctx = JDBCConnector.getConnection();
            PreparedStatement statement = ctx.prepareStatement(DELETE_AC_PAYMENT_DATA_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RTDeleteUserServlet:- Failed to delete ac_payment data");
            throw new IllegalStateException("Sorry, couldn't delete the ac_payment data");
        }
    }

    private static String DELETE_AC_USER_COURSE_DATA_BY_USER_ID_SQL =
            "DELETE FROM ac_user_course WHERE user_id = ?";

    /**
     * Clears ac_user_course rows for the user, after payments and before answers.
     */
    private static void deleteACUserCourseData(int userId) {
        try(Connection ctx = JDBCConnector.getConnection();
            PreparedStatement statement = ctx.prepareStatement(DELETE_AC_USER_COURSE_DATA_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RTDeleteUserServlet:- Failed to delete ac_user_course data");
            throw new IllegalStateException("Sorry, couldn't delete the ac_user_course data");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_YC_USER_PROFILE_SQL = "DELETE FROM yc_user_profile where user_id = ?";

    /**
     * Unlike the academy helpers, this one appends the exception details to its log line before
     * rethrowing.
     */
    private static void deleteYcUserProfile(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.
                    prepareStatement(DELETE_ALL_BY_USER_ID_YC_USER_PROFILE_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            StringBuilder sqlErrorMessage = new StringBuilder();
            sqlErrorMessage.append("RTDeleteUserServlet:- Failed to delete records: from yc user profile ");
            sqlErrorMessage.append(ExceptionUtil.getDetails(e));
            s_logger.error(sqlErrorMessage.toString());
            throw new IllegalStateException("Sorry, failed to delete yc_user_profile");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_USER_ORG = "DELETE FROM user_org where user_id = ?";

    /**
     * Clears the user's user_org rows; the log and exception text it produces refer to cloud
     * rather than to the table name.
     */
    private static void deleteUserORG(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.
                    prepareStatement(DELETE_ALL_BY_USER_ID_USER_ORG)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RTDeleteUserServlet:- Failed to delete records from yc cloud " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete cloud");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_YC_REACTION_SQL = "DELETE FROM yc_reaction where user_id = ?";

    /**
     * Removes every yc_reaction row with this user id; called after the user's yc questions are
     * deleted.
     */
    private static void deleteYcReaction(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.
                    prepareStatement(DELETE_ALL_BY_USER_ID_YC_REACTION_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            StringBuilder sqlErrorMessage = new StringBuilder();
            sqlErrorMessage.append("RTDeleteUserServlet:- Failed to delete records: ");
            sqlErrorMessage.append(ExceptionUtil.getDetails(e));
            s_logger.error(sqlErrorMessage.toString());
            throw new IllegalStateException("Sorry, failed to delete yc_reaction");
        }
    }
    private static String DELETE_ALL_BY_USER_ID_YC_QUESTION_SQL = "DELETE FROM yc_question where user_id = ?";

    /**
     * Clears yc_question rows; it runs after the user's answers and comments are gone.
     */
    private static void deleteYcQuestion(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.
                    prepareStatement(DELETE_ALL_BY_USER_ID_YC_QUESTION_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            StringBuilder sqlErrorMessage = new StringBuilder();
            sqlErrorMessage.append("RTDeleteUserServlet:- Failed to delete records yc question: ");
            sqlErrorMessage.append(ExceptionUtil.getDetails(e));
            s_logger.error(sqlErrorMessage.toString());
            throw new IllegalStateException("Sorry, failed to delete yc_question");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_YC_COMMENT_SQL = "DELETE FROM yc_comment where user_id = ?";

    /**
     * Deletes the user's yc_comment rows, between the answer and question helpers.
     */
    private static void deleteYcComment(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.
                    prepareStatement(DELETE_ALL_BY_USER_ID_YC_COMMENT_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            StringBuilder sqlErrorMessage = new StringBuilder();
            sqlErrorMessage.append("RTDeleteUserServlet:- Failed to delete records yc delete comment: ");
            sqlErrorMessage.append(ExceptionUtil.getDetails(e));
            s_logger.error(sqlErrorMessage.toString());
            throw new IllegalStateException("Sorry, failed to delete yc_comment");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_YC_ANSWER_SQL = "DELETE FROM yc_answer where user_id = ?";

    /**
     * First of the yc helpers in analyze, clearing yc_answer rows before comments and questions.
     */
    private static void deleteYcAnswer(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.
                    prepareStatement(DELETE_ALL_BY_USER_ID_YC_ANSWER_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            StringBuilder sqlErrorMessage = new StringBuilder();
            sqlErrorMessage.append("RTDeleteUserServlet:- Failed to delete yc answer: ");
            sqlErrorMessage.append(ExceptionUtil.getDetails(e));
            s_logger.error(sqlErrorMessage.toString());
            throw new IllegalStateException("Sorry, failed to delete yc_answer");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_API_ACCESS_SQL = "DELETE FROM api_access where user_id = ?";

    /**
     * Second helper in the sequence, right after reset_password, clearing api_access rows for the
     * user.
     */
    private static void deleteAPIAccessData(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.
                    prepareStatement(DELETE_ALL_BY_USER_ID_API_ACCESS_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            StringBuilder sqlErrorMessage = new StringBuilder();
            sqlErrorMessage.append("RTDeleteUserServlet:- deleting : ");
            sqlErrorMessage.append(ExceptionUtil.getDetails(e));
            s_logger.error(sqlErrorMessage.toString());
            throw new IllegalStateException("Sorry, failed to delete api_access");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL = "DELETE FROM gc_report where user_id = ?";

    /**
     * Removes gc_report rows; it runs before the ft_report and report_upload_tracker deletes.
     */
    private static void deleteGCReportData(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.
                    prepareStatement(DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            StringBuilder sqlErrorMessage = new StringBuilder();
            sqlErrorMessage.append("RTDeleteUserServlet:- Failed to delete from gc report data ");
            sqlErrorMessage.append(ExceptionUtil.getDetails(e));
            s_logger.error(sqlErrorMessage.toString());
            throw new IllegalStateException("Sorry, failed to delete gc report data.");
        }
    }

    private static String FT_DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL = "DELETE FROM ft_report where user_id = ?";

    /**
     * Clears ft_report rows for the user id, logging the exception details when it fails.
     */
    private static void deleteFTReportData(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.
                    prepareStatement(FT_DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            StringBuilder sqlErrorMessage = new StringBuilder();
            sqlErrorMessage.append("RTDeleteUserServlet:- Failed to delete ft report data: ");
            sqlErrorMessage.append(ExceptionUtil.getDetails(e));
            s_logger.error(sqlErrorMessage.toString());
            throw new IllegalStateException("Sorry, failed to delete ft report data.");
        }
    }

    private static String REPORT_TRACKER_DELETE_ALL_BY_USER_ID_SQL = "DELETE FROM report_upload_tracker where user_id = ?";

    /**
     * Deletes the user's report_upload_tracker rows once both report tables are cleared.
     */
    private static void deleteReportTrackerData(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.
                    prepareStatement(REPORT_TRACKER_DELETE_ALL_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            StringBuilder sqlErrorMessage = new StringBuilder();
            sqlErrorMessage.append("RTDeleteUserServlet:- Failed to delete report_upload_tracker data: ");
            sqlErrorMessage.append(ExceptionUtil.getDetails(e));
            s_logger.error(sqlErrorMessage.toString());
            throw new IllegalStateException("Sorry, failed to delete report_upload_tracker data.");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_TRIAL_SQL = "DELETE FROM trial where user_id = ?";

    /**
     * Removes trial rows for the user, after the report tracker and before gc_threshold.
     */
    private static void deleteTrialData(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.
                    prepareStatement(DELETE_ALL_BY_USER_ID_TRIAL_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            StringBuilder sqlErrorMessage = new StringBuilder();
            sqlErrorMessage.append("RTDeleteUserServlet:- Failed to delete trial data ");
            sqlErrorMessage.append(ExceptionUtil.getDetails(e));
            s_logger.error(sqlErrorMessage.toString());
            throw new IllegalStateException("Sorry, failed to delete trial");
        }
    }


    private static String DELETE_THRESHOLD_DATA_BY_USER_ID_SQL = "DELETE FROM gc_threshold WHERE user_id = ?";

    /**
     * Deletes gc_threshold rows; its log line names the step but omits the exception details.
     */
    private static void deleteGCThresholdData(int userId) {
        try(Connection ctx = JDBCConnector.getConnection();
            PreparedStatement statement = ctx.prepareStatement(DELETE_THRESHOLD_DATA_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RTDeleteUserServlet:- Failed to delete threshold data by user id");
            throw new IllegalStateException("Sorry, couldn't delete the threshold data by user id");
        }
    }

    private static String DELETE_PAYMENT_TRIAL_DATA_BY_USER_ID_SQL = "DELETE FROM payment_trail WHERE user_id = ?";

    /**
     * Removes payment_trail rows for the user, ahead of the Stripe event and subscription-status
     * trails.
     */
    private static void deleteGCPaymentTrailData(int userId) {
        try(Connection ctx = JDBCConnector.getConnection();
            PreparedStatement statement = ctx.prepareStatement(DELETE_PAYMENT_TRIAL_DATA_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RTDeleteUserServlet:- Failed to delete payment trial data");
            throw new IllegalStateException("Sorry, couldn't delete the payment trial data");
        }
    }

    private static String DELETE_STRIPE_EVENT_TRIAL_DATA_BY_USER_ID_SQL =
            "DELETE FROM stripe_events_trail WHERE user_id = ?";

    /**
     * Clears stripe_events_trail rows keyed by the user id.
     */
    private static void deleteStripeEventTrailData(int userId) {
        try(Connection ctx = JDBCConnector.getConnection();
            PreparedStatement statement = ctx.prepareStatement(DELETE_STRIPE_EVENT_TRIAL_DATA_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RTDeleteUserServlet:- Failed to delete stripe_events_trial data");
            throw new IllegalStateException("Sorry, couldn't delete the stripe_events_trial data");
        }
    }


    private static String DELETE_SUBSCRIPTION_STATUS_TRIAL_DATA_BY_USER_ID_SQL =
            "DELETE FROM stripe_subscription_status_trail WHERE user_id = ?";

    /**
     * Clears stripe_subscription_status_trail rows; bill is the next table handled.
     */
    private static void deleteStripeSubscriptionStatusTrailData(int userId) {
        try(Connection ctx = JDBCConnector.getConnection();
            PreparedStatement statement = ctx.prepareStatement(DELETE_SUBSCRIPTION_STATUS_TRIAL_DATA_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RTDeleteUserServlet:- Failed to delete stripe_subscription_status_trial data");
            throw new IllegalStateException("Sorry, couldn't delete the stripe_subscription_status_trial data");
        }
    }

    private static String DELETE_BILL_DATA_BY_USER_ID_SQL = "DELETE FROM bill WHERE user_id = ?";

    /**
     * Refers to JDBCConnector by its full name, which is the same class the file imports. The
     * table cleared is bill.
     */
    private static void deleteGCBillData(int userId) {
        try(Connection ctx = com.renvalor.framework.connector.JDBCConnector.getConnection();
            PreparedStatement statement = ctx.prepareStatement(DELETE_BILL_DATA_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RTDeleteUserServlet:- Failed to delete payment trial data");
            throw new IllegalStateException("Sorry, couldn't delete the payment trial data");
        }
    }

    /**
     * The placeholder is bound as a string to user.email, unlike every other statement, which
     * binds an int id.
     */
    private static String DELETE_ALL_BY_EMAIL_ID_SQL = "DELETE FROM user where email = ?";

    /**
     * Deletes every user row whose email equals the argument, so duplicates sharing that email
     * would all be removed, not only the user loaded earlier.
     */
    private static void deleteUserData(String emailId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.
                    prepareStatement(DELETE_ALL_BY_EMAIL_ID_SQL)) {
            statement.setString(1, emailId);
            statement.execute();
        } catch (Exception e) {
            StringBuilder sqlErrorMessage = new StringBuilder();
            sqlErrorMessage.append("RTDeleteUserServlet:- Failed to delete records: ");
            sqlErrorMessage.append(ExceptionUtil.getDetails(e));
            s_logger.error(sqlErrorMessage.toString());
            throw new IllegalStateException("Sorry, failed to delete user data");
        }
    }

    /**
     * Binds the user id to user_touch.user_id.
     */
    private static String DELETE_USER_TOUCH_DATA_BY_USER_ID_SQL =  "DELETE FROM user_touch WHERE user_id = ?";

    /**
     * Runs after bill and before the yc helpers, and logs the exception details before rethrowing.
     */
    private static void deleteUserTouchData(int userId) {
        try(Connection ctx = JDBCConnector.getConnection();
            PreparedStatement statement = ctx.prepareStatement(DELETE_USER_TOUCH_DATA_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RTDeleteUserServlet:- Failed to delete data from user_touch table:"
                    + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't delete the user_touch data");
        }
    }

    /**
     * Clears reset_password rows keyed by the user id.
     */
    private static String DELETE_ALL_BY_USER_ID_RESET_PASSWORD = "DELETE FROM reset_password WHERE user_id = ?";

    /**
     * First helper analyze calls for each user, so a failure here leaves every table for that user
     * untouched by this run.
     */
    private static void deleteResetPassword(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.
                    prepareStatement(DELETE_ALL_BY_USER_ID_RESET_PASSWORD)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            StringBuilder sqlErrorMessage = new StringBuilder();
            sqlErrorMessage.append("RTDeleteUserServlet:- Failed to delete records from reset_password: ");
            sqlErrorMessage.append(ExceptionUtil.getDetails(e));
            s_logger.error(sqlErrorMessage.toString());
            throw new IllegalStateException("Sorry, failed to delete reset_password");
        }
    }

    /**
     * Binds the user id to ft_my_pattern.user_id.
     */
    private static String DELETE_FT_MY_PATTERNS_BY_USER_ID_SQL =
            "DELETE FROM ft_my_pattern WHERE user_id = ?";

    /**
     * Last per-id helper, run just before the user row itself is deleted; its log and exception
     * text mention ac_content.
     */
    private static void deleteFTMyPatterns(int userId) {
        try(Connection ctx = JDBCConnector.getConnection();
            PreparedStatement statement = ctx.prepareStatement(DELETE_FT_MY_PATTERNS_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RTDeleteUserServlet:- Failed to delete ac_content data");
            throw new IllegalStateException("Sorry, couldn't delete the ac_content data");
        }
    }
}
