/*
 * Listens for package broadcasts from the system and republishes them as events on the default
 * TmBus2 bus. register stores the context and hooks the receiver up for added, removed, changed
 * and restarted package actions, and also, when asked, for the external-storage availability
 * actions. It may run only once per instance, since a second call throws. onReceive dispatches on
 * the action string, takes the package name from the intent's data URI and posts one or more
 * events. Added packages and removals flagged as replacing post nothing. The changeType field is
 * overwritten by several branches but read back only in the removal branch.
 */
package com.pelsavio.billingsecurity.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import com.pelsavio.tmmssuite.core.bus.TmBus2;

import events.ExternalAppsAvailableEvent;
import events.ExternalAppsUnavailableEvent;
import events.PackageChangedEvent;
import events.PackageRemovedEvent;
import events.PackageRestartedEvent;
import events.PackageStateEvent;

import app.util2.LogTag;
import app.util2.ReceiverRegistrar;

/**
 * Monitor for package addition, change and removal.
 * 
 */
public class PackageMonitor extends BroadcastReceiver {
    private static final String TAG = LogTag.buildTag(PackageMonitor.class);

    /**
     * Package actions carry a package: URI, so the data scheme must be declared or these
     * broadcasts would not match the filter.
     */
    private static final IntentFilter packageFilter;
    static {
        packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
        packageFilter.addDataScheme("package");
    }

    /**
     * External-storage broadcasts carry no data URI and list their packages in an extra, so no
     * scheme is declared here; adding one would stop them matching.
     */
    private static final IntentFilter externalFilter;
    static {
        externalFilter = new IntentFilter();
        externalFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        externalFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
    }

    /**
     * Null until register runs; a non-null value is what makes a second register call throw.
     */
    private Context registeredContext;
    private int changeType;

    /**
     * For a URI such as package:com.example.app, the scheme-specific part is com.example.app.
     * Returns null when the intent has no data.
     */
    String packageNameOf(Intent intent) {
        Uri data = intent.getData();
        return (data != null) ? data
                .getSchemeSpecificPart() : null;
    }

    /**
     * Register this receiver.
     * 
     * @param context Non-null context
     * @param includesExternal Set to true if should receive external package events
     */
    public void register(Context context, boolean includesExternal) {
        Log.d(TAG, "PackageMonitor register");
        if (registeredContext != null) {
            throw new IllegalStateException("Already registered");
        }
        this.registeredContext = context;
        ReceiverRegistrar.registerReceiver(context, this, packageFilter);
        // Only the package filter goes through ReceiverRegistrar; the external filter is
        // registered directly on the given context.
        if (includesExternal) {
            context.registerReceiver(this, externalFilter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Log.d(TAG, "PackageMonitor action:" + action);

        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            // Added packages are not handled here.
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            // The condition above drops removals that are part of an update (EXTRA_REPLACING
            // true). A removal whose intent has no package name posts nothing.
            String packageName = packageNameOf(intent);
            if (packageName != null) {
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    changeType = 1;
                } else {
                    changeType = 3;
                }
                TmBus2.getDefault().postEvent(new PackageRemovedEvent(packageName, changeType));
            }

        } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
            String packageName = packageNameOf(intent);
            // EXTRA_UID falls back to 0 when absent, and the component list may be null and is
            // passed on as is.
            int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);
            String[] components = intent
                    .getStringArrayExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);
            if (packageName != null) {
                TmBus2.getDefault().postEvent(new PackageChangedEvent(packageName, uid, components));
            }

        } else if (Intent.ACTION_PACKAGE_RESTARTED.equals(action)) {
            changeType = 2;
            // The raw intent goes into the event along with the package name, which is null if the
            // intent has no data, and the uid, which is 0 if absent.
            TmBus2.getDefault().postEvent(
                    new PackageRestartedEvent(intent, packageNameOf(intent), intent.getIntExtra(
                            Intent.EXTRA_UID, 0), true));

        } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
            String[] packages = intent
                    .getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
            changeType = 2;

            // A null package list posts nothing. Otherwise one aggregate event is posted first,
            // then one PackageStateEvent with state 2 per package, so two packages give three
            // events.
            if (packages != null) {
                TmBus2.getDefault().postEvent(new ExternalAppsAvailableEvent(packages));
                for (String packageName : packages) {
                    TmBus2.getDefault().postEvent(new PackageStateEvent(packageName, 2));
                }
            }

        } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
            String[] packages = intent
                    .getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
            changeType = 2;

            // Each package here is reported through PackageRemovedEvent with change type 2, unlike
            // the uninstall branch, which posts change type 3.
            if (packages != null) {
                TmBus2.getDefault().postEvent(new ExternalAppsUnavailableEvent(packages));
                for (String packageName : packages) {
                    TmBus2.getDefault().postEvent(new PackageRemovedEvent(packageName, 2));
                }
            }
        }

    }
}
