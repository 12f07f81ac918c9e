/*
 * Turns package install and removal broadcasts into a nested Bundle event and hands it to the
 * ScanEngine singleton through sendEvent. onReceive maps the action to a behavior type. It ignores
 * replacing removals and every other action. sendBehaviorEvent then builds a system source bundle,
 * an app target bundle holding the package name, and an event bundle holding the behavior name,
 * and wraps all three under enum-name keys.
 */
package com.pelsavio.mars.marssdk.xdr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelsavio.mars.marssdk.scan.ScanEngine;

public class AppMonitorReceiver extends BroadcastReceiver {
    private static final String TAG = "AppMonitorReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        Uri uri = intent.getData();
        // For a "package:" data URI the scheme-specific part is the bare package name. It stays
        // null when the intent has no data, and a null name is still stored in the target bundle.
        String appPackageName = (uri == null) ? null : uri.getSchemeSpecificPart();
        ScanEngine.X_BEHAVIOR_TYPE behaviorType;
        switch (intent.getAction()) {
            case Intent.ACTION_PACKAGE_ADDED:
                behaviorType = ScanEngine.X_BEHAVIOR_TYPE.INSTALL;
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                // An update sends a replacing removal before the new version is added; only the add is reported.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    return;
                }
                behaviorType = ScanEngine.X_BEHAVIOR_TYPE.UNINSTALL;
                break;
            default:
                return;
        }
        sendBehaviorEvent(appPackageName, behaviorType);
    }

    public void sendBehaviorEvent(String appPackageName, ScanEngine.X_BEHAVIOR_TYPE xBehaviorType) {
        Bundle make_source = new Bundle();
        make_source.putString(ScanEngine.X_OBJ_TYPE.TYPE.name(), ScanEngine.X_OBJ_TYPE.SYSTEM.name());

        Bundle make_target = new Bundle();
        make_target.putString(ScanEngine.X_OBJ_TYPE.TYPE.name(), ScanEngine.X_OBJ_TYPE.APP.name());
        make_target.putString(ScanEngine.X_OBJ_ATTR.PACKAGE_NAME.name(), appPackageName);

        Bundle make_event = new Bundle();
        // The event bundle reuses the X_OBJ_TYPE.TYPE key but stores the behavior name, for
        // example "INSTALL" or "UNINSTALL".
        make_event.putString(ScanEngine.X_OBJ_TYPE.TYPE.name(), xBehaviorType.name());

        // The outer bundle is keyed by the enum constant names SOURCE, TARGET and EVENT, so
        // readers must look values up with name().
        Bundle make_xDR_event = new Bundle();
        make_xDR_event.putBundle(ScanEngine.X_BUNDLE_KEY.SOURCE.name(), make_source);
        make_xDR_event.putBundle(ScanEngine.X_BUNDLE_KEY.TARGET.name(), make_target);
        make_xDR_event.putBundle(ScanEngine.X_BUNDLE_KEY.EVENT.name(), make_event);

        ScanEngine.getInstance().sendEvent(make_xDR_event);
    }
}
