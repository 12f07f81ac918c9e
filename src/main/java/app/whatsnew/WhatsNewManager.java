/*
 * Decides when the What's New page and its notification appear, based on the show switch, the
 * version whose page was seen and the information version seen, all stored in WhatsNewPreferences.
 * Both show paths stop when a license is active, when the switch is off, or when the seen version
 * already equals "3.7.0". The page path also records the version as seen and clears the
 * notification before it starts WhatsNewActivity. initialize resets everything to unseen, and
 * markWhatsNewSeen sets both versions to "3.7.0".
 */
package app.whatsnew;

import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.whatsnew.WhatsNewActivity;

public class WhatsNewManager {
    private WhatsNewPreferences preferences;
    private Context context;

    public WhatsNewManager(Context context) {
        preferences = new WhatsNewPreferences(context);
        this.context = context;
    }

    private void showWhatsNewPage() {
        // Recorded before launching, so later calls to either show path return false for this
        // version.
        preferences.setCheckedNewVersion("3.7.0");
        clearNotification();
        Intent intent = new Intent();
        intent.setClass(context, WhatsNewActivity.class);
        // Needed because the stored context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void showNotification() {
        WhatsNewNotifier whatsNewNotifier = new WhatsNewNotifier();
        whatsNewNotifier.showWhatsNewNotification(context);
    }

    public void clearNotification() {
        WhatsNewNotifier whatsNewNotifier = new WhatsNewNotifier();
        whatsNewNotifier.clearWhatsNewNotification(context);
    }

    public boolean isShowWhatsNew() {
        return preferences.isShowWhatsNew();
    }

    public void markWhatsNewSeen(){
        preferences.setCheckedNewVersion("3.7.0");
        preferences.setCheckedInformationVersion("3.7.0");
    }

    public void setShowWhatsNew(boolean showWhatsNew) {
        preferences.setShowWhatsNew(showWhatsNew);
        // Turning the switch on re-runs the notification checks, so a notification can appear
        // straight away; turning it off removes any posted one.
        if (showWhatsNew) {
            showNotificationIfNeeded();
        } else {
            clearNotification();
        }
    }

    public boolean needsInformationUpdate() {
        // Any value other than "3.7.0" counts as needing an update: both "" and "3.6.0" give true.
        return preferences.getCheckedInformationVersion().isEmpty()
                || !preferences.getCheckedInformationVersion().equals("3.7.0");
    }

    public boolean showWhatsNewIfNeeded() {
        if (LicenseManager.isLicenseActive(context)) {
            return false;
        }
        if (!preferences.isShowWhatsNew()) {
            return false;
        }
        // An empty stored version falls through and shows the page; only an exact "3.7.0" stops
        // it.
        if (!preferences.getCheckedNewVersion().isEmpty()
                && preferences.getCheckedNewVersion().equals("3.7.0")) {
            return false;
        }
        showWhatsNewPage();
        return true;
    }

    public boolean showNotificationIfNeeded() {
        if (LicenseManager.isLicenseActive(context)) {
            clearNotification();
            return false;
        }
        // Unlike the page path, this path also removes a posted notification when a license is
        // active or the switch is off. It leaves the notification alone when the version was
        // already seen.
        if (!preferences.isShowWhatsNew()) {
            clearNotification();
            return false;
        }
        if (!preferences.getCheckedNewVersion().isEmpty()
                && preferences.getCheckedNewVersion().equals("3.7.0")) {
            return false;
        }
        showNotification();
        return true;
    }

    /**
     * Fresh install (or forced by the debug flag): nothing is marked seen and What's New is on,
     * so the page and its notification come up for this version.
     */
    public void initialize() {
        preferences.setShowWhatsNew(true);
        preferences.setCheckedNewVersion("");
        preferences.setCheckedInformationVersion("");
    }

    /**
     * True while the What's New of "3.7.0" is unseen, that is after an update until the page was
     * shown, when the ongoing notifications are to be rebuilt for the new version.
     */
    public boolean shouldRefreshNotifications() {
        return !preferences.getCheckedNewVersion().equals("3.7.0");
    }
}
