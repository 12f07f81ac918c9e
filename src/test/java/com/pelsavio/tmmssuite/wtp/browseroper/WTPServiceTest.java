/*
 * Runs WTPService against a local RatingServer, with the service's lookup address pointed at that
 * server through PageListener's preferences. The Chrome tests fake a URL bar in the active window,
 * send a content-change event, then poll for the activity the service starts. The Line test fakes
 * a chat message holding three links in an active application window. A blocked address opens a
 * block page or the RealtimeAlert4Line alert and leaves a history record of type 0. Allow-listed
 * hosts and hosts registered like the news ones open nothing.
 */
package com.pelsavio.tmmssuite.wtp.browseroper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.ListView;

import com.pelsavio.tmmssuite.wtp.common.RealtimeAlert4Line;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSettings;
import resources.ViewIds;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import android.database.Cursor;

import app.parentalcontrol.ParentalControlPrefs;
import app.urlcheck.UrlChecker;
import app.wtp.store.HistoryRecords;
import com.pelsavio.tmmssuite.consumer.wtp.WtpFeedbackScreen;
import app.wtp.store.WtpAllowList;
import com.pelsavio.tmmssuite.consumer.ActionRegistry;
import com.pelsavio.tmmssuite.consumer.billingsecurity.ui.PayGuardTestSupport;
import ixvelio.RegisterBlockerAction;
import listener.PageListener;
import ratingservice.RatingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * WTPService drives BrowserAccessibility: the address in a browser's URL bar is checked and a
 * blocked one opens the block page in that browser and leaves a history record.
 */
@RunWith(RobolectricTestRunner.class)
public class WTPServiceTest {
    /**
     * Started anew in setUp and stopped in tearDown, so no registered values carry from one test
     * to the next.
     */
    private RatingServer server;
    /**
     * Connected as the accessibility service in setUp. tearDown calls its onDestroy before
     * stopping the server.
     */
    private WTPService service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each of the four hosts gets the same three values. The tests show malware-b1 blocked and
        // malware-i1 alerted. The phishing hosts are only ever shown after being allow-listed.
        server = RatingServer.start(0);
        // unrated-f1 has no rating: the service answers it unrated
        for (String dangerous : new String[] {"malware-b1", "phishing-b1", "malware-i1", "phishing-i1"}) {
            server.put(dangerous + ".example", 0, 30, 1);
        }
        // The news hosts get 0, 91, 0 instead, and the tests show no screen opening for them.
        server.put("news-b1.example", 0, 91, 0);
        server.put("news-i1.example", 0, 91, 0);
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the server address is stored before the service is
        // connected below.
        app.getSharedPreferences(PageListener.PREFS, Context.MODE_PRIVATE).edit()
                .putString(PageListener.KEY_PU_URL, server.getUrl()).commit();
        // The blocker action is registered in ActionRegistry before the service is connected.
        ActionRegistry.register(new RegisterBlockerAction());
        service = PayGuardTestSupport.connectAccessibility();
    }

    @After
    public void tearDown() {
        service.onDestroy();
        server.stop();
    }

    /**
     * Builds a root node with one child that carries Chrome's URL bar id and the address as text.
     * It sets that root as the active window and sends a Chrome content-change event so the
     * service reads the bar. The result shows up only later as a started activity, hence
     * awaitStarted.
     */
    private void showInChrome(String url) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo bar = AccessibilityNodeInfo.obtain();
        bar.setViewIdResourceName("com.android.chrome:id/url_bar");
        bar.setText(url);
        Shadows.shadowOf(root).addChild(bar);
        Shadows.shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName("com.android.chrome");
        service.onAccessibilityEvent(event);
    }

    /** The first screen the handler opens within the given tenths of a second, or null. */
    private Intent awaitStarted(int tenths) throws InterruptedException {
        // Polls every 100 ms, at most tenths times, idling the main looper each round so posted
        // work runs. For example, awaitStarted(30) waits about three seconds. A null return is how
        // the tests show that nothing opened.
        Intent first = null;
        for (int i = 0; i < tenths && first == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            first = Shadows.shadowOf(app).getNextStartedActivity();
        }
        return first;
    }

    @Test
    public void dangerousPageInChromeIsBlockedSafeAndApprovedAreNot() throws Exception {
        showInChrome("malware-b1.example/login");
        // Allows up to about ten seconds for the lookup against the local server and the start of
        // the block page.
        Intent blockPage = awaitStarted(100);
        assertNotNull(blockPage);
        assertEquals(Intent.ACTION_VIEW, blockPage.getAction());
        // The block page is a VIEW intent whose data names the blocked host as Address=. The data
        // string is the failure message.
        assertTrue(blockPage.getDataString(), blockPage.getDataString().contains("Address=malware-b1.example"));
        // Exactly one history record of type 0 after the first block.
        assertEquals(1, HistoryRecords.countByType(app, 0));

        showInChrome("news-b1.example/");
        // Three seconds with no started activity is taken to mean the page was not blocked.
        assertNull(awaitStarted(30));

        new WtpAllowList(app).addUrl("phishing-b1.example/*", "");
        showInChrome("phishing-b1.example/pay");
        assertNull(awaitStarted(30));
        // Still one record, so neither the news page nor the allow-listed page was logged.
        assertEquals(1, HistoryRecords.countByType(app, 0));
    }

    @Test
    public void unratedPageCanBeContinuedFromTheBlockPageThroughWtpFeedbackScreen() throws Exception {
        ParentalControlPrefs prefs = ParentalControlPrefs.getInstance();
        // At level 2 the unrated host opens a block page. The finally block puts the level back to
        // 1 even when an assertion fails.
        prefs.put(ParentalControlPrefs.wrsLevel, 2);
        try {
            showInChrome("unrated-f1.example/");
            Intent blockPage = awaitStarted(100);
            // For this unrated address, the block page's data carries OpenBlockPage=true.
            assertTrue(blockPage.getDataString(), blockPage.getDataString().contains("OpenBlockPage=true"));

            // Opening WtpFeedbackScreen with a block-page URI whose feedback_url is the address
            // marks that address as temporarily allowed in UrlChecker's cache, which the next line
            // checks.
            Robolectric.buildActivity(WtpFeedbackScreen.class, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://127.0.0.1/blockpage?feedback_url=unrated-f1.example/"))).setup();
            assertTrue(UrlChecker.getInstance().getCache().isTempWhite("unrated-f1.example/"));
            Thread.sleep(2100);
            showInChrome("unrated-f1.example/");
            // With the address temporarily allowed, showing it again opens nothing.
            assertNull(awaitStarted(30));
        } finally {
            prefs.put(ParentalControlPrefs.wrsLevel, 1);
        }
    }

    @Test
    public void dangerousLinkInLineIsAlertedAndRecordedSafeAndApprovedAreNot() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // phishing-i1 is allow-listed before the event, so only one of the three links should be
        // alerted.
        new WtpAllowList(app).addUrl("phishing-i1.example/*", "");

        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName("jp.naver.line.android");
        root.setClassName("android.widget.FrameLayout");
        root.setVisibleToUser(true);
        AccessibilityNodeInfo message = AccessibilityNodeInfo.obtain();
        message.setPackageName("jp.naver.line.android");
        message.setClassName("android.widget.TextView");
        message.setVisibleToUser(true);
        // The three links are one registered as dangerous, one registered like news, and the
        // allow-listed one.
        message.setText("see http://malware-i1.example/prize and http://news-i1.example/ or http://phishing-i1.example/pay");
        Shadows.shadowOf(root).addChild(message);
        root.setSealed(true);
        // This path reads the service's window list rather than the active root, so the message
        // node sits in an active application window set on the service.
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        Shadows.shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        Shadows.shadowOf(window).setActive(true);
        Shadows.shadowOf(window).setRoot(root);
        Shadows.shadowOf(service).setWindows(Collections.singletonList(window));

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName("jp.naver.line.android");
        service.onAccessibilityEvent(event);

        // The alert must be RealtimeAlert4Line carrying only the malware link in ACTION_DATA_URL.
        Intent alert = awaitStarted(100);
        assertNotNull(alert);
        assertEquals(RealtimeAlert4Line.class.getName(), alert.getComponent().getClassName());
        assertEquals("http://malware-i1.example/prize", alert.getStringExtra("ACTION_DATA_URL"));
        // A further three seconds with nothing started shows that no second alert follows for the
        // other links.
        assertNull(awaitStarted(30));
        Set<String> recorded = new HashSet<>();
        // Collects the URL of every type-0 record into a set. Equality with the one-element set
        // proves the other two links were not recorded.
        try (Cursor c = HistoryRecords.queryByType(app, 0)) {
            while (c.moveToNext()) {
                recorded.add(c.getString(c.getColumnIndex("URL")));
            }
        }
        assertEquals(Collections.singleton("http://malware-i1.example/prize"), recorded);

        // Building the alert from its own intent shows one row in its URL list, matching the
        // single flagged link.
        RealtimeAlert4Line shown = Robolectric.buildActivity(RealtimeAlert4Line.class, alert).setup().get();
        ListView urls = shown.findViewById(ViewIds.url_list);
        assertEquals(1, urls.getAdapter().getCount());
    }
}
