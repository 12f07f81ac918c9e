/*
 * Checks the settings export from the provider side. A SettingMigrationProvider set up at its
 * authority returns null from query and getType while no licence has been active, even when scan
 * preferences exist. Whitelist.isWhitelisted accepts a package only when the hash stored under its
 * name equals the hash of its own installed signature. install() registers a package with a single
 * signature, and the whitelist test restores the static registry in a finally block.
 */
package com.pelsavio.tmmssuite.setting.migration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import app.util2.HashRegistry;
import app.util2.SignatureVerifier;
import app.whitelist.Whitelist;

/**
 * The settings export answers only while the licence gate is open, and only to a whitelisted caller.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingMigrationProviderTest {

    /**
     * Adds a package with exactly one signature so that SignatureVerifier.getSignatureHash has
     * something to hash for it.
     */
    private static void install(Application app, String pkg, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = new Signature[]{new Signature(signature)};
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void theExportIsRefusedWhileNoLicenceWasEverActive() {
        SettingMigrationProvider provider = Robolectric.setupContentProvider(SettingMigrationProvider.class,
                "com.pelsavio.tmmssuite.setting.migration.provider");
        // commit() writes synchronously, so the preference exists before the query. The export
        // still answers null, which shows the refusal does not depend on an empty store.
        RuntimeEnvironment.getApplication().getSharedPreferences("scan_preference", Context.MODE_PRIVATE)
                .edit().putBoolean("any", true).commit();
        // Null from both query and getType is how the provider refuses.
        assertNull(provider.query(SettingContract.SP.SCAN_PREFERENCE_URI, null, null, null, null));
        assertNull(provider.getType(SettingContract.SP.SCAN_PREFERENCE_URI));
    }

    @Test
    public void onlyACallerSignedAsItsWhitelistEntrySaysIsAllowed() {
        Application app = RuntimeEnvironment.getApplication();
        install(app, "test.allowed", "0123456789abcdef");
        install(app, "test.refused", "fedcba9876543210");
        // The whitelist as the code reads StringArrays.whitelistItems: "package:sha256 of its signature".
        HashRegistry registry = new HashRegistry();
        // Splitting the entry at ":" gives index 0 as the package and index 1 as its hash,
        // matching the two arguments of storeHash.
        String entry = "test.allowed:" + SignatureVerifier.getSignatureHash(app, "test.allowed");
        registry.storeHash(entry.split(":")[0], entry.split(":")[1]);
        // test.refused is listed, but under test.allowed's hash, so it fails on the signature
        // comparison and not on a missing entry.
        registry.storeHash("test.refused", SignatureVerifier.getSignatureHash(app, "test.allowed"));
        ReflectionHelpers.setStaticField(Whitelist.class, "whitelist", registry);
        try {
            assertTrue(Whitelist.isWhitelisted(app, "test.allowed"));
            assertFalse(Whitelist.isWhitelisted(app, "test.refused"));
            // A package that has no entry and is not installed is refused as well.
            assertFalse(Whitelist.isWhitelisted(app, "test.unknown"));
        } finally {
            // finally resets the static field even when an assertion fails, so the registry does
            // not leak into later tests.
            ReflectionHelpers.setStaticField(Whitelist.class, "whitelist", null);
        }
    }
}
