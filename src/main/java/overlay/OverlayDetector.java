/*
 * Watches accessibility events for windows from packages listed as unknown or unsafe that appear
 * over a monitored foreground app, and shows a floating warning with uninstall and close buttons.
 * Each event passes a quick filter on the caller's thread, then runs on a five-thread pool that
 * compares the event's package with the foreground package. On a mismatch it records both in the
 * shared OverlayState and posts a StatusItem on the EventBus. The bus delivers that item to
 * onMessageEvent on the main thread, which builds and adds the warning window; either button
 * removes it and resets the state so detection can resume.
 */
package overlay;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.billingsecurity.common.Utility;
import com.pelsavio.billingsecurity.common.StatusItem;
import com.pelsavio.billingsecurity.common.EvriVoDataLayer;
import com.pelsavio.billingsecurity.overlaydetect.EvrivoAccessibility;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;

import app.prilavan.PackageRecord;

import app.billing.BillingSecurityManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util2.UiUtils;

import app.click.ClickWrapper;

import resources.ViewIds;
import resources.LayoutIds;
import resources.ResourceIds;
import resources.PrefKeys;

import accessibility.AccessibilityNodeUtils;

import org.greenrobot.eventbus.ThreadMode;

public class OverlayDetector implements EvriVoDataLayer.TrustAppCallback {
    /**
     * Foreground packages to protect; overlay checks run only while the foreground package is in
     * this set.
     */
    public static Set<String> monitoredProcesses = new HashSet<>();
    /**
     * Packages flagged as threats; an overlay from one of these posts TYPE_WARNING, which enables
     * the uninstall path.
     */
    public static Set<String> unsafePackages = new HashSet<>();
    /**
     * Checked before unsafePackages, so a package in both sets takes the TYPE_ERROR path.
     */
    public static Set<String> unknownPackages = new HashSet<>();
    /**
     * Trusted packages from the data layer callback; their events are dropped before any check.
     */
    private HashSet<String> ignoredPackages = new HashSet<>();
    /**
     * Null after release, which makes runOnExecutor drop new tasks.
     */
    private ExecutorService executor = null;
    /**
     * Package most recently sent to the system uninstall screen, used to delay the next warning
     * for that same package.
     */
    private String lastUninstallPkg;

    private static final String TAG = "b";
    /**
     * Detection flags and the offender/current pair, shared between pool threads and the main
     * thread through synchronized accessors.
     */
    private final OverlayState state = new OverlayState();

    private Context context;
    /**
     * Refreshed from BillingSecurityManager.lastPkgName by shouldCheckPackage.
     */
    private String currentProcess = "";
    /**
     * When one of these launcher or search packages is in the foreground, no comparison runs.
     */
    private List<String> launcherPackages = new ArrayList<>(Arrays.asList("com.google.android.googlequicksearchbox", "com.sec.android.app.launcher", "com.google.android.apps.nexuslauncher"));

    /**
     * Registers for StatusItem posts, loads both package sets, then creates the pool; the trust
     * callback is added separately by register.
     */
    public OverlayDetector(Context context) {
        this.context = context;
        EventBus.getDefault().register(this);
        loadMonitoredProcesses();
        loadUnsafePackages();
        executor = Executors.newFixedThreadPool(5);
    }

    /**
     * Synchronized so concurrent pool tasks record the offender and current pair one at a time.
     */
    private synchronized void checkForOverlay(String processName, String packageName) {
        if (processName == null || processName.isEmpty() || packageName == null || packageName.isEmpty()) {
            Log.d(TAG, "checkForOverlay: Process is empty");
            return;
        }
        Log.d(TAG, String.format("Comparing %s with process %s", packageName, processName));
        // Only the foreground app's own package counts as the same app. For example,
        // "com.bank.pay" over process "com.bank" is an overlay.
        if (packageName.equals(processName)) return;
        // Found an overlay
        Log.i(TAG, String.format("Overlay found by package %s over %s", packageName, processName));

        // The pair is recorded on every mismatch, even when a warning is already up.
        state.setOffenderPkg(packageName);
        state.setOffenderLabel(Utility.getAppLabel(context, packageName));
        state.setCurrentLabel(Utility.getAppLabel(context, processName));
        state.setCurrentPkg(processName);

        // With a warning already showing, no flag is set and no second StatusItem is posted.
        if (state.isWarningShown()) return;

        // Set before posting so onAccessibilityEvent skips further events until the state is
        // reset.
        state.setOverlayDetected(true);

        Log.d(TAG, "UNKNOWN_PKG:" + unknownPackages.toString());
        Log.d(TAG, "UNSAFE_PKG:" + unsafePackages.toString());
        // Unknown takes priority over unsafe: TYPE_ERROR gives the unknown-style warning,
        // TYPE_WARNING the uninstall one.
        if (unknownPackages.contains(packageName)) {
            EventBus.getDefault().post(new StatusItem(StatusItem.TYPE_ERROR, packageName));
        } else if (unsafePackages.contains(packageName)) {
            EventBus.getDefault().post(new StatusItem(StatusItem.TYPE_WARNING, packageName));
        }
    }

    private void runOnExecutor(Runnable task) {
        // Drops the task instead of throwing once release has shut down or cleared the pool.
        if (task == null || executor == null || executor.isShutdown()) return;
        executor.execute(task);
    }

    /**
     * Runs on the main thread after the delay chosen in onMessageEvent; adds the window, stores
     * the record and logs two tracker events.
     */
    private void showWarningView(String offenderPkg, WindowManager wm, View v, WindowManager.LayoutParams params, PackageRecord pr, String offenderLabel) {
        // check app is uninstalled or not
        if (!UiUtils.isPackageInstalled(offenderPkg, context)) {
            Log.d(TAG, "This app is already uninstalled, skip");
            // Reset clears warningShown and overlayDetected so the next overlay can be detected.
            state.reset();
            return;
        }
        Log.i(TAG, "!!!  OVERLAY WARNING VIEW ADDED !!!");
        wm.addView(v, params);
        EvriVoDataLayer.getInstance().addRecord(pr);
        FireBaseTracker.getInstance(context).logThreatScanDetect("", offenderLabel, "overlay",  offenderPkg, false, false);
        FireBaseTracker.getInstance(context).logEvriVoDetect("overlay", offenderLabel, offenderPkg);
    }

    /**
     * Send unknownPackages & unsafePackages to accessibility service
     */
    private static void notifyAccessibilityService() {
        // Does nothing but log when the service instance is null; any exception is printed and
        // ignored.
        try {
            Log.d(TAG, "notifyAccessibilityService");
            Log.d(TAG, "UNKNOWN_PKG:" + unknownPackages.toString());
            Log.d(TAG, "UNSAFE_PKG:" + unsafePackages.toString());
            AccessibilityNodeUtils acc = EvrivoAccessibility.getInstance();
            if (acc != null) {
                acc.updateEventTypes(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                acc.addPackages(unsafePackages, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                acc.addPackages(unknownPackages, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            } else {
                Log.d(TAG, "acc == null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadMonitoredProcesses() {
        // Replaces the set reference with the module's app list rather than merging into it.
        monitoredProcesses = BaseApplication.getInstance().getDispatcher().getModule(PrefKeys.EVRIVO).getAllAppPackageNames();
    }

    public static void loadUnsafePackages() {
        // Replaces the threat set, then pushes both sets to the accessibility service.
        unsafePackages = BaseApplication.getInstance().getDispatcher().getModule(PrefKeys.EVRIVO).getThreatPackageNames();
        notifyAccessibilityService();
    }

    @Override
    public void onTrustedAppsChanged(HashSet<String> trustedApps) {
        // Null or empty input clears the ignore list; otherwise the list is replaced by a new set
        // built from the input.
        if (trustedApps == null || trustedApps.isEmpty()) {
            ignoredPackages.clear();
            return;
        }

        ignoredPackages = new HashSet<>(trustedApps);
    }

    /**
     * Runs on the accessibility caller's thread; only cheap checks happen here and the comparison
     * is queued on the pool.
     */
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (UiUtils.isScreenLocked(context)) {
            Log.d(TAG, "Screen locked");
            return;
        }

        // Stays true from detection until a warning button, or showWarningView finding the
        // offender gone, resets the state.
        if (state.isOverlayDetected()) {
            Log.d(TAG, "checkForOverlay: Overlay already detected, skipping check");
            return;
        }

        // A null package name stays null here, and shouldCheckPackage rejects it.
        final String packageName = Objects.toString(event.getPackageName(), null);
        final int eventType = event.getEventType();

        // Also updates currentProcess, which is copied below for the task to read.
        if (!shouldCheckPackage(packageName)) return;
        // Copied into a final local because currentProcess may change before the queued task runs.
        final String process = currentProcess;

        // The event is read here, before the task moves to another thread.
        final String eventStr = event.toString();
        AccessibilityNodeInfo source = event.getSource();
        String className;
        // Without a source node the class name is logged as empty.
        if (source != null) {
            className = source.getClassName().toString();
        } else {
            className = "";
        }
        Log.d(TAG, String.format("event %d from %s, %s", eventType, className, eventStr));
        final String clsName = className;

        // Post the event to another thread
        runOnExecutor(new Runnable() {
            public void run() {
                // Ignore the event if we are already in base process
                if (launcherPackages.contains(process)) {
                    Log.d(TAG, String.format("Event %s processing aborted since its base process %s", eventType, process));
                    return;
                }

                // An empty process is never in the set, so events with no known foreground app
                // stop here.
                if (!monitoredProcesses.contains(process)) return;
                // Only window-list changes and window state changes trigger a comparison; other
                // event types are logged and dropped.
                switch (eventType) {
                    case AccessibilityEvent.TYPE_WINDOWS_CHANGED:
                        Log.d(TAG, "*** WINDOW CHANGED! ***");
                        Log.i(TAG, String.format("Checking %s for overlay: %s, %s",
                                process,
                                clsName,
                                packageName));
                        checkForOverlay(process, packageName);
                        break;
                    case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                        Log.d(TAG, "***PopupWindow, Menu or Dialog opened***");
                        checkForOverlay(process, packageName);
                        break;
                    default:
                        Log.d(TAG, String.format("***Unknown event %d***", eventType));
                        break;
                }
                Log.i(TAG, String.format("Event %d, %s", eventType, eventStr));
                Log.i(TAG, String.format("Finished processing event %d", eventType));
            }
        });
    }

    /**
     * True only for a non-ignored package in the unknown or unsafe set while the foreground app is
     * monitored or empty. Example: package X in unsafePackages with a monitored app in the
     * foreground returns true; the same X with an unmonitored launcher in front returns false.
     */
    public boolean shouldCheckPackage(String packageName) {
        if (TextUtils.isEmpty(packageName))
            return false;

        if (ignoredPackages.contains(packageName))
            return false;

        // Side effect: currentProcess is refreshed even when a later check returns false.
        currentProcess = BillingSecurityManager.lastPkgName;
        Log.d(TAG, "current process:" + currentProcess);
        // A non-empty current process has to be one of the monitored processes.
        if (!TextUtils.isEmpty(currentProcess)) {
            if (!monitoredProcesses.contains(currentProcess)) {
                return false;
            }
        }

        if (!unknownPackages.contains(packageName) && !unsafePackages.contains(packageName)) {
            return false;
        }

        Log.d(TAG, packageName + " in Unknown or Unsafe package");
        return true;
    }

    /**
     * Trusted apps are ignored only after this call; the constructor does not register the
     * callback.
     */
    public void register() {
        EvriVoDataLayer.getInstance().registerTrustAppCallback(this);
    }

    /**
     * Builds a fresh warning view for every StatusItem received, but adds it only if no warning is
     * already showing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("WrongConstant")
    public void onMessageEvent(StatusItem item) {
        final int code = item.getCode();
        Log.i(TAG, "onMessageEvent: " + code);

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for windows drawn over other
        // apps; older versions use TYPE_SYSTEM_ALERT.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                (WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY):
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.TRANSLUCENT;
        // 90% of screen width, e.g. 972 px on a display 1080 px wide.
        params.width =  (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        final WindowManager wm = (WindowManager)context.getSystemService(
                Context.WINDOW_SERVICE);
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final View v = View.inflate(context, LayoutIds.overlay_warning, null);

        TextView title = v.findViewById(ViewIds.overlay_title);
        TextView desc = v.findViewById(ViewIds.overlay_desc);
        Button button_uninstall = v.findViewById(ViewIds.btn_uninstall);
        final Button button_close = v.findViewById(ViewIds.btn_close);

        // Read once here; the listeners and the delayed show use these copies even if the state
        // changes later.
        final String offenderPkg = state.getOffenderPkg();
        String offenderLabel = state.getOffenderLabel();
        final String currentPkg = state.getCurrentPkg();
        String currentLabel = state.getCurrentLabel();

        View.OnClickListener unInstallAction = new View.OnClickListener() {
            public void onClick(View var) {
                Log.d(TAG, "Uninstall tapped");

                // Only the unsafe case starts an uninstall; for other codes this button just
                // closes the warning.
                if (code == StatusItem.TYPE_WARNING) {
                    // Killing background processes is attempted only up to Android 13, and any
                    // failure is ignored.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
                        try {
                            activityManager.killBackgroundProcesses(offenderPkg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    Uri packageUri = Uri.parse("package:" + offenderPkg); //uninstall package
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                    // NEW_TASK is required because the activity is started from a context that may
                    // not be an activity.
                    uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(uninstallIntent);
                    // Remembered so a new warning for the same package right after this is delayed
                    // by 3 s.
                    lastUninstallPkg = offenderPkg;
                }

                try {
                    // Errors from removing the view are only logged, and the reset below still
                    // runs.
                    wm.removeView(v);
                } catch (Exception ex) {
                    Log.d("Overlay Detect Engin", "exception to remove view." + ex.getMessage());
                }

                Log.d(TAG, "Uninstall button: reset status now");
                state.reset();
            }
        };

        button_uninstall.setOnClickListener(new ClickWrapper(unInstallAction));
        button_close.setOnClickListener(new ClickWrapper(new View.OnClickListener() {
            public void onClick(View var) {
                Log.d(TAG, "Close tapped");

                try {
                    wm.removeView(v);
                } catch (Exception ex) {
                    Log.d(TAG, "exception to remove view." + ex.getMessage());
                }

                // Reset waits one second after close, so overlayDetected stays set and events in
                // that second are skipped.
                button_close.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Close button: Reset status now");
                        state.reset();
                    }
                }, 1000);
            }
        }));

        // Record of the attacked app and the offender's label, stored only once the view is shown.
        final PackageRecord pr = new PackageRecord(currentPkg, currentLabel, offenderLabel);

        // Overlay type (the record's count) 2 marks an unsafe offender, 1 an unknown one. Only the
        // unknown case overrides the layout's title and button text.
        if (code == StatusItem.TYPE_WARNING) {        //Modify warning by type
            pr.setCount(2);
        } else {
            title.setText(ResourceIds.overlay_title_unknown);
            button_uninstall.setText(ResourceIds.overlay_button_unknown);
            pr.setCount(1);
        }

        //Show text string
        desc.setText(String.format(context.getResources().getString(ResourceIds.overlay_desc_format), offenderPkg));
        ((TextView) v.findViewById(ViewIds.overlay_app_label)).setText(
                String.format(context.getResources().getString(ResourceIds.overlay_label_format), offenderLabel));

        // A second StatusItem while a warning is up is dropped, and its view is never added.
        if (state.isWarningShown()) {
            Log.d(TAG, "Already showing warning view, skip");
        } else {
            Log.d(TAG, "warning view isn't shown, offenderPkg: " + offenderPkg + ", lastUninstallPkg: " + lastUninstallPkg);
            // after uninstall someone, it's possible this event comes from view already uninstalled right before
            long delay = 0;
            // Example: after uninstalling X, a new warning for X waits 3000 ms so showWarningView
            // can see X is gone; any other package shows at once.
            if (Objects.equals(offenderPkg, lastUninstallPkg)) {
                Log.d(TAG, "It's possible this event comes from view already uninstalled right before");
                delay = 3000L;
            }
            // Cleared so the delay applies only to the first warning after the uninstall.
            lastUninstallPkg = "";

            // Set before the delayed show so another item arriving during the delay is skipped.
            state.setWarningShown(true);
            // Handler() binds to the current looper, which is the main thread here because of
            // ThreadMode.MAIN.
            new Handler().postDelayed(
                () -> showWarningView(offenderPkg, wm, v, params, pr, offenderLabel),
                delay
            );
        }
    }

    /**
     * Unregisters the trust callback and bus subscription, then stops the pool; shutdownNow
     * discards queued tasks, and runOnExecutor drops later ones.
     */
    public void release() {
        EvriVoDataLayer.getInstance().clearTrustAppCallback();
        EventBus.getDefault().unregister(this);
        if (executor != null) {
            try {
                executor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
            executor = null;
        }
    }
}
