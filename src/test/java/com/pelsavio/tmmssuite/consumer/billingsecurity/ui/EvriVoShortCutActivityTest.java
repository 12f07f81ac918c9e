/*
 * Tests the floating shortcut window's history page. A record added to the data layer must show in
 * the history list opened from the window's menu, both on a fresh window and after the activity is
 * recreated. The exclamation icon must hide the page again over an app grid that still has height.
 * openHistoryFromTheMenu taps the menu icon, finds the popup's ListView and clicks its first row,
 * letting work run after each step.
 */
package com.pelsavio.tmmssuite.consumer.billingsecurity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.billingsecurity.common.EvriVoDataLayer;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.prilavan.PackageRecord;

@RunWith(RobolectricTestRunner.class)
public class EvriVoShortCutActivityTest {

    /**
     * Lays the list out 1080 wide with up to 4000 high so rows attach, then looks for an attached
     * row whose app name equals label; rows without that view are skipped.
     */
    private static boolean listShows(RecyclerView list, String label) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_history_app_name);
            if (name != null && label.equals(name.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches depth-first and returns the first ListView under view, or null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void openHistoryFromTheMenu(EvriVoShortCutActivity activity) {
        activity.findViewById(R.id.tip_menu).performClick();
        // Waits 300 ms so the popup is open before it is fetched.
        PayGuardTestSupport.runUntil(() -> false, 300);
        PopupWindow popup = org.robolectric.Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        // Row 0 is the entry clicked to open the history; a row view is built from the adapter for
        // the click, and the wait afterwards lets the page open.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, items.getAdapter().getItemId(0));
        PayGuardTestSupport.runUntil(() -> false, 300);
    }

    @Test
    public void theHistoryOpensAgainAfterTheWindowIsRecreated() {
        // The record is added, and seen in the history, before the window starts, so the list does
        // not load empty.
        EvriVoDataLayer.getInstance().addRecord(new PackageRecord("com.example.mybank", "My Bank", ""));
        assertTrue(PayGuardTestSupport.runUntil(() -> PayGuardTestSupport.historyHas("My Bank"), 5000));

        org.robolectric.android.controller.ActivityController<EvriVoShortCutActivity> controller =
                Robolectric.buildActivity(EvriVoShortCutActivity.class).setup();
        openHistoryFromTheMenu(controller.get());
        // recreate replaces the activity as a configuration change would; the menu must open the
        // page again on the new instance, which is then found by its tag.
        controller.recreate();
        EvriVoShortCutActivity activity = controller.get();
        openHistoryFromTheMenu(activity);

        androidx.fragment.app.Fragment history =
                activity.getSupportFragmentManager().findFragmentByTag("history_fragment_tag");
        // isVisible needs the fragment to be added, not hidden, and its view attached.
        assertTrue(history.isVisible());
        RecyclerView list = history.getView().findViewById(R.id.recycler_history);
        assertTrue(PayGuardTestSupport.runUntil(() -> listShows(list, "My Bank"), 5000));
    }

    @Test
    public void theFloatingWindowOpensTheHistoryWithTheRecordedDetection() {
        EvriVoDataLayer.getInstance().addRecord(new PackageRecord("com.example.mybank", "My Bank", ""));
        assertTrue(PayGuardTestSupport.runUntil(() -> PayGuardTestSupport.historyHas("My Bank"), 5000));

        EvriVoShortCutActivity activity = Robolectric.buildActivity(EvriVoShortCutActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.tv_shortcut_title);
        openHistoryFromTheMenu(activity);

        assertEquals(activity.getString(R.string.evrivo_shortcut_menu_history), title.getText().toString());
        // fl_settings_frag is the frame that holds the opened history page.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_settings_frag).getVisibility());
        RecyclerView list = activity.findViewById(R.id.recycler_history);
        assertTrue(PayGuardTestSupport.runUntil(() -> listShows(list, "My Bank"), 5000));
        // the page lies over the app grid and the window's controls keep their size
        for (int id : new int[] {R.id.img_close, R.id.img_exclamation, R.id.tip_menu}) {
            assertTrue(activity.findViewById(id).getHeight() > 0);
        }
        // The exclamation icon takes the page away: the frame becomes INVISIBLE, keeping its
        // space, and the app grid still has height.
        activity.findViewById(R.id.img_exclamation).performClick();
        PayGuardTestSupport.runUntil(() -> false, 300);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fl_settings_frag).getVisibility());
        assertTrue(activity.findViewById(R.id.frag_launcher).getHeight() > 0);
    }
}
