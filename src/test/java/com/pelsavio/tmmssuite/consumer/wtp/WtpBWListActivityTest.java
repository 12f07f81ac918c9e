/*
 * Drives WtpBWListActivity through its add dialog, long-click actions and menu, then checks the
 * rows shown and what UrlMatcher matches. Two int extras choose the list. Saves go through the
 * dialog's positive button, and awaitRows polls the row count until it settles. The parental list
 * needs a result from the password check before its add dialog appears.
 */
package com.pelsavio.tmmssuite.consumer.wtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.pelsavio.tmmssuite.oemkddi.jp.R;
import webfilter.UrlMatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Approved and blocked URLs of safe surf and parental control are added, edited and deleted on
 * WtpBWListActivity; the parental lists ask for the password first.
 */
@RunWith(RobolectricTestRunner.class)
public class WtpBWListActivityTest {

    private static WtpBWListActivity open(int listType, int funcType) {
        Intent intent = new Intent().putExtra("wtp_list_type", listType).putExtra("wtp_func_type", funcType);
        return Robolectric.buildActivity(WtpBWListActivity.class, intent).setup().get();
    }

    private static void fillAndSave(String name, String url) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.alitem_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.alitem_url)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the save posts to the main thread.
        ShadowLooper.idleMainLooper();
    }

    private static int rows(WtpBWListActivity a) {
        ShadowLooper.idleMainLooper();
        return ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount();
    }

    /**
     * Polls up to 50 times at 100 ms, about 5 seconds, then asserts, so a count that never settles
     * fails with its value.
     */
    private static void awaitRows(WtpBWListActivity a, int expected) throws InterruptedException {
        for (int i = 0; i < 50 && rows(a) != expected; i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, rows(a));
    }

    private static void longClick(WtpBWListActivity a, int position) {
        ListView list = a.findViewById(android.R.id.list);
        // The listener is called with a null view and id 0, so it must work from the position
        // alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    @Test
    public void safeSurfApprovedListIsAddedEditedAndDeleted() throws Exception {
        WtpBWListActivity a = open(2, 1);
        UrlMatcher matcher = UrlMatcher.getInstance();

        a.findViewById(R.id.rl_wtp_add_item).performClick();
        fillAndSave("bank", "http://bank-l1.example/");
        assertEquals(a.getString(R.string.wtp_url_approved_added), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.rl_wtp_add_item).performClick();
        // This URL is saved without a scheme and still counts, since two rows remain after the
        // invalid entry is refused.
        fillAndSave("school", "school-l1.example/");
        a.findViewById(R.id.rl_wtp_add_item).performClick();
        fillAndSave("bad", "http://");
        assertEquals(a.getString(R.string.Invalid_URL), ShadowToast.getTextOfLatestToast());
        awaitRows(a, 2);
        // A saved prefix matches a longer URL under it.
        assertTrue(matcher.matchesType(0, "school-l1.example/home"));

        longClick(a, 1);
        a.new SelectionActionModeCallback().onActionItemClicked(null, new RoboMenuItem(16));
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The test does not fix which row is at position 1, so it reads the URL being edited and
        // keeps the other one for the final check: if the edited URL holds bank, other is
        // school-l1.example/.
        String before = ((EditText) edit.findViewById(R.id.alitem_url)).getText().toString();
        String other = before.contains("bank") ? "school-l1.example/" : "bank-l1.example/";
        fillAndSave("edited", "club-l1.example/*");
        assertEquals(a.getString(R.string.wtp_url_edited), ShadowToast.getTextOfLatestToast());

        longClick(a, 0);
        // Item 10 on the selection deletes row 0, leaving one row.
        a.new SelectionActionModeCallback().onActionItemClicked(null, new RoboMenuItem(10));
        awaitRows(a, 1);

        // Item 11 asks for confirmation and, once accepted, clears the list.
        Shadows.shadowOf(a).clickMenuItem(11);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitRows(a, 0);
        // Neither the edited wildcard nor the other URL matches once the list is empty.
        assertFalse(matcher.matchesType(0, "club-l1.example/x"));
        assertFalse(matcher.matchesType(0, other + "x"));
    }

    @Test
    public void parentalBlockedListAsksForThePasswordBeforeAdding() throws Exception {
        WtpBWListActivity a = open(1, 2);
        a.findViewById(R.id.rl_wtp_add_item).performClick();
        ShadowActivity shadow = Shadows.shadowOf(a);
        // Adding to the parental list starts the password check for a result instead of opening
        // the dialog.
        ShadowActivity.IntentForResult check = shadow.getNextStartedActivityForResult();
        assertEquals(ParentalControlLocalPasswordCheckActivity.class.getName(),
                check.intent.getComponent().getClassName());

        shadow.receiveResult(check.intent, 102, check.intent);
        // With result code 102, no add dialog is left showing.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // Result code 100 opens the add dialog that fillAndSave fills.
        shadow.receiveResult(check.intent, 100, check.intent);
        fillAndSave("games", "games-l2.example/");
        assertEquals(a.getString(R.string.wtp_url_blocked_added), ShadowToast.getTextOfLatestToast());
        awaitRows(a, 1);
        assertTrue(UrlMatcher.getInstance().matchesType(3, "games-l2.example/play"));
    }
}
