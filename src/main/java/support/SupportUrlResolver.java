package support;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Locale;

/**
 * Builds the address of a support article: the page names the screen that links to it, the
 * article id the topic. The language and the app's version go along so the site can choose the
 * matching text.
 */
public final class SupportUrlResolver {

    static String baseUrl = "https://support.service.example/";

    private SupportUrlResolver() {}

    public static String buildUrl(Context context, String page, String articleId) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        return Uri.parse(baseUrl).buildUpon()
                .appendPath(page)
                .appendQueryParameter("id", articleId)
                .appendQueryParameter("lang", Locale.getDefault().toLanguageTag())
                .appendQueryParameter("ver", version)
                .build()
                .toString();
    }
}
