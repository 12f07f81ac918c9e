package app.adapter;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows a short message at the bottom of a screen.
 */
public class SnackbarUtil {

    /** duration as Snackbar takes it: -1 short, 0 long, -2 until dismissed. */
    public static void show(View view, int messageId, int duration) {
        if (view == null) {
            return;
        }
        Snackbar.make(view, messageId, duration).show();
    }
}
