/*
 * Migrates the NETWORK_PREF preferences like the other PrefsMigration subclasses and caches rows
 * as ConfigEntity key/value pairs. After a successful import it checks the current license
 * service. For two service kinds it writes fixed license credential strings, marks registration
 * finished and logs a license change.
 */
package migration;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import app.db.entity.ConfigEntity;
import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.service.LicensePreferences;
import com.pelsavio.tmmssuite.setting.migration.SettingContract;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;

public class NetworkPrefsMigration extends PrefsMigration {

    private Context context2;

    public NetworkPrefsMigration(Context context) {
        super(SettingContract.SP.NETWORK_PREF_URI,
                context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE),
                SettingContract.SP.NETWORK_PREF_TYPES, context);
        // Holds the same context given to the superclass. importToSettings uses it for the
        // license, preference and tracker calls.
        this.context2 = context;
    }

    @Override
    public Cursor readCache() {
        return cacheDb.networkPrefDao().queryAll();
    }

    @Override
    public boolean importToSettings(@NonNull Cursor cursor) {
        // The license step runs only when the preferences commit succeeded, and that commit result
        // is also what this method returns.
        boolean needNotify = super.importToSettings(cursor);
        if (needNotify) {
            LicensePreferences licensePreferences = LicensePreferences.getInstance(context2);
            LicenseAdapter4KDDI.KDDIServices oldService = LicenseManager.getServices(context2);
            // Smart Pass is handled whatever its expiry state. A free trial is handled only when
            // LicenseManager reports it has not expired. Any other service leaves the license
            // preferences untouched.
            if (oldService == LicenseAdapter4KDDI.KDDIServices.SMART_PASS) {
                licensePreferences.setAuthKey("DUMMY_AUTH_KEY_FOR_SMART_PASS");
                licensePreferences.setHashedAccountId("DUMMY_ACCOUNT_ID_FOR_SMART_PASS");
                licensePreferences.setFinishRegister(true);
                // The change is logged as going from NONE to the detected service.
                FireBaseTracker.getInstance(context2).logLicenseChanged(context2, LicenseAdapter4KDDI.KDDIServices.NONE, LicenseAdapter4KDDI.KDDIServices.SMART_PASS);
            } else if (oldService == LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL && !LicenseManager.isLicenseExpired(context2)) {
                licensePreferences.setAuthKey("DUMMY_AUTH_KEY_FOR_FREE_TRIAL");
                licensePreferences.setHashedAccountId("DUMMY_ACCOUNT_ID_FOR_FREE_TRIAL");
                licensePreferences.setFinishRegister(true);
                FireBaseTracker.getInstance(context2).logLicenseChanged(context2, LicenseAdapter4KDDI.KDDIServices.NONE, LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL);
            }
        }
        return needNotify;
    }

    @Override
    public boolean saveToCache(@NonNull Cursor cursor) {
        String key;
        String value;
        try {
            while (cursor.moveToNext()) {
                key = cursor.getString(cursor.getColumnIndex("key"));
                value = cursor.getString(cursor.getColumnIndex("value"));
                cacheDb.networkPrefDao().insert(new ConfigEntity(key, value));
            }
        } finally {
            cursor.close();
        }
        return true;
    }
}
