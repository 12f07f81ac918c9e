/*
 * Helpers for turning push-message data into intents and dialog content, plus a single static slot
 * holding an intent for later use. toWebUrl rewrites a Play Store market link to its web form.
 * buildOpenIntent builds an intent that opens a market link in the Play Store app, a web store
 * link as a browsable view, or otherwise a class in this app's package. copyDialogExtras moves the
 * dialog extras from one intent to another, and buildLinkHtml makes an anchor tag from a caption
 * and URL. setPendingIntent and takePendingIntent share the static pendingIntent field, and taking
 * it clears it.
 */
package com.pelsavio.fcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.IllegalFormatException;
import java.util.Locale;

import app.util2.LogTag;

/**
 * Utility class to carry an Intent built from Push Notification for
 * later processing
 *
 */
public class PushIntents {
    private static final String TAG = LogTag.buildTag(PushIntents.class);

    /**
     * Holds at most one intent; a later set replaces an earlier one not yet taken.
     */
    private static Intent pendingIntent = null;

    static String toWebUrl(@NonNull String marketUrl) {
        String url = "";
        final String appsPrefix = "market://details?id=";
        final String webPrefix = "https://play.google.com/store/apps/details?id=";
        if (marketUrl.startsWith(appsPrefix)) {
            if (!marketUrl.equalsIgnoreCase(appsPrefix)) {
                url = marketUrl.replace(appsPrefix, webPrefix);
            }
        }
        return url;
    }

    public static Intent copyDialogExtras(@NonNull Intent from, @NonNull Intent to) {
        final String title = from.getStringExtra("DIALOG_TITLE");
        final String text = from.getStringExtra("DIALOG_TEXT");

        final String button = from.getStringExtra("DIALOG_BUTTON");
        final String buttonCaption = from.getStringExtra("DIALOG_BUTTON_CAPTION");
        final String buttonUrl = from.getStringExtra("DIALOG_BUTTON_URL");

        final String linkCaption = from.getStringExtra("LINK_CAPTION");
        final String link = from.getStringExtra("LINK_URL");

        final String actionType = from.getStringExtra("DIALOG_ACTION");

        // Extras move only when both title and text are present; otherwise neither intent changes.
        // The optional extras are copied even when null, which puts null values on the target.
        if (title != null && text != null) {
            to.putExtra("DIALOG_TITLE", title);
            to.putExtra("DIALOG_TEXT", text);
            to.putExtra("DIALOG_BUTTON", button);
            to.putExtra("DIALOG_BUTTON_CAPTION", buttonCaption);
            to.putExtra("DIALOG_BUTTON_URL", buttonUrl);
            to.putExtra("LINK_CAPTION", linkCaption);
            to.putExtra("LINK_URL", link);
            to.putExtra("DIALOG_ACTION", actionType);

            // Because the extras are removed from the source, a second call with the same source
            // finds no title and only logs a warning.
            from.removeExtra("DIALOG_TITLE");
            from.removeExtra("DIALOG_TEXT");
            from.removeExtra("DIALOG_BUTTON");
            from.removeExtra("DIALOG_BUTTON_CAPTION");
            from.removeExtra("DIALOG_BUTTON_URL");
            from.removeExtra("LINK_CAPTION");
            from.removeExtra("LINK_URL");
            from.removeExtra("DIALOG_ACTION");
        } else {
            Log.w(TAG, "FCM message not copied due to missing parameter(s): DIALOG_TITLE, DIALOG_TEXT");
        }
        return to;
    }

    @NonNull
    public static String buildLinkHtml(@Nullable String linkCaption, @Nullable String url) {
        String result = "";
        if (TextUtils.isEmpty(linkCaption) || TextUtils.isEmpty(url)) {
            return result;
        }

        // Parsing through URL rejects strings with no known protocol, such as a bare host name,
        // and the result is then empty.
        try {
            url = new URL(url).toString();
        } catch (MalformedURLException e) {
            Log.w(TAG, "Malformed URL detected in FCM push");
            return result;
        }
        try {
            // For caption Help and URL U, this gives <a href="U">Help</a>.
            result = String
                    .format(Locale.JAPAN, "<a href=\"%s\">%s</a>", url, linkCaption);
        } catch (IllegalFormatException e) {
            Log.w(TAG, "Illegal Formatting exception during link generation");
        }
        return result;
    }

    public static Intent buildOpenIntent(@NonNull Context context, @NonNull String target) {
        Intent intent = new Intent();
        // An empty target yields an intent with no action, data or component set.
        if (target.isEmpty()) {
            return intent;
        }
        if (target.startsWith("market://details?id=")) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(target));
            // Open in the Play Store app
            intent.setPackage("com.android.vending");
        } else if (target.startsWith("https://play.google.com/store/apps/details?id=")) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(target));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
        } else {
            // Any other target is taken as a class name inside the package of the given context.
            intent.setComponent(new ComponentName(context, target));
        }
        return intent;
    }

    @Nullable
    public static Intent takePendingIntent() {
        // Returns the stored intent, or null if none was set or it was already taken. The slot is
        // cleared so each intent is handed out only once.
        Intent result = pendingIntent;
        pendingIntent = null;
        return result;
    }

    public static void setPendingIntent(Intent intent) {
        pendingIntent = intent;
    }
}
