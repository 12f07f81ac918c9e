/*
 * Exercises the permission request screen when it is opened for the web protection target with
 * KEY_AUTO_CLOSE set. The first test walks through the missing permissions. Granting the overlay
 * permission in the shadow settings shrinks the list on resume, and declining accessibility leaves
 * the screen open. Once the app's accessibility service reports connected, the next resume
 * finishes the screen. The second test stops the screen's poller, runs the private check itself,
 * and asserts that the check brings the screen back with the auto-close extra still set. Each test
 * starts with overlay drawing refused.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.tmmssuite.consumer.wtp.A11yDialogFragment;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.wtp.browseroper.WTPService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestActivityTest {

    @Test
    public void listsTheMissingPermissionsAsksForEachAndClosesWhenAllAreGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Overlay drawing starts refused so that the overlay permission is one of the listed
        // missing permissions.
        ShadowSettings.setCanDrawOverlays(false);
        // The device has its external storage (the storage-access check asks about it).
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        Intent intent = new Intent(app, PermissionRequestActivity.class)
                .putExtra("KEY_FROM", "from_wtp_protection_target").putExtra("KEY_AUTO_CLOSE", true);
        ActivityController<PermissionRequestActivity> controller = Robolectric.buildActivity(PermissionRequestActivity.class, intent).setup();
        PermissionRequestActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.list_permission_requests);
        // This is the row count before any grant; later counts are compared with it, so it has to
        // be positive for a drop to mean anything.
        int missingBoth = list.getAdapter().getItemCount();
        assertTrue(missingBoth > 0);

        // Overlay: asked in the system settings, and granted there.
        PermissionRequestActivity.PermissionType.SYSTEM_ALERT_WINDOW.requestPermission(activity);
        // Asking for the overlay permission has to start the system overlay settings page, which
        // is consumed here.
        Intent asked = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming stands in for the user coming back from settings; the smaller row
        // count asserted next relies on the screen checking again at resume.
        controller.pause().resume();
        assertTrue(list.getAdapter().getItemCount() < missingBoth);
        // Accessibility is still missing, so the screen must not close yet even though auto close
        // is requested.
        assertFalse(activity.isFinishing());

        // Accessibility: the rationale is shown, and declined.
        PermissionRequestActivity.PermissionType.ACCESSIBILITY_SERVICE.requestPermission(activity);
        ShadowLooper.idleMainLooper();
        Fragment rationale = activity.getSupportFragmentManager().getFragments().get(activity.getSupportFragmentManager().getFragments().size() - 1);
        assertTrue(rationale instanceof A11yDialogFragment);
        // The decline is called on the activity itself rather than through a button of the
        // rationale dialog.
        activity.onDecline();
        controller.pause().resume();
        assertFalse(activity.isFinishing());

        // Granted later: the app's accessibility service connects, and the screen closes by itself.
        WTPService service = Robolectric.buildService(WTPService.class).create().get();
        // onServiceConnected is not public, so it is reached by reflection; invoking it on a
        // freshly created service is how the test makes the service count as connected.
        Method connected = WTPService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        controller.pause().resume();
        // With every listed permission now granted and KEY_AUTO_CLOSE set, this resume finishes
        // the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theScreenBroughtBackAfterAGrantKeepsClosingByItself() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(false);
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        Intent intent = new Intent(app, PermissionRequestActivity.class)
                .putExtra("KEY_FROM", "from_wtp_protection_target").putExtra("KEY_AUTO_CLOSE", true);
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class, intent).setup().get();
        // the check below is run here, not by the screen's once-a-second poller
        PermissionRequestActivity.setMonitorRunning(activity, false);

        // Overlay: asked in the system settings and granted there; the check brings the screen back.
        PermissionRequestActivity.PermissionType.SYSTEM_ALERT_WINDOW.requestPermission(activity);
        // The overlay settings intent is consumed so the next started activity read below is the
        // one the check starts.
        Shadows.shadowOf(activity).getNextStartedActivity();
        ShadowSettings.setCanDrawOverlays(true);
        // checkCurrentPermission is private, so it is reached and invoked by reflection.
        Method check = PermissionRequestActivity.class.getDeclaredMethod("checkCurrentPermission");
        check.setAccessible(true);
        check.invoke(activity);
        Intent back = Shadows.shadowOf(activity).getNextStartedActivity();
        // The check starts the permission screen again by class, as shown by the component's class
        // name.
        assertEquals(PermissionRequestActivity.class.getName(), back.getComponent().getClassName());
        // it comes back as the same screen: one that still closes by itself once all is granted
        assertTrue(back.getBooleanExtra("KEY_AUTO_CLOSE", false));
    }
}
