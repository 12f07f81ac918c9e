/*
 * Root of the migration classes. Each subclass names a content provider URI and a cache table.
 * queryProvider reads that provider only after Whitelist accepts the package that owns it.
 * Subclasses define how rows are cached, read back from the cache, written into the app's own
 * storage, and how that storage is cleared.
 */
package migration;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import app.util.BrowserFinder;
import app.util2.LogTag;
import app.whitelist.Whitelist;
import com.pelsavio.tmmssuite.setting.migration.cachedb.SettingCacheDatabase;

public abstract class UrlMigration {

    protected static final String TAG = LogTag.buildTag(UrlMigration.class);

    protected Context context;
    protected Uri uri;
    protected SettingCacheDatabase cacheDb;

    public UrlMigration(@NonNull Uri uri, Context context) {
        this.context = context;
        this.uri = uri;
        cacheDb = SettingCacheDatabase.getInstance(context);
    }

    private String getProviderPackage(Uri uri) {
        // Resolves the URI authority to the package that declares the provider. An authority that
        // no installed app declares yields null.
        ProviderInfo providerInfo = BrowserFinder.getPackageManager()
                .resolveContentProvider(uri.getAuthority(), 0);
        String packageName;
        if (providerInfo != null) {
            packageName = providerInfo.packageName;
        } else {
            packageName = null;
        }
        return packageName;
    }

    public Cursor queryProvider() {
        String packageName = getProviderPackage(uri);
        if (!Whitelist.isWhitelisted(context, packageName)) {
            Log.e(TAG, "Verifying provider app failed");
            // Callers get null instead of a cursor when the check fails, and ContentResolver.query
            // may itself return null, so both cases need handling.
            return null;
        }
        return context.getContentResolver().query(uri, null, null, null, null);
    }

    public abstract Cursor readCache();

    public abstract boolean clearSource();

    public abstract boolean importToSettings(@NonNull Cursor cursor);

    public abstract boolean saveToCache(@NonNull Cursor cursor);
}
