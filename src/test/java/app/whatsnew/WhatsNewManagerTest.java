/*
 * Checks WhatsNewManager in a licence state where no notice may be shown. After initialize, both
 * refresh flags are true. A notice posted by hand under id 60003 is removed by
 * showNotificationIfNeeded, which returns false, and showWhatsNewIfNeeded starts no activity. Only
 * markWhatsNewSeen clears both flags.
 */
package app.whatsnew;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewManagerTest {

    @Test
    public void inTheAppsLicenceStateTheCheckShowsNothingAndClearsAPostedNotice() {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow wraps the same system NotificationManager that the notifier and the manager
        // use, so whatever they post or cancel is visible here.
        ShadowNotificationManager notifications = Shadows.shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        WhatsNewManager manager = new WhatsNewManager(app);
        manager.initialize();
        assertTrue(manager.shouldRefreshNotifications());
        assertTrue(manager.needsInformationUpdate());

        // A notice posted earlier; the notifier itself posts none in this licence state.
        new WhatsNewNotifier().showWhatsNewNotification(app);
        // The notifier posted nothing, so the notice found after the manual notify below can only
        // be the hand-posted one.
        assertNull(notifications.getNotification(60003));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(60003,
                new android.app.Notification.Builder(app, "TMMS_NOTIFICATION_CHANNEL").build());
        assertNotNull(notifications.getNotification(60003));
        // The licence check (the licence stand-in always refuses) keeps the page and its notice away.
        assertFalse(manager.showNotificationIfNeeded());
        // The refused check cancels the existing notice under the same id rather than just
        // skipping a new post.
        assertNull(notifications.getNotification(60003));
        assertFalse(manager.showWhatsNewIfNeeded());
        // No activity was started, so the what's-new page was not opened.
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());

        // The flags stay true through the refused checks; marking the page seen is what clears
        // them.
        manager.markWhatsNewSeen();
        assertFalse(manager.shouldRefreshNotifications());
        assertFalse(manager.needsInformationUpdate());
    }
}
