/*
 * Finds an app's category code, first from CategoryCache and otherwise by asking a configured
 * server with a signed GET request built from the package name and its signature hash. A usable
 * server answer is cached and registered with CategoryCodes. Any special code CategoryCodes then
 * holds for the package replaces the result and is written back to the cache. The server query
 * yields null when offline or on any exception, and "UNKNOWN" for an unparsable URL or an
 * unaccepted status.
 */
package app.category;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.encrypt.StringEncryptor;

import actions.ActionRunner;
import app.util.BrowserFinder;
import app.util2.UiUtils;
import scan.task.ConfigKeys;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class CategoryLookup {

    private static String queryCategoryFromServer(Context context, PackageInfo packageInfo) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                //network not available or currently not connected
                return null;
            }
            //query URL
            ActionRunner dispatcher = BaseApplication.getInstance().getDispatcher();
            String serverURL = dispatcher.getData(ConfigKeys.serverUrlKey);
            String userName = dispatcher.getData(ConfigKeys.userNameKey);
            String secretKey = StringEncryptor.decrypt(dispatcher.getData(ConfigKeys.secretKeyKey));
            // The path and query are built relative to an empty Uri, so the server URL from config
            // is prefixed to them later.
            Uri.Builder nobodyUriBuilder = Uri.EMPTY.buildUpon()
                    .appendPath("app")
                    .appendPath("tmmi")
                    .appendQueryParameter("0103", packageInfo.packageName)
                    .appendQueryParameter("0109", BrowserFinder.getSignatureHash(packageInfo.signatures))
                    .appendQueryParameter("Version", "1.0")
                    .appendQueryParameter("Uid", dispatcher.getData(ConfigKeys.uidKey));
            // nobodyURI is the path and query without UserName. The HMAC, keyed with the decrypted
            // secret, covers nobodyURI followed by the raw user name, and is appended as
            // SecurityCode after the full URI that does carry UserName.
            String nobodyURI = nobodyUriBuilder.build().toString();
            nobodyUriBuilder.appendQueryParameter("UserName", userName);
            String fullURI = nobodyUriBuilder.build().toString();
            String url = serverURL + fullURI + "&SecurityCode=" + UiUtils.signHmacUrlEncoded(secretKey, nobodyURI + userName);
            // A new client is built per query, with connect and read each limited to 7 seconds.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(7, TimeUnit.SECONDS).readTimeout(7, TimeUnit.SECONDS).build();
            HttpUrl httpUrl = HttpUrl.parse(url);
            if(httpUrl == null) {
                return "UNKNOWN";
            }
            Response response = client.newCall(new Request.Builder().url(httpUrl).build()).execute();
            int statusCode = response.code();
            String result = "";
            if(response.body() != null) {
                result = response.body().string();
            }
            // A 202 counts as UNKNOWN along with any status outside 200–299. The body has already
            // been read by then.
            if (statusCode < 200 || statusCode >= 300 || statusCode == HttpURLConnection.HTTP_ACCEPTED) {
                return "UNKNOWN";
            }
            JSONObject root = new JSONObject(result);
            // getJSONObject throws when "app0" is absent, which ends in the catch and returns
            // null. optString gives "" when the field is missing, which the caller then neither
            // caches nor registers.
            JSONObject app0 = root.getJSONObject("app0");
            if (app0 != null) {
                String categoryCode = app0.optString("8601");
                return categoryCode;
            }
        } catch (Exception e) {
            Log.w("VpnUtil", "getAppCategory, " + e.getMessage());
        }
        return null;
    }

    public static String getAppCategory(Context context, String appPackage) {
        // Building an instance sets the static prefs that CategoryCache.getCategory and
        // putCategory read.
        new CategoryCache(context);
        String category = CategoryCache.getCategory(appPackage);
        if (TextUtils.isEmpty(category)) {
            PackageManager pm = BrowserFinder.getPackageManager();
            try {
                // Signatures are needed for the hash sent to the server. A package that isn't
                // installed throws, is caught below, and leaves category null.
                PackageInfo packageInfo = pm.getPackageInfo(appPackage, PackageManager.GET_SIGNATURES);
                category = queryCategoryFromServer(context, packageInfo);
                // "UNKNOWN" is returned but not cached or registered, so it is looked up again later.
                if (!TextUtils.isEmpty(category) && !"UNKNOWN".equals(category)) {
                    CategoryCache.putCategory(appPackage, category);
                    CategoryCodes.registerPackage(appPackage, category);
                    Log.i("VpnUtil", appPackage + ", save cached category: " + category);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This runs even on a cache hit. Because CategoryCodes is only filled in this process, a
        // cached hit from before a restart has no special code and passes through unchanged.
        String specialCode = CategoryCodes.getCodeForPackage(appPackage);
        if (!TextUtils.isEmpty(specialCode)) {
            // A registered special code overrides the cached category
            CategoryCache.putCategory(appPackage, specialCode);
            category = specialCode;
        }

        Log.i("VpnUtil", appPackage + ", category: " + category);
        return category;
    }
}
