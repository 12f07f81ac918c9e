/*
 * Exercises the main protection screen in two ways: its pages and menu, and the effect of the
 * chosen protection level on URL checks. The first test seeds two history records, then moves the
 * ViewPager and idles the looper so each page has settled before it is read or clicked. The second
 * test starts a local RatingServer and stores its URL under PageListener's preference key. It also
 * registers RegisterBlockerAction before building the activity, so the level clicks are judged
 * through UrlChecker against ratings that server holds. The server is stopped in a finally block,
 * so a failed assertion does not leave it running.
 */
package com.pelsavio.tmmssuite.consumer.wtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import app.parentalcontrol.ParentalControlPrefs;
import app.urlcheck.CheckResult;
import app.urlcheck.UrlChecker;
import com.pelsavio.tmmssuite.consumer.ActionRegistry;
import ixvelio.RegisterBlockerAction;
import listener.PageListener;
import ratingservice.RatingServer;

import app.wtp.store.HistoryRecords;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * WtpMainActivity shows the status fragment over the safe surf, parental control and history
 * pages; without a registered account the parental pieces stay closed.
 */
@RunWith(RobolectricTestRunner.class)
public class WtpMainActivityTest {

    @Test
    public void statusSettingsAndHistoryPagesOpenTheirScreens() {
        Application app = RuntimeEnvironment.getApplication();
        HistoryRecords.insertRecord(app, 0, "malware-m1.example/", 0, "1");
        HistoryRecords.insertRecord(app, 2, "shop-m1.example/", 0, "0");

        // Built without an intent, the activity opens on tab 0 with the status fragment attached.
        WtpMainActivity main = Robolectric.buildActivity(WtpMainActivity.class).setup().get();
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.wtp_status_fragment));
        assertEquals(0, main.getCurrentTab());

        // Menu item 10010 on tab 0 opens WtpBWListActivity with wtp_func_type 1. On tab 1 the same
        // item starts nothing.
        Shadows.shadowOf(main).clickMenuItem(10010);
        Intent list = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(WtpBWListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(1, list.getIntExtra("wtp_func_type", 0));

        ViewPager pager = main.findViewById(R.id.wtp_vPager);
        pager.setCurrentItem(1);
        // Idling lets the page change take effect before the menu is clicked again.
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(main).clickMenuItem(10010);
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());

        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        TextView count = main.findViewById(R.id.tv_safe_surf_history_desc);
        // The count text is the wtp_block_count format filled with "2". Both seeded records,
        // inserted with 0 and 2, count toward this total.
        assertEquals(String.format(main.getString(R.string.wtp_block_count), "2"), count.getText().toString());
        // The parental history row stays hidden because this test sets up no parental account.
        assertEquals(View.GONE, main.findViewById(R.id.ll_pc_blocked_history).getVisibility());
        main.findViewById(R.id.ll_safe_surf_blocked_history).performClick();
        Intent history = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(WtpHistoryActivity.class.getName(), history.getComponent().getClassName());
        // Type 0 is the same extra WtpHistoryActivityTest uses to open the block list.
        assertEquals(0, history.getIntExtra("WtpHistoryType", -1));
    }

    /**
     * Splits the URL with UrlChecker.parseUrl and passes parts 0 to 3 to checkUrl with a fresh
     * CheckResult. The assertions read a true result as "blocked".
     */
    private static boolean blocked(String url) {
        String[] data = UrlChecker.parseUrl(url);
        return UrlChecker.getInstance().checkUrl(data[0], data[1], data[2], new CheckResult(), data[3], null, true, true);
    }

    @Test
    public void safeSurfLevelChosenOnTheSettingsPageDecidesWhatIsBlocked() throws Exception {
        RatingServer server = RatingServer.start(0);
        // A second suspicious host is stored so the middle-level check does not reuse a host
        // already checked at the high level.
        server.put("suspicious-s1.example", 0, 60, 2);
        server.put("suspicious-s2.example", 0, 60, 2);
        server.put("malware-s1.example", 0, 30, 1);
        server.put("news-s1.example", 0, 91, 0);
        try {
            // commit writes synchronously, so the server URL is stored before the activity is
            // built and any URL is checked.
            RuntimeEnvironment.getApplication().getSharedPreferences(PageListener.PREFS, Context.MODE_PRIVATE)
                    .edit().putString(PageListener.KEY_PU_URL, server.getUrl()).commit();
            // Registered before the activity is built, so the blocker is present when the level
            // clicks lead to URL checks.
            ActionRegistry.register(new RegisterBlockerAction());
            WtpMainActivity main = Robolectric.buildActivity(WtpMainActivity.class).setup().get();

            // The high image stores wrsLevel 0. At that level the suspicious host passes, the
            // malware host is blocked and the news host passes.
            main.findViewById(R.id.safe_surf_image_high).performClick();
            assertEquals(0, (int) ParentalControlPrefs.getInstance().get(ParentalControlPrefs.wrsLevel));
            assertFalse(blocked("http://suspicious-s1.example/"));
            assertTrue(blocked("http://malware-s1.example/"));
            assertFalse(blocked("http://news-s1.example/"));

            // The middle image stores wrsLevel 1, which blocks the suspicious host as well.
            main.findViewById(R.id.safe_surf_image_middle).performClick();
            assertEquals(1, (int) ParentalControlPrefs.getInstance().get(ParentalControlPrefs.wrsLevel));
            assertTrue(blocked("http://suspicious-s2.example/"));
        } finally {
            server.stop();
        }
    }
}
