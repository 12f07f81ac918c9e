package app.report;

import static com.pelsavio.tmmssuite.consumer.appreport.activity.ReportRecords.DAY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.pelsavio.tmmssuite.consumer.appreport.activity.ReportRecords;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import model.AppUsage;
import model.Category;

@RunWith(RobolectricTestRunner.class)
public class ReportDataManagerTest {
    private Application app;
    private ReportDataManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReportRecords.resetStores();
        manager = ReportDataManager.getInstance(app);
    }

    /**
     * The week starts at midnight six days back, the two weeks 13 and the month 29: a record at a
     * start falls on that range's first day, one a millisecond earlier on the last day before it,
     * and one before the month is left out.
     */
    @Test
    public void recordsFallOnTheDayOfTheirTime() {
        long weekStart = ReportRecords.todayStart() - 6 * DAY;
        long twoWeeksStart = weekStart - 7 * DAY;
        long monthStart = twoWeeksStart - 16 * DAY;
        ReportRecords.scanAt(app, weekStart, 1, 1, 1, 0);
        ReportRecords.scanAt(app, weekStart - 1, 1, 1, 2, 0);
        ReportRecords.scanAt(app, twoWeeksStart - 1, 1, 1, 4, 0);
        ReportRecords.scanAt(app, monthStart, 1, 1, 8, 0);
        ReportRecords.scanAt(app, monthStart - 1, 1, 1, 16, 0);
        manager.generate();

        int[] month = manager.getVirusScanCounts(1);
        assertEquals(8, month[0]);
        assertEquals(4, month[15]);
        assertEquals(2, month[22]);
        assertEquals(1, month[23]);
        assertEquals(15, manager.getTotalCounts(1)[0]);
        assertEquals(1, manager.getDailyStats(3)[0].getVirusCount());
        assertEquals(2, manager.getDailyStats(2)[6].getVirusCount());
    }

    /** Each shorter period is the tail of the longer one, and its totals count only its days. */
    @Test
    public void thePeriodsNestAndEndToday() {
        ReportRecords.scan(app, 0, 1, 1, 2, 1);
        ReportRecords.scan(app, 2, 1, 2, 3, 0);
        ReportRecords.scan(app, 10, 1, 3, 4, 1);
        ReportRecords.scan(app, 25, 2, 2, 6, 2);
        manager.generate();

        assertEquals(7, manager.getDailyStats(3).length);
        assertEquals(14, manager.getDailyStats(2).length);
        assertEquals(30, manager.getDailyStats(1).length);
        assertEquals(2, manager.getDailyStats(3)[6].getVirusCount());
        assertEquals(2, manager.getDailyStats(2)[13].getVirusCount());
        assertEquals(6, manager.getDailyStats(1)[4].getPrivacyCount());
        assertArrayEquals(new int[] {5, 0, 0, 0}, manager.getTotalCounts(3));
        assertArrayEquals(new int[] {9, 0, 0, 0}, manager.getTotalCounts(2));
        assertArrayEquals(new int[] {9, 6, 0, 0}, manager.getTotalCounts(1));
        assertArrayEquals(new int[] {2, 2, 0, 0}, manager.getDayExtraCounts(1));
        // real-time apart from cloud and manual scans, which count together
        assertArrayEquals(new int[] {2, 3, 0}, manager.getRecentVirusTotals(3));
        assertArrayEquals(new int[] {2, 7, 0}, manager.getRecentVirusTotals(1));
        assertArrayEquals(new int[] {0, 6, 0}, manager.getRecentPrivacyTotals(1));
        assertArrayEquals(new int[] {0, 0, 0}, manager.getRecentPrivacyTotals(2));
    }

    /**
     * A Pay Guard check is one check but up to three threats, counted per launched app; the
     * billing alert's own checks are left out. Each block counts once in every period it lies in.
     */
    @Test
    public void payGuardAndBlockCounts() {
        ReportRecords.launch(app, 0, "a", "jp.bank.app", 1, 1, 1);
        ReportRecords.launch(app, 1, "b", "jp.bank.app", 0, 0, 0);
        ReportRecords.launch(app, 9, "c", "jp.shop.app", 0, 0, 1);
        ReportRecords.launch(app, 0, "d", "com.pelsavio.tmmssuite.onebinary.release", 1, 0, 0);
        ReportRecords.block(app, 0, 0, "http://bad.example/a");
        ReportRecords.block(app, 4, 3, "http://bad.example/b");
        ReportRecords.block(app, 18, 2, "http://bad.example/c");
        manager.generate();

        assertArrayEquals(new int[] {0, 0, 2, 2}, manager.getTotalCounts(3));
        assertArrayEquals(new int[] {0, 0, 2, 3}, manager.getDayExtraCounts(3));
        assertArrayEquals(new int[] {0, 0, 3, 3}, manager.getTotalCounts(1));
        assertArrayEquals(new int[] {0, 0, 3, 4}, manager.getDayExtraCounts(1));
        List<AppUsage> apps = manager.getPkgRecords(2);
        assertEquals(2, apps.size());
        for (AppUsage usage : apps) {
            assertEquals(usage.getPackageName().equals("jp.bank.app") ? 2 : 1, usage.getCount());
        }

        Category week = manager.getWtpItems(3).get(0);
        assertEquals(2, week.getCount());
        assertEquals(2, week.getDetails().size());
        assertEquals(3, manager.getWtpItems(1).get(0).getCount());
        assertEquals(Integer.valueOf(3), manager.getKeyCountMap(1).get("WTP"));
        assertEquals(2, manager.getWtpItems(2).get(0).getDetails().size());
    }
}
