package overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.pelsavio.billingsecurity.common.AppEntry;
import com.pelsavio.billingsecurity.overlaydetect.EvrivoAccessibility;
import com.pelsavio.tmmssuite.consumer.billingsecurity.ui.PayGuardTestSupport;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.HashSet;

import app.billing.BillingSecurityManager;
import app.scanhistory.ScanLogResolver;
import app.ui.BillingSecurityChecker;
import guard.GuardSettings;
import resources.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class OverlayDetectorTest {

    private static AppEntry entry(String pkg, String label) {
        AppEntry e = new AppEntry();
        e.name = pkg;
        e.label = label;
        return e;
    }

    /** A payment app with a threat in the scan log is restricted (badge, no launch); a clean one is not. */
    @Test
    public void aPaymentAppWithALoggedThreatIsRestrictedAndACleanOneIsNot() {
        Application app = RuntimeEnvironment.getApplication();
        ScanLogResolver.insert(app, 1, "TROJ:Fake.Pay#Risky Pay|com.example.riskypay|com.example.riskypay", 0);

        OverlayDetector.loadUnsafePackages();

        assertTrue(BillingSecurityChecker.isRestricted(entry("com.example.riskypay", "Risky Pay")));
        assertFalse(BillingSecurityChecker.isRestricted(entry("com.example.cleanpay", "Clean Pay")));
    }

    /** Only an unknown or unsafe window over a monitored payment app is checked. */
    @Test
    public void onlyAnUnknownOverlayOverAMonitoredPaymentAppIsChecked() {
        OverlayDetector detector = new OverlayDetector(RuntimeEnvironment.getApplication());
        OverlayDetector.monitoredProcesses = new HashSet<>(Collections.singleton("com.example.mybank"));
        OverlayDetector.unknownPackages.add("com.example.overlay");

        BillingSecurityManager.lastPkgName = "com.example.mybank";
        assertTrue(detector.shouldCheckPackage("com.example.overlay"));
        assertFalse(detector.shouldCheckPackage("com.example.keyboard"));
        BillingSecurityManager.lastPkgName = "com.example.game";
        assertFalse(detector.shouldCheckPackage("com.example.overlay"));
        detector.release();
    }

    /**
     * The accessibility service (WTPService and its EvrivoAccessibility child) is up and Pay Guard is
     * on, but with the licence refused isExpired holds, so an unknown overlay over a payment app is
     * not handed to the detector.
     */
    @Test
    public void underTheRefusedLicenceTheAccessibilityServiceHandsNoOverlayEventOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PayGuardTestSupport.resetGuardSettings();
        GuardSettings.getInstance(app).setValue(GuardSettings.KEY_EVRIVO_ENABLED, true);
        OverlayDetector.monitoredProcesses = new HashSet<>(Collections.singleton("com.example.mybank"));
        OverlayDetector.unknownPackages.add("com.example.overlay");
        BillingSecurityManager.lastPkgName = "com.example.mybank";

        PayGuardTestSupport.connectAccessibility();
        EvrivoAccessibility a11y = EvrivoAccessibility.getInstance();
        assertNotNull(a11y);
        assertTrue(EvrivoAccessibility.isReady());
        PayGuardTestSupport.runUntil(() -> false, 500);

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.overlay");
        assertTrue(LicenseManager.isExpired(app));
        assertFalse(a11y.shouldHandleEvent(event, null));
    }

    /**
     * Marks the overlay app unsafe and hands the detector its window over the monitored payment
     * app; returns the window manager once the detector has opened a window.
     */
    private static ShadowWindowManagerImpl unsafeWindowOver(OverlayDetector detector, String payment, String overlay) {
        Application app = RuntimeEnvironment.getApplication();
        OverlayDetector.monitoredProcesses = new HashSet<>(Collections.singleton(payment));
        OverlayDetector.unsafePackages.add(overlay);
        BillingSecurityManager.lastPkgName = payment;

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(overlay);
        detector.onAccessibilityEvent(event);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        assertTrue(PayGuardTestSupport.runUntil(() -> !windows.getViews().isEmpty(), 5000));
        return windows;
    }

    /**
     * A window of an app on the unsafe list over a monitored payment app raises the warning: the
     * layout's own title and Uninstall button tell of the unsafe app (only an unknown one gets
     * other texts), and Uninstall hands the app to the system's uninstaller.
     */
    @Test
    public void anUnsafeOverlayOverAPaymentAppRaisesTheWarningWithItsTitleAndUninstall() {
        Application app = RuntimeEnvironment.getApplication();
        PayGuardTestSupport.installApp("com.example.mybank", "My Bank", ApplicationInfo.CATEGORY_PRODUCTIVITY);
        PayGuardTestSupport.installApp("com.example.overlay", "Overlay", ApplicationInfo.CATEGORY_UNDEFINED);
        OverlayDetector detector = new OverlayDetector(app);
        ShadowWindowManagerImpl windows = unsafeWindowOver(detector, "com.example.mybank", "com.example.overlay");

        View warning = windows.getViews().get(0);
        assertEquals(app.getString(R.string.evrivo_overlay_unsafe_title),
                ((TextView) warning.findViewById(ViewIds.overlay_title)).getText().toString());
        TextView uninstall = warning.findViewById(ViewIds.btn_uninstall);
        assertEquals("Uninstall", uninstall.getText().toString());
        uninstall.performClick();
        assertEquals("package:com.example.overlay", Shadows.shadowOf(app).getNextStartedActivity().getDataString());
        detector.release();
    }

    /** An unsafe app whose package name only begins with the payment app's is another app: its window raises the warning. */
    @Test
    public void anUnsafeAppWhoseNameBeginsWithThePaymentAppsStillRaisesTheWarning() {
        PayGuardTestSupport.installApp("com.example.mybank", "My Bank", ApplicationInfo.CATEGORY_PRODUCTIVITY);
        PayGuardTestSupport.installApp("com.example.mybank.pay", "Pay", ApplicationInfo.CATEGORY_UNDEFINED);
        OverlayDetector detector = new OverlayDetector(RuntimeEnvironment.getApplication());
        unsafeWindowOver(detector, "com.example.mybank", "com.example.mybank.pay");
        detector.release();
    }
}
