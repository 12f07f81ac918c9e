package app.util2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.pelsavio.tmmssuite.HelpActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.SettingsActivity;
import com.pelsavio.tmmssuite.feedback.FeedbackActivity;
import com.pelsavio.tmmssuite.feedback.RateDialogPopupController;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.util.DisabledFeaturesNotificationVisibility;

/**
 * The options menu shared by the feature screens (main_page_menu: settings, FAQ and support) and
 * the screen-level helpers around it.
 */
public class ActivityHelper {

    private final Activity activity;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the screen of a shared menu item: the settings, the FAQ pages or the support (feedback)
     * screen, which is told that it was opened from the menu. Returns false for any other item,
     * which the screen handles itself.
     */
    public boolean handleMenuItem(int itemId) {
        if (itemId == R.id.item_settings) {
            activity.startActivity(new Intent(activity, SettingsActivity.class));
            return true;
        } else if (itemId == R.id.item_faq) {
            activity.startActivity(new Intent(activity, HelpActivity.class));
            return true;
        } else if (itemId == R.id.item_support) {
            activity.startActivity(new Intent(activity, FeedbackActivity.class)
                    .putExtra(RateDialogPopupController.KEY_FROM, RateDialogPopupController.From.SETTING_MENU));
            return true;
        }
        return false;
    }

    /** Shows the shared items on menus that carry them. */
    public void prepareMenu(Menu menu) {
        for (int id : new int[] {R.id.item_settings, R.id.item_faq, R.id.item_support}) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setVisible(true);
            }
        }
    }

    /** Lets the soft keyboard resize the screen instead of covering its form. */
    public static void setup(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /** After a licence result: brings the disabled-features notice up to date. */
    public static void refresh(Context context) {
        DisabledFeaturesNotificationVisibility.getInstance(context).updateStatus();
    }

    /** The licence is extended in the app's store page (au Market, else the web store). */
    public static void openExtendLicense(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(AppStoreLauncher.MARKET_URL_PREFIX + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(AppStoreLauncher.PLAY_STORE_URL_PREFIX + packageName)));
        }
    }
}
