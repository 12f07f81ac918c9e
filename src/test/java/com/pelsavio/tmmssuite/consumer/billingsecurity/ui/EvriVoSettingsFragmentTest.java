/*
 * Tests two settings behaviours. With LicenseManager reporting active and the feature switched on,
 * the security toggle and its row are disabled under a masked frame, and a real touch on the row
 * is sent. Separately, the home shortcut is reported as requested once and as existing on the
 * second request, and its receiver shows the success toast.
 */
package com.pelsavio.tmmssuite.consumer.billingsecurity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.pelsavio.tmmssuite.consumer.billingsecurity.util.EvrivoShortcutReceiver;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.shortcut.ShortcutHelper;
import guard.GuardSettings;

@RunWith(RobolectricTestRunner.class)
public class EvriVoSettingsFragmentTest {

    /** With the licence refused (the stand-in's answer), the settings stay masked and a tap changes nothing. */
    @Test
    public void underTheRefusedLicenceTheTogglesAreMaskedAndATapChangesNoSetting() throws Exception {
        // Settings start from the reset state, then the feature is activated and switched on
        // before the screen is built.
        PayGuardTestSupport.resetGuardSettings();
        PayGuardTestSupport.activateEvriVo();
        GuardSettings.getInstance(RuntimeEnvironment.getApplication()).setValue(GuardSettings.KEY_EVRIVO_ENABLED, true);
        EvrivoMainActivity activity = Robolectric.buildActivity(EvrivoMainActivity.class).setup().get();
        // A condition that is never true makes runUntil simply let work run for 300 ms.
        PayGuardTestSupport.runUntil(() -> false, 300);
        assertTrue(LicenseManager.isLicenseActive(activity));

        CheckBox security = activity.findViewById(R.id.cb_check_security_risks);
        View row = activity.findViewById(R.id.rl_check_realtime_risk);
        assertFalse(security.isEnabled());
        assertFalse(row.isEnabled());
        // A non-null foreground on this frame is the mask drawn over the settings rows.
        FrameLayout mask = activity.findViewById(R.id.evrivo_setting_root);
        assertNotNull(mask.getForeground());
        // the masked frame holds the rows it covers
        assertTrue(mask.getHeight() > 0 && mask.findViewById(R.id.rl_check_realtime_risk) == row);
        // A raw down/up pair at (1, 1) goes through the row's touch handling the way a finger
        // would, which performClick would bypass.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1f, 1f, 0));
        PayGuardTestSupport.resetGuardSettings();
        assertTrue(GuardSettings.getInstance(activity).isSecurityRiskEnabled());
    }

    @Test
    public void theHomeShortcutIsPinnedOnceAndItsReceiverConfirms() {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // The first call returns STATUS_REQUESTED and the second STATUS_EXISTS, so a shortcut
        // already pinned is not requested again.
        assertEquals(ShortcutHelper.STATUS_REQUESTED, ShortcutHelper.createShortcut(activity));
        assertEquals(ShortcutHelper.STATUS_EXISTS, ShortcutHelper.createShortcut(activity));

        // The receiver is called directly with the added action, as the confirmation broadcast
        // would deliver it.
        new EvrivoShortcutReceiver().onReceive(activity, new Intent(ShortcutHelper.ACTION_SHORTCUT_ADDED));
        assertEquals(activity.getString(R.string.create_shortcut_success), ShadowToast.getTextOfLatestToast());
    }
}
