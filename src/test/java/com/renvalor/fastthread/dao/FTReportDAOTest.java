/*
 * Integration tests of FTReportDAO. The first test inserts three reports for one user and checks
 * lookups, aggregates by report type, tags and the two kinds of delete. The second checks counting
 * from the last paid bill. selectReportById finds a report by its path string.
 */
package com.renvalor.fastthread.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.renvalor.WebTestSupport;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.fastthread.entity.FTReport;
import com.renvalor.framework.entity.ReportStatus;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class FTReportDAOTest {

    private final FTReportDAO dao = new FTReportDAO();

    @Test
    public void reportsAreCountedTaggedAndSoftDeleted() throws Exception {
        int userId = WebTestSupport.insertUser("ft-reports@mail.example", "x", true);
        // The Date overload backdates report a by one minute.
        dao.insert(userId, "a.txt", "/p/a-" + userId, ReportType.THREAD_DUMP, "SUCCESS", 2, 40, 3, 1, "web", new Date(System.currentTimeMillis() - 60000), true);
        dao.insert(userId, "b.txt", "/p/b-" + userId, ReportType.THREAD_DUMP, "FAILED", 5, 90, 6, 2, null, true);
        dao.insert(userId, "c.log", "/p/c-" + userId, ReportType.GC_LOG, "SUCCESS", 1, 0, 0, 0, "api", true);

        List<FTReport> reports = dao.selectAllReportsByUserId(userId);
        assertEquals(3, reports.size());
        // Report a, the oldest, is expected last, so the list runs newest first.
        assertEquals(dao.selectReportById("/p/a-" + userId).getId(), reports.get(2).getId());
        FTReport failed = dao.selectReportById("/p/b-" + userId);
        assertEquals(ReportStatus.FAILED, failed.getStatus());
        // 90 is the larger of the second numbers of the two THREAD_DUMP rows, 40 and 90; the
        // GC_LOG row is left out.
        assertEquals(90, dao.selectMaxThreadCountByReportType(userId, ReportType.THREAD_DUMP));
        // 6 is the larger of the third numbers, 3 and 6.
        assertEquals(6, dao.selectMaxThreadGroupByReportType(userId, ReportType.THREAD_DUMP));
        // 7 is 2 + 5, the first numbers of the two THREAD_DUMP rows.
        assertEquals(7, dao.selectProblemsSumByReportType(userId, ReportType.THREAD_DUMP));
        // Of the two THREAD_DUMP rows only a is SUCCESS, and the count expected is 1.
        assertEquals(1, dao.getCurrentMonthReportCountByUserId(userId, ReportType.THREAD_DUMP));
        assertEquals(1, dao.getCurrentMonthReportCountByUserIdAndType(ReportType.GC_LOG, userId));

        dao.updateReportTagsById("prod,db", failed.getId());
        assertEquals("prod,db", dao.selectTagById(failed.getId()).getTags());

        // Both THREAD_DUMP rows count while they are active, whatever their status.
        assertEquals(2, dao.getAllReportsByTypeActiveCount(userId, ReportType.THREAD_DUMP));
        dao.deleteReports(userId, Arrays.asList(failed.getId()));
        // deleteReports only marks the row inactive, and selectTagById still finds it.
        assertFalse(dao.selectTagById(failed.getId()).isReportActive());
        assertEquals(1, dao.selectAllReportsByTypeActive(userId, ReportType.THREAD_DUMP).size());
        dao.delete(userId, dao.selectReportById("/p/a-" + userId).getId());
        // delete also keeps the row, so the plain listing still has both rows while the active
        // count drops to 0.
        assertEquals(2, dao.selectAllReportsByType(userId, ReportType.THREAD_DUMP).size());
        assertEquals(0, dao.getAllReportsByTypeActiveCount(userId, ReportType.THREAD_DUMP));

        dao.deleteByUserId(userId);
        // After deleteByUserId, selectAllReportsByUserId lists nothing for the user.
        assertEquals(0, dao.selectAllReportsByUserId(userId).size());
    }

    @Test
    public void reportsAreCountedFromTheLastPaidBill() throws Exception {
        int userId = WebTestSupport.insertUser("ft-billing@mail.example", "x", true);
        // Two PAID FT bills, from 40 days and 2 days ago; counting starts at the later one.
        WebTestSupport.update("INSERT INTO bill (user_id, billing_date, status, product) VALUES (?, NOW() - INTERVAL 40 DAY, 'PAID', 'FT')", userId);
        WebTestSupport.update("INSERT INTO bill (user_id, billing_date, status, product) VALUES (?, NOW() - INTERVAL 2 DAY, 'PAID', 'FT')", userId);
        dao.insert(userId, "old.txt", "/p/old-" + userId, ReportType.THREAD_DUMP, "SUCCESS", 0, 0, 0, 0, null, new Date(System.currentTimeMillis() - 10L * 86400000), true);
        dao.insert(userId, "new.txt", "/p/new-" + userId, ReportType.THREAD_DUMP, "SUCCESS", 0, 0, 0, 0, null, true);

        // The 10-day-old report comes before the 2-day-old bill, so only new.txt counts.
        assertEquals(1, dao.getReportCountByBillingDate(userId, ReportType.THREAD_DUMP, "PAID", "FT"));
        try {
            // An empty file name is refused.
            dao.insert(userId, "", "/p/x", ReportType.THREAD_DUMP, "SUCCESS", 0, 0, 0, 0, null, true);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Ofile Name isn't valid!", e.getMessage());
        }
    }
}
