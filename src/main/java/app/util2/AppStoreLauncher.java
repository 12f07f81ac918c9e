package app.util2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.pelsavio.tmmssuite.feedback.RateDialogActivity;
import com.pelsavio.tmmssuite.service.ServiceConfig;

import resources.ResourceIds;

public class AppStoreLauncher {
    public static String PLAY_STORE_URL_PREFIX = "https://play.google.com/store/apps/details?id=";
    public static String MARKET_URL_PREFIX = "market://details?id=";

    // The intent to open the webpage specified by the URL
    public boolean openPlayStorePage(Context context, String appId) {
        String url = PLAY_STORE_URL_PREFIX + appId;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // NEW_TASK allows starting from a non-Activity context. If nothing can handle the URL, a
        // short toast is shown and false is returned.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, ResourceIds.store_open_failed, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public boolean openMarketApp(Context context, String appId) {
        try {
            String url = MARKET_URL_PREFIX + appId;
            Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            // Pinning the package means a device without that store app throws
            // ActivityNotFoundException, which returns false so openRatingPage can fall back to
            // the web page.
            intent.setPackage(context.getResources().getString(ResourceIds.market_app_package));
            context.startActivity(intent);

            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public boolean openRatingPage(@NonNull Context context, Class clazz) {
        String appId = ServiceConfig.getKddiPackageName();
        // The && short-circuits, so the market app is tried only for RateDialogActivity, and a
        // false result from it drops through to the browser URL.
        if (clazz == RateDialogActivity.class && this.openMarketApp(context, appId)) {
            // Open Rating page in market app if it is launched from rating page
            return true;
        }
        // Otherwise open Rating page in Play store app
        return this.openPlayStorePage(context, appId);
    }
}
