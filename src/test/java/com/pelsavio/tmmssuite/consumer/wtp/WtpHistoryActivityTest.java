/*
 * Drives the block-history screens under Robolectric, using records stored beforehand with
 * HistoryRecords.insertRecord. WtpHistoryActivity is opened with a WtpHistoryType extra, and each
 * count is read from the list adapter after idling the main looper. A row click starts
 * WtpLogDetailActivity for a result, and the test builds that activity from the captured intent,
 * so the detail screen gets exactly what the list sent. Both deletions are driven through menu
 * items. The delete-all is polled, because the stored count does not drop within the click.
 */
package com.pelsavio.tmmssuite.consumer.wtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.wtp.store.HistoryRecords;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Block records are listed by WtpHistoryActivity, shown and deleted one by one in
 * WtpLogDetailActivity, and deleted all at once; the parental log asks for the password.
 */
@RunWith(RobolectricTestRunner.class)
public class WtpHistoryActivityTest {

    /**
     * Builds the activity through create, start and resume, with the list type as the only extra.
     * The tests pass 0 for the block list and 1 for the parental list.
     */
    private static WtpHistoryActivity open(int type) {
        return Robolectric.buildActivity(WtpHistoryActivity.class,
                new Intent().putExtra("WtpHistoryType", type)).setup().get();
    }

    /**
     * Idles the main looper before counting, so work posted during setup has run and its rows are
     * in the adapter.
     */
    private static int rows(WtpHistoryActivity a) {
        ShadowLooper.idleMainLooper();
        return ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount();
    }

    @Test
    public void recordsAreListedShownAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The first argument is not the list type one to one. Records inserted with 0 and with 2
        // both appear in the type-0 list (two rows) and are both counted by countByType(app, 0).
        // The one inserted with 1 is counted only under type 1.
        HistoryRecords.insertRecord(app, 0, "malware-h1.example/login", 0, "1");
        HistoryRecords.insertRecord(app, 2, "shop-h1.example/cart", 0, "0");
        HistoryRecords.insertRecord(app, 1, "adult-h1.example/", 1 << 24, "0");

        WtpHistoryActivity history = open(0);
        assertEquals(2, rows(history));
        ListView list = history.findViewById(android.R.id.list);
        int target = -1;
        // Scans both rows rather than assuming an order. Only the row whose URL text contains
        // malware-h1 is clicked, and target records that it was found.
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.block_url)).getText().toString().contains("malware-h1")) {
                target = i;
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
            }
        }
        // The click starts the detail screen for a result. Its intent is reused unchanged to build
        // the detail activity.
        Intent detailIntent = Shadows.shadowOf(history).getNextStartedActivityForResult().intent;
        assertEquals(WtpLogDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        assertTrue(target >= 0);

        WtpLogDetailActivity detail = Robolectric.buildActivity(WtpLogDetailActivity.class, detailIntent).setup().get();
        assertEquals("malware-h1.example/login", ((TextView) detail.findViewById(R.id.wtp_log_url)).getText().toString());
        // Compared against the resource string rather than literal text, so the check holds in any
        // locale.
        assertEquals(detail.getString(R.string.risk_type_name_1), ((TextView) detail.findViewById(R.id.wtp_log_level)).getText().toString());
        // Menu item 10 on the detail screen deletes the shown record and finishes the activity.
        // That leaves one type-0 record, the shop entry.
        Shadows.shadowOf(detail).clickMenuItem(10);
        assertTrue(detail.isFinishing());
        assertEquals(1, HistoryRecords.countByType(app, 0));

        // Reopened rather than refreshed, so the list is read again from the store.
        history = open(0);
        assertEquals(1, rows(history));
        // Menu item 11 on the type-0 list asks for confirmation first. Nothing is deleted until
        // the dialog's positive button is pressed.
        Shadows.shadowOf(history).clickMenuItem(11);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls up to 50 rounds of 100 ms, about five seconds, idling the looper each time, and
        // stops as soon as the count reaches zero.
        for (int i = 0; i < 50 && HistoryRecords.countByType(app, 0) > 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertEquals(0, HistoryRecords.countByType(app, 0));
        // Deleting all from the type-0 list leaves the parental record untouched.
        assertEquals(1, HistoryRecords.countByType(app, 1));

        WtpHistoryActivity parental = open(1);
        assertEquals(1, rows(parental));
        // On the parental list the same menu item starts the password check for a result instead
        // of showing a dialog. The record is still stored right after.
        Shadows.shadowOf(parental).clickMenuItem(11);
        ShadowActivity.IntentForResult check = Shadows.shadowOf(parental).getNextStartedActivityForResult();
        assertEquals(ParentalControlLocalPasswordCheckActivity.class.getName(),
                check.intent.getComponent().getClassName());
        assertEquals(1, HistoryRecords.countByType(app, 1));
    }
}
