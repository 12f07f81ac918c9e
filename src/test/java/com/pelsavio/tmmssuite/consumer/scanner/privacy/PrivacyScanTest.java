/*
 * Runs the manual privacy scan over three installed test apps, of which the two privacy apps are
 * expected in the results. It then checks the detail screens, approvals made from details, from
 * installed apps and from history, deletion of history entries, stale-record cleanup and the
 * realtime option. setUp installs the apps, starts the engine and empties the history and approval
 * stores. Scans run on a ScanThread and are waited for with waitFor, which idles the main looper
 * between polls. Most tests read the current results through resultDetailIntents, which opens a
 * fresh result screen and clicks each privacy row.
 */
package com.pelsavio.tmmssuite.consumer.scanner.privacy;

import static com.pelsavio.tmmssuite.background.work.ScanTestSupport.PRIVACY_PKG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.tmmssuite.background.work.ScanTestSupport;
import com.pelsavio.tmmssuite.consumer.scanner.ScanResultActivity;
import com.pelsavio.tmmssuite.hybridpatternsupport.antimalware.scan.ScanAgent;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.pattern.ApprovalDetails;
import app.pattern.ScanResultDatabase;
import app.prefs2.AppPrefs;
import app.realtime.ScanThread;
import app.scan.ScanTarget;
import app.scanhistory.PrivacyApprovedStore;
import app.scanhistory.PrivacyScanHistory;

/** Privacy scan over installed test apps, details, approvals, history and options. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyScanTest {
    /**
     * This second risky test app is installed with its own pattern text, alongside the shared
     * PRIVACY_PKG.
     */
    private static final String PRIVACY_PKG2 = "com.pelsavio.test.privacy2";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ScanTestSupport.install(app, "com.pelsavio.test.clean1");
        ScanTestSupport.install(app, PRIVACY_PKG, ScanTestSupport.PRIVACY_TEXT);
        ScanTestSupport.install(app, PRIVACY_PKG2, ScanTestSupport.PRIVACY_TEXT2);
        ScanTestSupport.startEngine(app);
        // The stores are process-wide singletons: start each test empty.
        PrivacyScanHistory.getInstance(app).clear();
        PrivacyApprovedStore.getInstance(app).clear();
    }

    @After
    public void tearDown() {
        // The realtime monitor is stopped after each test so it does not keep running into the
        // next one.
        ScanAgent.stopRealtimeMonitor();
    }

    @Test
    public void privacyScanListsRiskyAppsWithDetails() {
        runPrivacyScan();
        List<Intent> details = resultDetailIntents();
        // Both privacy apps are listed and the clean app is not, so exactly two rows yield detail
        // intents.
        assertEquals(2, details.size());
        Intent detail = detailFor(PRIVACY_PKG2);
        assertEquals(PrivacyAppDetailActivity.class.getName(), detail.getComponent().getClassName());
        Activity screen = showsHighRiskAndTwoLeaks(detail);
        TextView name = screen.findViewById(R.id.privacy_app_name);
        // The test apps are labelled with their package names.
        assertEquals(PRIVACY_PKG2, name.getText().toString());
        // The leak-channel text is only checked for being non-empty.
        assertFalse(((TextView) screen.findViewById(R.id.privacy_leak_channel)).getText().toString().isEmpty());
    }

    /** The pattern rates PRIVACY_PKG2 high (3) with leak bits 5: two kinds of leaked data. */
    private static Activity showsHighRiskAndTwoLeaks(Intent detail) {
        Activity screen = Robolectric.buildActivity(PrivacyAppDetailActivity.class, detail).setup().get();
        // 5 is binary 101, with bits 0 and 2 set, which gives two leak rows in the list.
        assertEquals(2, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());
        // The rating line is the common rating format filled in with the label for high.
        assertEquals(screen.getString(R.string.privacy_rating_common, screen.getString(R.string.privacy_rating_high)),
                ((TextView) screen.findViewById(R.id.privacy_rating_detail)).getText().toString());
        return screen;
    }

    @Test
    public void approvingRemovesFromLaterScansAndUnapprovingBringsBack() {
        runPrivacyScan();
        Intent detail = detailFor(PRIVACY_PKG);
        Activity screen = Robolectric.buildActivity(PrivacyAppDetailActivity.class, detail).setup().get();
        // On an app that is not yet approved, this button adds the app to the approved store.
        screen.findViewById(R.id.privacy_action_approve).performClick();
        assertTrue(PrivacyApprovedStore.getInstance(app).existsByPackageName(PRIVACY_PKG));

        runPrivacyScan();
        // The approved app is left out of later scan results, so only PRIVACY_PKG2 remains.
        assertEquals(1, resultDetailIntents().size());
        PrivacyScannerMainActivity main = Robolectric.buildActivity(PrivacyScannerMainActivity.class).setup().get();
        ListView approved = main.findViewById(R.id.privacy_approved_list);
        assertEquals(1, approved.getAdapter().getCount());

        // The approved list opens the entry, whose button now takes the approval back.
        approved.performItemClick(approved.getAdapter().getView(0, null, approved), 0, approved.getAdapter().getItemId(0));
        Intent fromList = Shadows.shadowOf(main).getNextStartedActivity();
        // The later scan kept the approved app's leak bits up to date.
        assertEquals("3", fromList.getStringExtra("KEY_LEAK_BITS"));
        screen = Robolectric.buildActivity(PrivacyAppDetailActivity.class, fromList).setup().get();
        // On an approved app the same button removes the approval, so the next scan lists both
        // apps again.
        screen.findViewById(R.id.privacy_action_approve).performClick();
        assertFalse(PrivacyApprovedStore.getInstance(app).existsByPackageName(PRIVACY_PKG));
        runPrivacyScan();
        assertEquals(2, resultDetailIntents().size());
    }

    @Test
    public void approvalsFromInstalledAppsAndHistory() {
        runPrivacyScan();
        // Each add screen is built with its own AddFrom value: 2 for this one, and 1 for the
        // history screen below.
        Intent fromApps = new Intent(app, PrivacyAddInstalledApprovalActivity.class).putExtra("AddFrom", 2);
        PrivacyAddInstalledApprovalActivity installed = Robolectric.buildActivity(PrivacyAddInstalledApprovalActivity.class, fromApps).setup().get();
        // The installed-app row is found by matching the ItemName value of each row's map against
        // the package name.
        selectAndAdd(installed, indexOf(listOf(installed), "ItemName", PRIVACY_PKG));
        assertTrue(PrivacyApprovedStore.getInstance(app).existsByPackageName(PRIVACY_PKG));

        Intent fromHistory = new Intent(app, PrivacyAddHistoryApprovalActivity.class).putExtra("AddFrom", 1);
        PrivacyAddHistoryApprovalActivity history = Robolectric.buildActivity(PrivacyAddHistoryApprovalActivity.class, fromHistory).setup().get();
        // The row is located by the package's position in the history cursor, so the history
        // screen has to list entries in the order the cursor returns them.
        selectAndAdd(history, historyPosition(PRIVACY_PKG2));
        assertTrue(PrivacyApprovedStore.getInstance(app).existsByPackageName(PRIVACY_PKG2));

        runPrivacyScan();
        // With both risky apps approved, the scan lists none.
        assertEquals(0, resultDetailIntents().size());
    }

    @Test
    public void historyShowsAndDeletesEntries() {
        runPrivacyScan();
        PrivacyHistoryActivity history = Robolectric.buildActivity(PrivacyHistoryActivity.class).setup().get();
        ListView list = listOf(history);
        // The single scan left one history entry for each listed app.
        assertEquals(2, list.getAdapter().getCount());
        int high = historyPosition(PRIVACY_PKG2);
        list.performItemClick(list.getAdapter().getView(high, null, list), high, list.getAdapter().getItemId(high));
        // Clicking the history row must open the same detail screen, which is checked by the same
        // helper.
        showsHighRiskAndTwoLeaks(Shadows.shadowOf(history).getNextStartedActivity());

        View row = list.getAdapter().getView(0, null, list);
        // A long press selects the first row. The action callback is then driven directly with
        // menu item id 10, as selectAndAdd also does.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, list.getAdapter().getItemId(0));
        history.new ActionModeCallback().onActionItemClicked(null, new RoboMenuItem(10));
        // The deletion is waited for by polling until one entry is left.
        waitFor(() -> PrivacyScanHistory.getInstance(app).count() == 1);
        assertEquals(1, PrivacyScanHistory.getInstance(app).count());
    }

    @Test
    public void resultCleanupKeepsAScannedPackageFileThatStillExists() throws Exception {
        // A one-byte file is written so the saved package path exists on disk.
        File apk = new File(app.getFilesDir(), "saved.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(1);
        }
        ScanTarget file = new ScanTarget();
        file.packageName = "com.example.saved";
        file.path = apk.getPath();
        file.location = apk.getPath();
        file.scanResult = new ApprovalDetails();
        // A risk level of 2 makes the record one that countRiskRecords counts.
        file.scanResult.privacyRiskLevel = 2;
        ScanResultDatabase results = ScanResultDatabase.getInstance(app);
        // The database is a singleton, so it is emptied first to make the count below depend only
        // on this record.
        results.clearRecords();
        results.insertRecord(file);
        // Cleanup must keep this record because its file still exists, so the count stays at 1.
        results.deleteStaleRecords(app);
        assertEquals(1, results.countRiskRecords());
    }

    @Test
    public void privacyOptionsPersist() {
        // The option starts off so that the click has to turn it on.
        AppPrefs.getInstance(app).setPrivacyRtScan(false);
        PrivacyScannerMainActivity main = Robolectric.buildActivity(PrivacyScannerMainActivity.class).setup().get();
        CheckBox realtime = main.findViewById(R.id.cb_realtime_scan);
        assertFalse(realtime.isChecked());
        realtime.performClick();
        assertTrue(AppPrefs.getInstance(app).isPrivacyRtScan());
        // A new screen reads the stored option, so its checkbox must load already checked.
        main = Robolectric.buildActivity(PrivacyScannerMainActivity.class).setup().get();
        assertTrue(((CheckBox) main.findViewById(R.id.cb_realtime_scan)).isChecked());
    }

    /** The manual privacy scan as ScanningActivity starts it (mode 2), waited for to its end. */
    private void runPrivacyScan() {
        // The thread is started here, and the test waits until it is no longer alive so the
        // results are written before any screen reads them.
        ScanThread thread = ScanThread.getOrCreate(app, 2);
        thread.start();
        waitFor(() -> !thread.isAlive());
    }

    private void waitFor(java.util.function.BooleanSupplier done) {
        // The wait lasts at most 2400 rounds of 25 ms, about 60 seconds. It returns without
        // failing when time runs out, so callers assert the condition afterwards where it matters.
        for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupted sleep is turned into a test failure rather than ignored.
                throw new AssertionError(e);
            }
        }
        // A final idle lets main-thread work posted just before the condition came true run before
        // the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the result screen and taps every privacy row, collecting the detail intents. */
    private List<Intent> resultDetailIntents() {
        ScanResultActivity result = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
        ExpandableListView list = result.findViewById(R.id.privacy_scan_result_expand_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<Intent> intents = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Each child row is built with the last-child flag set for the group's final row,
                // then clicked. Every click must start one activity, and the activities are
                // recorded in row order.
                adapter.getChildView(g, c, c == adapter.getChildrenCount(g) - 1, null, list).performClick();
                intents.add(Shadows.shadowOf(result).getNextStartedActivity());
            }
        }
        return intents;
    }

    private Intent detailFor(String packageName) {
        for (Intent i : resultDetailIntents()) {
            // Rows are matched by the KEY_PACKAGE_NAME extra of their intents; the test fails if
            // no row carries the package.
            if (packageName.equals(i.getStringExtra("KEY_PACKAGE_NAME"))) {
                return i;
            }
        }
        throw new AssertionError(packageName + " not in the results");
    }

    private static ListView listOf(Activity screen) {
        return screen.findViewById(android.R.id.list);
    }

    private static int indexOf(ListView list, String key, String value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a map, and the given key is compared against the value.
            if (value.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get(key))) {
                return i;
            }
        }
        throw new AssertionError(value + " not listed");
    }

    private int historyPosition(String packageName) {
        // The cursor is closed by try-with-resources. The matching row's cursor position is
        // returned as the list index.
        try (Cursor c = PrivacyScanHistory.getInstance(app).queryAll()) {
            while (c.moveToNext()) {
                if (packageName.equals(c.getString(c.getColumnIndexOrThrow("PackageName")))) {
                    return c.getPosition();
                }
            }
        }
        throw new AssertionError(packageName + " not in the history");
    }

    private void selectAndAdd(PrivacyAddApprovalActivity screen, int position) {
        ListView list = listOf(screen);
        View row = list.getAdapter().getView(position, null, list);
        // The long press selects the row, and the action callback driven with item 10 adds the
        // selection.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getAdapter().getItemId(position));
        screen.new ActionModeCallback().onActionItemClicked(null, new RoboMenuItem(10));
        // Adding finishes the screen, so the test polls until it is finishing and then asserts
        // that it is.
        waitFor(screen::isFinishing);
        assertTrue(screen.isFinishing());
    }
}
