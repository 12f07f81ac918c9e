/*
 * Checks settings migration from another installed app. installOldApp registers a package under
 * OLD_APP whose OldAppProvider answers at the authority this app's SettingMigrationProvider uses.
 * It then sets the static whitelist field so that the package is either listed with its signature
 * hash or absent. startMigration must return FAIL and import nothing while the package is
 * unlisted, then SUCCESS with the scan setting written once it is listed. The last step builds
 * SettingMigrationActivity after removing the package and checks that its OK button starts
 * TmmsRestartActivity.
 */
package com.pelsavio.tmmssuite.setting.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.pelsavio.tmmssuite.consumer.login.ui.SettingMigrationActivity;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

import app.util2.HashRegistry;
import app.util2.SignatureVerifier;
import app.whitelist.Whitelist;

/**
 * SettingMigrationManager imports the settings that the other app's provider exports; a provider
 * whose app is not on the whitelist gives nothing; the migration screen then restarts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingMigrationManagerTest {

    /**
     * This one package name serves as the installed package, the provider's owner and the
     * whitelist key.
     */
    private static final String OLD_APP = "com.pelsavio.tmmssuite.oemkddi.jp.mvno";

    /** The other app's export: one scan setting; every list is empty. */
    public static class OldAppProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every URI gets the key/value columns, but only the scan preference URI gets a row,
            // so every other list reads as empty.
            MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
            if (uri.equals(SettingContract.SP.SCAN_PREFERENCE_URI)) {
                cursor.addRow(new Object[]{"autoScan", "true"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void installOldApp(Application app, boolean whitelisted) {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = SettingContract.BASE_URI.getAuthority();
        provider.packageName = OLD_APP;
        provider.name = OldAppProvider.class.getName();
        PackageInfo info = new PackageInfo();
        info.packageName = OLD_APP;
        // A single fixed signature gives SignatureVerifier something to hash for the whitelist
        // entry.
        info.signatures = new Signature[]{new Signature("00112233")};
        info.providers = new ProviderInfo[]{provider};
        // One provider per authority on a device: the other app's export stands where this app's would.
        Shadows.shadowOf(app.getPackageManager()).removeProvider(new ComponentName(app, SettingMigrationProvider.class));
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
        Shadows.shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
        // This creates and attaches OldAppProvider under the shared authority, so resolver queries
        // on SettingContract URIs reach it.
        Robolectric.setupContentProvider(OldAppProvider.class, provider.authority);
        // A fresh registry replaces the one from any earlier call. The first call (false)
        // therefore leaves the package out, and the second call (true) lists it.
        HashRegistry registry = new HashRegistry();
        if (whitelisted) {
            // The hash comes from the installed package's signature, so the entry matches that
            // package only while it is signed this way.
            registry.storeHash(OLD_APP, SignatureVerifier.getSignatureHash(app, OLD_APP));
        }
        // Whitelist keeps its registry in a static field, so the test sets it by reflection and
        // must reset it afterwards.
        ReflectionHelpers.setStaticField(Whitelist.class, "whitelist", registry);
    }

    @After
    public void tearDown() {
        // Nulling the field keeps a registry set by one test from carrying into the next.
        ReflectionHelpers.setStaticField(Whitelist.class, "whitelist", null);
    }

    @Test
    public void theSettingsOfTheOtherAppAreImportedOnlyOnceItIsWhitelisted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installOldApp(app, false);
        SettingMigrationManager manager = SettingMigrationManager.getInstance();
        // The WeakReference holds null, so no Handler is passed to the migration, and get() yields
        // its MigrationResult.
        assertEquals(SettingMigrationManager.MigrationResult.FAIL, manager.startMigration(new WeakReference<Handler>(null)).get());
        // FAIL leaves the target preferences untouched: autoScan was never written.
        assertFalse(app.getSharedPreferences("scan_preference", Context.MODE_PRIVATE).contains("autoScan"));

        installOldApp(app, true);
        assertEquals(SettingMigrationManager.MigrationResult.SUCCESS, manager.startMigration(new WeakReference<Handler>(null)).get());
        // getBoolean would throw ClassCastException on a stored String, so this also shows that
        // the exported text "true" was written as a boolean.
        assertTrue(app.getSharedPreferences("scan_preference", Context.MODE_PRIVATE).getBoolean("autoScan", false));
        // isMigrated turns true after the SUCCESS run.
        assertTrue(manager.isMigrated());

        // With the old app gone, the migration screen's last step restarts the app.
        Shadows.shadowOf(app.getPackageManager()).removePackage(OLD_APP);
        // setup() runs create, start and resume, so the screen's views exist before the button is
        // looked up.
        SettingMigrationActivity screen = Robolectric.buildActivity(SettingMigrationActivity.class).setup().get();
        View ok = screen.findViewById(R.id.btn_migrate_uninstall_ok);
        // With the old package removed just above, the screen shows its uninstall-OK button.
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();
        Intent restart = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(TmmsRestartActivity.class.getName(), restart.getComponent().getClassName());
    }
}
