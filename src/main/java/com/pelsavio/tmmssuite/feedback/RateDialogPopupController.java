/*
 * Decides when the rate prompt is due and keeps its state in RateSettings as a reviewed flag and
 * the time the prompt was last shown. tryShowRateDialog opens RateDialogActivity only when no
 * review is recorded and at least seven days have passed since the last showing. Opening stores
 * the current time, which restarts the wait.
 */
package com.pelsavio.tmmssuite.feedback;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

import app.util2.LogTag;

import rate.settings.RateSettings;

public class RateDialogPopupController {
    private static final String TAG = LogTag.buildTag(RateDialogPopupController.class);
    /**
     * Extra key that carries the From source to RateDialogActivity and on to FeedbackActivity.
     */
    public static final String KEY_FROM = "keyFrom";
    static final String KEY_STATE_FROM = "KEY_STATE_FROM";

    private RateSettings store;

    public enum From {
        /**
         * Ids are sent as the source value in the feedback URL; DEFAULT maps to -1, the same value
         * used when no source is given.
         */
        DEFAULT(-1), SETTING_MENU(1), BILLING_SECURITY(2), THREAT_MANUAL_SCAN_RESULT(3),
        THREAT_REALTIME_SCAN_DIALOG(4), PRIVACY_MANUAL_SCAN_RESULT(5), PRIVACY_REALTIME_SCAN_DIALOG(
                6), PRIVACY_SCAN_HISTORY(7);

        private int id;

        From(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public RateDialogPopupController(@NonNull Context context) {
        this.store = new RateSettings(context);
    }

    void markReviewed() {
        store.setReviewed(true);
    }

    public void resetReviewState() {
        store.setReviewed(false);
        // A stored date of 0 makes the next check due at once, because any current time exceeds 0
        // plus seven days.
        store.setRateDialogShowedDate(0);
    }

    public void openRateDialog(@NonNull Context context, @Nullable From from) {
        if (from == null) {
            return;
        }

        // Recorded before the activity starts, so the seven-day wait counts from this call.
        store.setRateDialogShowedDate(System.currentTimeMillis());
        Intent i = new Intent(context, RateDialogActivity.class);
        i.putExtra(KEY_FROM, from);
        context.startActivity(i);
    }

    boolean showRateDialogIfDue(@NonNull Context context, long date, @Nullable From from) {
        if (date < 0) {
            throw new UnsupportedOperationException("Invalid date");
        }

        if (from == null) {
            return false;
        }

        if (store.isReviewed()) {
            Log.d(TAG, "Already reviewed");
            return false;
        }

        long lastDate = store.getRateDialogShowedDate();
        Log.d(TAG, "Last date: " + new Date(lastDate).toString());

        // 604800000 ms, which fits in an int; if the prompt was last shown at 1000000000, it is
        // next due at 1604800000 or later.
        int prompt_millis_interval = 7 * 24 * 60 * 60 * 1000;// 7days
        if ((lastDate + prompt_millis_interval) <= date) {
            openRateDialog(context, from);
            return true;
        }

        Log.d(TAG, "Not show rate dialog");
        return false;
    }

    /**
     * Try to show rate dialog
     *
     * @param from
     *            where the request from
     * @return true if the dialog is triggered, false otherwise.
     */
    public boolean tryShowRateDialog(@NonNull Context context, @Nullable From from) {
        return showRateDialogIfDue(context, System.currentTimeMillis(), from);
    }
}
