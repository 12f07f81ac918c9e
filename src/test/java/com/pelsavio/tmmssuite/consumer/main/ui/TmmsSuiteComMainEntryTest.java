package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.webkit.WebView;

import com.pelsavio.tmmssuite.consumer.appreport.activity.ReportMainActivity;
import com.pelsavio.tmmssuite.consumer.scanner.threat.ThreatScannerMain;
import com.pelsavio.tmmssuite.feedback.FeedbackActivity;
import com.pelsavio.tmmssuite.license.LolaManager;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.LicensePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.login.LoginClient;
import app.prefs2.AppPrefs;
import resources.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class TmmsSuiteComMainEntryTest {
    private Application app;

    @Before
    public void returningUser() {
        // The device's shared storage (a phone has one; Robolectric's host starts with none).
        ShadowEnvironment.addExternalDir("sdcard");
        app = RuntimeEnvironment.getApplication();
        LicensePreferences.getInstance(app).setEulaAccepted(true);
        // Signed in: the id token the sign-in leaves on the device. The sign-in client is set up by
        // LolaManager's init first, else the token is refused and the dashboard sends us to Login.
        LolaManager.INSTANCE.init();
        LoginClient.getInstance().sendRequestData("id-token");
    }

    @After
    public void forget() {
        // The preferences are kept by a singleton that outlives one test's Application.
        LicensePreferences.getInstance(app).setEulaAccepted(false);
        LolaManager.clearAuthToken();
        AppPrefs.getInstance(app).setRtScan(true);
    }

    private TmmsSuiteComMainEntry open() {
        TmmsSuiteComMainEntry main = Robolectric.buildActivity(TmmsSuiteComMainEntry.class).setup().get();
        ShadowLooper.idleMainLooper();
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
            // screens the dashboard opens by itself are not the ones under test
        }
        return main;
    }

    private static void findAll(View view, int id, List<View> out) {
        if (view.getId() == id) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findAll(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    private static String clickAndGetStarted(TmmsSuiteComMainEntry main, View view) {
        view.performClick();
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void refusedTilesStayShutWhileTheReportButtonOpensTheReport() {
        TmmsSuiteComMainEntry main = open();

        // The feature tiles take no click while the licence check refuses.
        List<View> tiles = new ArrayList<>();
        findAll(main.getWindow().getDecorView(), R.id.feature_button, tiles);
        assertEquals(4, tiles.size());
        for (View tile : tiles) {
            assertNull(clickAndGetStarted(main, tile));
        }
        assertEquals(ReportMainActivity.class.getName(), clickAndGetStarted(main, main.findViewById(R.id.btn_show_report)));
    }

    @Test
    public void actionListStartsItsJobs() {
        AppPrefs.getInstance(app).setRtScan(false);
        TmmsSuiteComMainEntry main = open();
        DropDownView actions = main.findViewById(com.google.android.material.R.id.dropdown_menu);

        // The refused licence leaves threat scanning off: no "scan now" action.
        assertNull(actions.getActionView(DropDownView.ACTION_TYPE.NEED_SCAN));
        assertEquals(PermissionRequestActivity.class.getName(),
                clickAndGetStarted(main, actions.getActionView(DropDownView.ACTION_TYPE.MISSING_PERMISSIONS)));
        assertEquals(ThreatScannerMain.class.getName(),
                clickAndGetStarted(main, actions.getActionView(DropDownView.ACTION_TYPE.REALTIME_SCAN_DISABLED)));
    }

    @Test
    public void scanNowBehindTheRefusedLicenceShowsTheExpiredDialog() {
        TmmsSuiteComMainEntry main = open();

        assertNull(clickAndGetStarted(main, main.findViewById(R.id.btn_scan_device)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.license_expired),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void reportCardsShowEachFeatureGreyedAndShutWhileTheLicenceIsRefused() {
        TmmsSuiteComMainEntry main = open();

        // Threat, privacy, web and pay-guard cards fill the four slots; the refused licence greys
        // each one and takes its click away, so none opens its feature's home screen.
        int[] slots = {R.id.ll_report1, R.id.ll_report2, R.id.ll_report3, R.id.ll_report4};
        int[] greys = {R.id.grey_report1, R.id.grey_report2, R.id.grey_report3, R.id.grey_report4};
        for (int i = 0; i < slots.length; i++) {
            FrameLayout card = main.findViewById(slots[i]);
            assertTrue(card.getChildCount() > 0);
            assertEquals(View.VISIBLE, main.findViewById(greys[i]).getVisibility());
            assertFalse(card.isClickable());
            assertNull(clickAndGetStarted(main, card));
        }
    }

    @Test
    public void theOptionsMenuOpensSettingsWithItsAuIdEntriesAndSupportOpensTheFeedbackPage() {
        TmmsSuiteComMainEntry main = open();
        Menu menu = new RoboMenu(main);
        assertTrue(main.onCreateOptionsMenu(menu));
        main.onPrepareOptionsMenu(menu);

        assertEquals(main.getString(R.string.menu_settings), menu.findItem(R.id.item_settings).getTitle().toString());
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.item_settings)));
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_fragment_container);
        // Signed in, so the au ID entries show; logout asks the au ID screen for a logout.
        assertTrue(fragment.findPreference("category_auid_setting").isVisible());
        fragment.findPreference("auid_logout_preference").performClick();
        assertEquals(1000, Shadows.shadowOf(settings).getNextStartedActivityForResult().intent
                .getIntExtra("lola.logout.request", 0));

        // Support opens the feedback page as sent from the menu (source id 1).
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.item_support)));
        Intent support = Shadows.shadowOf(main).getNextStartedActivity();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, support).setup().get();
        WebView page = feedback.findViewById(ViewIds.webView);
        assertTrue(Shadows.shadowOf(page).getLastLoadedUrl().contains("from=1"));
    }
}
