/*
 * Tests the feature's main screen. It checks the three-page pager with its settings tab, the
 * switch that turns the feature on and starts the permission request screen, and the launcher
 * cards, which list only installed apps the category server has records for. It also checks that a
 * later lookup picks up a category the server learned after the first lookup. setUp starts a local
 * category server with records for two packages, points the regional settings at it with test
 * credentials and accepts the EULA; tearDown stops the server and withdraws the EULA.
 */
package com.pelsavio.tmmssuite.consumer.billingsecurity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelsavio.tmmssuite.consumer.main.ui.PermissionRequestActivity;
import com.pelsavio.tmmssuite.consumer.uicomponent.Switcher;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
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

import app.category.CategoryLookup;
import appcategory.AppCategoryServer;
import com.pelsavio.billingsecurity.common.BillingAppHelper;
import guard.GuardSettings;
import scan.task.ConfigKeys;

@RunWith(RobolectricTestRunner.class)
public class EvrivoMainActivityTest {
    /**
     * A fresh server is started for each test, so records put by one test do not reach another.
     */
    private AppCategoryServer categoryServer;

    @Before
    public void setUp() throws Exception {
        PayGuardTestSupport.resetGuardSettings();
        // Port 0 takes a free port; getUrl below gives its address to the dispatcher.
        categoryServer = AppCategoryServer.start(0);
        // the finance and shopping codes Pay Guard lists; other apps have no record
        categoryServer.put("com.example.mybank", "8601", "12007");
        categoryServer.put("com.example.onlineshop", "8601", "12019");
        BaseApplication.getInstance().getDispatcher().putByName(ConfigKeys.KEY_REGIONAL_SERVER_URL, categoryServer.getUrl());
        BaseApplication.getInstance().getDispatcher().putByName(ConfigKeys.KEY_REGIONAL_PRODUCT_ID, "test-product");
        BaseApplication.getInstance().getDispatcher().putByName(ConfigKeys.KEY_REGIONAL_SECRET, "test-secret");
        BaseApplication.getInstance().getDispatcher().putByName(ConfigKeys.KEY_ACCOUNT_ID, "test-account");
        LicensePreferences.getInstance(RuntimeEnvironment.getApplication()).setEulaAccepted(true);
    }

    @After
    public void tearDown() {
        categoryServer.stop();
        // LicensePreferences outlives the test's Application; the next Application starts without EULA
        LicensePreferences.getInstance(RuntimeEnvironment.getApplication()).setEulaAccepted(false);
    }

    /**
     * Raw touch down and up at x = 1000, y = 1 go through the view's touch handling, which
     * performClick would bypass.
     */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1000f, 1f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1000f, 1f, 0));
    }

    @Test
    public void theSwitchTurnsPayGuardOnAndAsksForTheMissingPermissionsAndTheConfigTabsShow() {
        EvrivoMainActivity activity = Robolectric.buildActivity(EvrivoMainActivity.class).setup().get();
        // Lets the screen's background loads post for 300 ms before the views are read.
        PayGuardTestSupport.runUntil(() -> false, 300);

        ViewPager pager = activity.findViewById(R.id.evrivo_vPager);
        assertEquals(3, pager.getAdapter().getCount());
        // Page 1 of the 3 pages is the settings tab.
        assertEquals(activity.getString(R.string.evrivo_config_tab_settings), pager.getAdapter().getPageTitle(1));

        Switcher sw = activity.findViewById(R.id.pg_switcher);
        // After the tap the enabled setting must be true and the next started activity must be
        // PermissionRequestActivity.
        tap(sw);
        assertTrue(GuardSettings.getInstance(activity).isEnabled());
        Intent request = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), request.getComponent().getClassName());
    }

    @Test
    public void theLauncherTabListsTheInstalledFinanceAndShoppingApps() {
        // All three apps share one platform category, so only the server's records can tell them
        // apart; Notes, which has no record, must appear in neither card.
        PayGuardTestSupport.installApp("com.example.mybank", "My Bank", ApplicationInfo.CATEGORY_PRODUCTIVITY);
        PayGuardTestSupport.installApp("com.example.onlineshop", "Online Shop", ApplicationInfo.CATEGORY_PRODUCTIVITY);
        PayGuardTestSupport.installApp("com.example.notes", "Notes", ApplicationInfo.CATEGORY_PRODUCTIVITY);

        EvrivoMainActivity activity = Robolectric.buildActivity(EvrivoMainActivity.class).setup().get();
        View finance = activity.findViewById(R.id.id_finance_launcher_card);
        View shopping = activity.findViewById(R.id.id_shopping_launcher_card);
        // Both cards turn visible once the apps are loaded and sorted into categories; up to 8
        // seconds is allowed.
        assertTrue(PayGuardTestSupport.runUntil(() -> finance.getVisibility() == View.VISIBLE
                && shopping.getVisibility() == View.VISIBLE, 8000));

        RecyclerView financeList = finance.findViewById(R.id.id_evrivo_app_launcher);
        RecyclerView shoppingList = shopping.findViewById(R.id.id_evrivo_app_launcher);
        // One app per card: My Bank in finance and Online Shop in shopping, as the server's two
        // differing records split them.
        assertEquals(1, financeList.getAdapter().getItemCount());
        assertEquals(1, shoppingList.getAdapter().getItemCount());
        // Under the refused licence the grid is masked (its launch clicks unbound).
        FrameLayout mask = activity.findViewById(R.id.evrivo_launcher_root);
        assertNotNull(mask.getForeground());
        assertTrue(mask.getHeight() > 0 && mask.findViewById(R.id.id_finance_launcher_card) == finance);
        // the load and threat-scan threads finish before the next test's Application starts
        PayGuardTestSupport.runUntil(
                () -> BillingAppHelper.getInstance().loadState == BillingAppHelper.STATE_LOADED, 5000);
        // A further second of run time for the other thread, which exposes no state to poll here.
        PayGuardTestSupport.runUntil(() -> false, 1000);
    }

    @Test
    public void anAppTheServerHadNoRecordOfGetsItsCategoryOnALaterLookup() {
        PayGuardTestSupport.installApp("com.example.newbank", "New Bank", ApplicationInfo.CATEGORY_PRODUCTIVITY);
        // The first lookup runs while the server has no record for the package; its result is not
        // checked.
        CategoryLookup.getAppCategory(RuntimeEnvironment.getApplication(), "com.example.newbank");
        // The record is added only after that lookup, so getting 12007 next shows that the earlier
        // miss was not kept as the answer.
        categoryServer.put("com.example.newbank", "8601", "12007");
        assertEquals("12007", CategoryLookup.getAppCategory(RuntimeEnvironment.getApplication(), "com.example.newbank"));
    }
}
