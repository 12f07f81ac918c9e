/*
 * Keeps at most one indeterminate wait dialog in a static field. Showing a new one first dismisses
 * the old one, and dismissing always drops the reference.
 */
package app.shortcut;

import android.app.Activity;
import android.app.ProgressDialog;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

/**
 * The one wait dialog that Pay Guard shows while it loads the payment apps.
 */
public final class ProgressDialogHelper {
    private static ProgressDialog dialog;

    private ProgressDialogHelper() {
    }

    public static void showProgressDialog(Activity activity, boolean cancelable) {
        // Dismissing comes before the finishing check, so a call with a gone activity still closes
        // any earlier dialog.
        dismissProgressDialog();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.wait));
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    public static void dismissProgressDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // the window went with its activity
                }
            }
            // The reference is cleared even when the dialog was already hidden, so a later show
            // starts fresh.
            dialog = null;
        }
    }
}
