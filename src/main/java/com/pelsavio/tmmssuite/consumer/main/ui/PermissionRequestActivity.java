/*
 * Shows the permissions a feature still lacks as a list, lets the user tap a row to start that
 * permission's own request flow, and notices when the grant lands. PermissionType holds
 * per-permission text, row ids, grant checks and request actions. Its requestPermission records
 * the type in the static pendingPermission, which a one-second poll thread started in onResume
 * checks so the activity can relaunch itself once that grant succeeds. onResume rebuilds the
 * adapter's items from the KEY_FROM extra, compares an eight-bit grant mask with the previous one
 * to play a completion animation, and switches the header once every listed type is granted. A
 * screen-off or home/recents broadcast stops the poll, and onDestroy reports which bits became
 * granted since onCreate unless the always-finish setting is on.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import accessibility.AccessibilityShortcutHelper;
import app.billing.BillingSecurityManager;
import com.airbnb.lottie.LottieAnimationView;
import com.pelsavio.billingsecurity.common.AppCheckNotifier;
import com.pelsavio.tmmssuite.antimalware.facility.DirSizeCalcThreadExecutor;
import com.pelsavio.tmmssuite.consumer.tutorial.BackgroundView;
import com.pelsavio.tmmssuite.consumer.wtp.A11yDialogFragment;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.DisabledFeaturesNotificationVisibility;
import app.realtime.DownloadMonitor;
import app.scan.ScanUtils;
import app.util2.PermissionHelper;
import app.util2.ReceiverRegistrar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the A11yDialogFragment listener so that onAgree can mark that the accessibility
 * rationale was accepted.
 */
public class PermissionRequestActivity extends TrackedActivity implements A11yDialogFragment.ButtonClickListener {

    static final String TAG = PermissionRequestActivity.class.getSimpleName();

    /**
     * Types requested for the current entry point, refreshed by updateList on each resume and read
     * by areAllPermissionsGranted.
     */
    private ArrayList<PermissionType> permissionList;

    /**
     * Created by the first updateList and reused afterwards, so the RecyclerView keeps one adapter
     * for the activity's life.
     */
    private PermissionAdapter adapter;

    /**
     * Completion animation and its overlays, shown by playCompleteAnimation and hidden again by
     * onProgressUpdate.
     */
    private LottieAnimationView animationView;
    private LinearLayout hintLayout;
    private BackgroundView backgroundView;

    /**
     * Grant mask taken in onCreate; onDestroy compares the final mask against it to find which
     * bits became granted while this instance lived.
     */
    private int initialStatus = 0;
    /**
     * Grant mask from the previous onResume, so each resume can tell which bits changed since the
     * last one.
     */
    private int lastStatus = 0;
    /**
     * Read by the poll thread on each pass and written from the activity and the screen receiver,
     * hence volatile.
     */
    private volatile boolean monitorRunning = true;
    /**
     * Set once a poll thread has been started; startPolling starts no new one until the screen
     * receiver clears it.
     */
    private volatile boolean monitorStarted = false;
    /**
     * The thread that owns the poll loop; a loop running on any other thread stops at its next
     * check.
     */
    private volatile Thread monitorThread = null;
    /**
     * Read from KEY_AUTO_CLOSE. When true, a resume that finds every listed type granted finishes
     * the activity, and the value is forwarded when checkCurrentPermission relaunches it.
     */
    private boolean autoClose = false;
    /**
     * True once storage access is known, so the download monitor restart in onResume runs at most
     * once per instance.
     */
    private boolean downloadMonitorStarted = false;
    /**
     * Set by onAgree and cleared on every resume; while it is set, the poll shows the shortcut
     * warnings once if the accessibility shortcut is on before the service itself is enabled.
     */
    private boolean accessibilityPending = false;

    /**
     * Each constant supplies a title resource plus four behaviours: a section-specific
     * description, a section-specific row id, a grant check and a request action. A type returns
     * null and 0 for sections it has no entry for.
     */
    enum PermissionType {
        ACCESSIBILITY_SERVICE(R.string.request_accessibility_service) {
            @Override
            String getDescription(@NonNull Context context, int featureType) {
                // Only sections 3 and 4 have text here; any other section returns null before
                // getString is reached.
                int resId = 0;
                switch (featureType) {
                    case 3:
                        resId = R.string.request_adddesc_wtp;
                        break;
                    case 4:
                        resId = R.string.request_adddesc_evrivo;
                        break;
                    default:
                        return null;
                }
                return context.getString(resId);
            }

            @Override
            int getActionViewId(@NonNull Context context, int featureType) {
                switch (featureType) {
                    case 3:
                        return R.id.permission_ui_wtp_a11y;
                    case 4:
                        return R.id.permission_ui_evrivo_a11y;
                    default:
                        return 0;
                }
            }

            @Override
            boolean isGranted(@NonNull Context context) {
                return PermissionHelper.isAccessibilityServiceEnabled();
            }

            @Override
            void requestPermission(FragmentActivity activity) {
                // Recorded before the rationale dialog opens, so the poll starts watching for the
                // service right away.
                PermissionType.pendingPermission = ACCESSIBILITY_SERVICE;
                A11yDialogFragment rationale = new A11yDialogFragment();
                rationale.show(activity.getSupportFragmentManager(), "");
            }
        },
        APP_USAGE_ACCESS(R.string.request_app_usage_access) {
            @Override
            String getDescription(@NonNull Context context, int featureType) {
                // Section 4 is the only one with text for this type; every other section gets
                // null.
                return featureType == 4 ? context.getString(R.string.request_adddesc_app_scan) : null;
            }

            @Override
            int getActionViewId(@NonNull Context context, int featureType) {
                return featureType == 4 ? R.id.permission_ui_evrivo_app_usage : 0;
            }

            @Override
            boolean isGranted(@NonNull Context context) {
                return PermissionHelper.hasUsageStatsAccess(context);
            }

            @Override
            void requestPermission(FragmentActivity activity) {
                PermissionType.pendingPermission = APP_USAGE_ACCESS;
                PermissionHelper.openUsageAccessSettings(activity);
            }
        },
        SYSTEM_ALERT_WINDOW(R.string.request_overlay_alert_window) {
            @Override
            String getDescription(@NonNull Context context, int featureType) {
                // Sections 1 and 3 share one text, section 4 has its own, and sections 0 and 2 get
                // null.
                int resId = 0;
                switch (featureType) {
                    case 1:
                    case 3:
                        resId = R.string.request_adddesc_show_scan_result;
                        break;
                    case 4:
                        resId = R.string.request_adddesc_system_alert_window;
                        break;
                    default:
                        return null;
                }
                return context.getString(resId);
            }

            @Override
            int getActionViewId(@NonNull Context context, int featureType) {
                // Sections 1, 3 and 4 each map to their own id, so the same type listed under
                // several sections carries a distinct id in each.
                switch (featureType) {
                    case 1:
                        return R.id.permission_ui_antimalware_alert_window;
                    case 3:
                        return R.id.permission_ui_wtp_alert_window;
                    case 4:
                        return R.id.permission_ui_evrivo_alert_window;
                    default:
                        return 0;
                }
            }

            @Override
            boolean isGranted(@NonNull Context context) {
                return PermissionHelper.hasOverlayPermission(context);
            }

            @Override
            void requestPermission(FragmentActivity activity) {
                // Settings opens first and the pending type is recorded afterwards; the next poll
                // pass then watches for the overlay grant.
                PermissionHelper.openOverlaySettings(activity);
                PermissionType.pendingPermission = SYSTEM_ALERT_WINDOW;
            }
        },
        DANGEROUS_PERMISSION_LOCATION(R.string.request_runtime_permission_location) {
            @Override
            String getDescription(@NonNull Context context, int featureType) {
                return featureType == 4 ? context.getString(R.string.request_adddesc_dangerous_permission_location) : null;
            }

            @Override
            int getActionViewId(@NonNull Context context, int featureType) {
                return featureType == 4 ? R.id.permission_ui_evrivo_location : 0;
            }

            @Override
            boolean isGranted(@NonNull Context context) {
                return PermissionHelper.hasLocationPermission(context);
            }

            @Override
            void requestPermission(FragmentActivity activity) {
                // True only from API 31, because the check is strictly greater than R (API 30).
                boolean isAfterAndroidR = false;
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    isAfterAndroidR = true;
                }
                final String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                // A permanently denied permission or API 31+ leads to a settings route; only API
                // 30 or below with a permission that can still be asked uses the runtime dialog.
                if (PermissionHelper.isPermissionPermanentlyDenied(activity, permissions) || isAfterAndroidR) {
                    PermissionType.pendingPermission = DANGEROUS_PERMISSION_LOCATION;
                    // Within this branch API 31+ always gets the guide fragment; the else part is
                    // reached only on API 30 or below with a permanently denied permission, and
                    // opens app details with a toast.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                        PermissionGuideFragment guide = PermissionGuideFragment.newInstance(PermissionType.pendingPermission,false);
                        guide.show(activity.getSupportFragmentManager(), "");
                    } else {
                        PermissionHelper.openAppDetailsSettings(activity);
                        Toast.makeText(activity, R.string.request_location_permission_open_app_detail, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Runtime request with code 2. pendingPermission is not set on this path, so
                    // the poll does not relaunch the activity for it and the list is refreshed by
                    // the next onResume.
                    activity.requestPermissions(permissions, 2);
                }
            }
        },
        SYSTEM_LOCATION(R.string.request_runtime_system_location) {
            @Override
            String getDescription(@NonNull Context context, int featureType) {
                return featureType == 4 ? context.getString(R.string.request_adddesc_system_location) : null;
            }

            @Override
            int getActionViewId(@NonNull Context context, int featureType) {
                return featureType == 4 ? R.id.permission_ui_evrivo_gps : 0;
            }

            @Override
            boolean isGranted(@NonNull Context context) {
                return PermissionHelper.isLocationEnabled(context);
            }

            @Override
            void requestPermission(FragmentActivity activity) {
                PermissionHelper.openLocationSourceSettings(activity);
                PermissionType.pendingPermission = SYSTEM_LOCATION;
            }
        },
        MANAGE_EXTERNAL_STORAGE(R.string.request_manage_external_storage) {
            @Override
            String getDescription(@NonNull Context context, int featureType) {
                // Sections 1 and 2 have text for storage; all others return null.
                int resId = 0;
                switch (featureType) {
                    case 1:
                        resId = R.string.request_adddesc_app_scan;
                        break;
                    case 2:
                        resId = R.string.request_adddesc_privacy_scan;
                        break;
                    default:
                        return null;
                }
                return context.getString(resId);
            }

            @Override
            int getActionViewId(@NonNull Context context, int featureType) {
                switch (featureType) {
                    case 1:
                        return R.id.permission_ui_antimalware_external_storage;
                    case 2:
                        return R.id.permission_ui_privacy_scan_external_storage;
                    default:
                        return 0;
                }
            }

            @Override
            boolean isGranted(@NonNull Context context) {
                return PermissionHelper.hasStorageAccess(context);
            }

            @Override
            void requestPermission(FragmentActivity activity) {
                // From API 30 the all-files settings page is used; below that the legacy write
                // permission is asked at runtime with code 1, or through app details once it is
                // permanently denied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    PermissionHelper.openAllFilesAccessSettings(activity);
                    PermissionType.pendingPermission = MANAGE_EXTERNAL_STORAGE;
                } else {
                    final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (PermissionHelper.isPermissionPermanentlyDenied(activity, permissions)) {
                        PermissionType.pendingPermission = MANAGE_EXTERNAL_STORAGE;
                        PermissionHelper.openAppDetailsSettings(activity);

                        Toast.makeText(activity, R.string.request_permissions_open_app_detail, Toast.LENGTH_LONG).show();
                    } else {
                        activity.requestPermissions(permissions, 1);
                    }
                }
            }
        },

        POST_NOTIFICATIONS(R.string.request_post_notifications) {
            @Override
            String getDescription(@NonNull Context context, int featureType) {
                // featureType is ignored, so every section gets the same text.
                return context.getString(R.string.request_add_desc_post_notification);
            }

            @Override
            int getActionViewId(@NonNull Context context, int featureType) {
                // The same row id is used in every section.
                return R.id.permission_ui_general_post_notification;
            }

            @Override
            boolean isGranted(@NonNull Context context) {
                return PermissionHelper.hasNotificationPermission(context);
            }

            @Override
            void requestPermission(FragmentActivity activity) {
                // Below API 33 nothing happens and pendingPermission keeps its earlier value, so a
                // tap on this row has no effect there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    PermissionHelper.requestNotificationPermission(activity);
                    PermissionType.pendingPermission = POST_NOTIFICATIONS;
                }
            }
        },
        IGNORE_BATTERY_OPTIMIZATION(R.string.request_ignore_battery_optimization) {
            @Override
            String getDescription(@NonNull Context context, int featureType) {
                // The description is formatted with the SDK's app name as its argument.
                return context.getString(R.string.request_add_desc_ignore_battery_optimization, context.getString(com.pelsavio.mars.marssdk.R.string.app_name));
            }

            @Override
            int getActionViewId(@NonNull Context context, int featureType) {
                return R.id.permission_ui_general_ignore_battery_optimization;
            }

            @Override
            boolean isGranted(@NonNull Context context) {
                return PermissionHelper.isIgnoringBatteryOptimizations(context);
            }

            @Override
            void requestPermission(FragmentActivity activity) {
                // Recorded even when the settings page cannot be opened, so the poll watches this
                // type either way.
                PermissionType.pendingPermission = IGNORE_BATTERY_OPTIMIZATION;
                if(PermissionHelper.canRequestIgnoreBatteryOptimization(activity)) {
                    PermissionHelper.openBatteryOptimizationSettings(activity);
                }
            }
        };

        /**
         * Static accessor for the private title resource, used by the adapter when binding a row.
         */
        static int getResId(PermissionType type) {
            return type.resId;
        }

        /**
         * Static, so it is shared by every instance and outlives the relaunch started by
         * checkCurrentPermission; null means no request is being watched.
         */
        public static PermissionType pendingPermission = null;

        /**
         * String resource for the row title, which the adapter formats with the app name.
         */
        private final int resId;

        PermissionType(int resId) {
            this.resId = resId;
        }

        // featureType is a section id: 0 general, 1 antimalware, 2 privacy scan, 3 web threat protection, 4 pay guard
        abstract String getDescription(@NonNull Context context, int featureType);

        /**
         * Returns 0 when the type has no row id for the given section.
         */
        abstract int getActionViewId(@NonNull Context context, int featureType);

        /**
         * Called on the main thread when binding and on the poll thread when checking
         * pendingPermission.
         */
        abstract boolean isGranted(@NonNull Context context);

        /**
         * Implementations set pendingPermission on the paths that leave the app or show a dialog,
         * so the poll can detect the grant.
         */
        abstract void requestPermission(FragmentActivity activity);
    }


    /**
     * Static setters used by screenReceiver to stop the poll of the activity instance that owns
     * it.
     */
    static void setMonitorRunning(PermissionRequestActivity activity, boolean monitorRunning) {
        activity.monitorRunning = monitorRunning;
    }

    static void setMonitorStarted(PermissionRequestActivity activity, boolean monitorStarted) {
        activity.monitorStarted = monitorStarted;
    }

    /**
     * Runs on the poll thread once a second. If the watched type is now granted, it clears
     * pendingPermission first, so the relaunch happens once per grant, and then starts this
     * activity again. Otherwise, for accessibility after the rationale was accepted, it shows the
     * shortcut warnings.
     */
    private void checkCurrentPermission() {

        Log.d(TAG, "checkCurrentPermission");

        if (PermissionType.pendingPermission != null) {
            if (PermissionType.pendingPermission.isGranted(this)) {

                Log.d(TAG, "BackToActivity");

                PermissionType.pendingPermission = null;
                // Brings this activity back over the Settings screen once the grant lands. Both
                // extras are copied so the list and title are rebuilt for the same entry point, and
                // the auto-close choice is carried over as well.
                Intent intent = new Intent(this, PermissionRequestActivity.class);
                intent.putExtra("KEY_AUTO_CLOSE", autoClose);
                intent.putExtra("KEY_FROM", getIntent().getStringExtra("KEY_FROM"));
                intent.putExtra("KEY_REQUEST_TITLE", getIntent().getStringExtra("KEY_REQUEST_TITLE"));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if (accessibilityPending &&
                    PermissionType.pendingPermission == PermissionType.ACCESSIBILITY_SERVICE) {
                if (AccessibilityShortcutHelper.Companion.isShortcutEnabledFor(this)) {
                    accessibilityPending = false;
                    // A main-looper Handler is passed because this code runs on the poll thread.
                    AccessibilityShortcutHelper.Companion.showWarningToasts(this, new Handler(Looper.getMainLooper()));
                }
            }
        }
    }

    /**
     * Packs eight grant checks into one int, one bit each, so two snapshots can be compared with
     * masks. Example: storage, accessibility and overlay granted give 0x01 | 0x04 | 0x20 = 0x25.
     */
    private int getPermissionStatus() {

        int result = 0;

        // Both branches end in PermissionHelper.hasStorageAccess, since
        // MANAGE_EXTERNAL_STORAGE.isGranted calls the same helper.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (PermissionHelper.hasStorageAccess(this)) {
                result |= 0x01;
            }
        } else {
            if (PermissionType.MANAGE_EXTERNAL_STORAGE.isGranted(this)) {
                result |= 0x01;
            }
        }
        if (PermissionHelper.hasLocationPermission(this)) {
            result |= 0x02;
        }
        if (PermissionType.ACCESSIBILITY_SERVICE.isGranted(this)) {
            result |= 0x04;
        }
        if (PermissionType.APP_USAGE_ACCESS.isGranted(this)) {
            result |= 0x08;
        }
        if (PermissionHelper.isLocationEnabled(this)) {
            result |= 0x10;
        }

        if (PermissionType.SYSTEM_ALERT_WINDOW.isGranted(this)) {
            result |= 0x20;
        }

        if (PermissionType.POST_NOTIFICATIONS.isGranted(this)) {
            result |= 0x40;
        }

        // Bit 0x80 stays clear on devices where the battery exemption cannot be requested, even if
        // it is in effect, matching the lists that leave that type out.
        if (PermissionHelper.canRequestIgnoreBatteryOptimization(this) && PermissionType.IGNORE_BATTERY_OPTIMIZATION.isGranted(this)) {
            result |= 0x80;
        }
        return result;
    }

    /**
     * Replaces the default description only when KEY_REQUEST_TITLE is present and non-empty. A
     * later onResume overwrites this text with the standard message while any listed type is
     * missing.
     */
    private void showRequestTitle() {
        if (!TextUtils.isEmpty(getIntent().getStringExtra("KEY_REQUEST_TITLE"))) {
            TextView messageView = (TextView) findViewById(R.id.permission_request_desc);
            messageView.setText(getIntent().getStringExtra("KEY_REQUEST_TITLE"));
        }
    }

    /**
     * Rebuilds the list for the entry point in KEY_FROM, defaulting a null extra to the main
     * action card. The first call creates the adapter and a vertical layout manager; later calls
     * rebuild the same adapter's items and redraw all of them, since rows can appear, vanish or
     * regroup.
     */
    private void updateList() {

        String from = getIntent().getStringExtra("KEY_FROM");

        if (from == null) {
            from = "from_main_ui_action_card";
        }

        // permissionList is refreshed here too, because areAllPermissionsGranted runs right after
        // this in onResume.
        permissionList = getPermissionTypes(from);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list_permission_requests);
        if (adapter == null) {
            adapter = new PermissionAdapter(this, permissionList, from);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(layoutManager);
        } else {
            PermissionAdapter.updateItems(adapter, permissionList, from);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps an entry point to the types it needs; a null, empty or unknown value falls through to
     * the main action card list.
     */
    ArrayList<PermissionType> getPermissionTypes(String from) {
        if (TextUtils.isEmpty(from)) {
            from = "from_main_ui_action_card";
        }
        switch (from) {
            case "from_pay_guard_toggle":
                // Pay guard toggle gets four types, plus accessibility from API 30.
                ArrayList<PermissionType> list = new ArrayList<PermissionType>(Arrays.asList(PermissionType.APP_USAGE_ACCESS, PermissionType.SYSTEM_LOCATION, PermissionType.DANGEROUS_PERMISSION_LOCATION, PermissionType.SYSTEM_ALERT_WINDOW));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    list.add(PermissionType.ACCESSIBILITY_SERVICE);
                }
                return list;
            case "from_pay_guard_overlay_checkbox":
                return new ArrayList<PermissionType>(Arrays.asList(PermissionType.APP_USAGE_ACCESS, PermissionType.ACCESSIBILITY_SERVICE, PermissionType.SYSTEM_ALERT_WINDOW));
            case "from_wtp_protection_target":
                ArrayList<PermissionType> wtpArray = new ArrayList<>();
                wtpArray.add(PermissionType.ACCESSIBILITY_SERVICE);
                // Web threat protection asks for the overlay only from API 29.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    wtpArray.add(PermissionType.SYSTEM_ALERT_WINDOW);
                }
                return wtpArray;
            case "from_main_ui_action_card":
            default:
                PermissionType[] permissionTypeList;
                // Notifications join the main list only from API 33.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissionTypeList = new PermissionType[]{
                            PermissionType.MANAGE_EXTERNAL_STORAGE,
                            PermissionType.SYSTEM_LOCATION,
                            PermissionType.ACCESSIBILITY_SERVICE,
                            PermissionType.DANGEROUS_PERMISSION_LOCATION,
                            PermissionType.SYSTEM_ALERT_WINDOW,
                            PermissionType.APP_USAGE_ACCESS,
                            PermissionType.POST_NOTIFICATIONS,
                    };
                } else {
                    permissionTypeList = new PermissionType[]{
                            PermissionType.MANAGE_EXTERNAL_STORAGE,
                            PermissionType.SYSTEM_LOCATION,
                            PermissionType.ACCESSIBILITY_SERVICE,
                            PermissionType.DANGEROUS_PERMISSION_LOCATION,
                            PermissionType.SYSTEM_ALERT_WINDOW,
                            PermissionType.APP_USAGE_ACCESS
                    };
                }
                ArrayList<PermissionType> generalPermitArray = new ArrayList(Arrays.asList(permissionTypeList));
                // The battery exemption is appended last, and only where it can be requested; for
                // example, API 33 with it available gives eight entries.
                if (PermissionHelper.canRequestIgnoreBatteryOptimization(this)) {
                    generalPermitArray.add(PermissionType.IGNORE_BATTERY_OPTIMIZATION);
                }
                return generalPermitArray;
        }
    }

    /**
     * Checks only the types requested for this entry point, not every row shown; an empty list
     * counts as all granted.
     */
    private boolean areAllPermissionsGranted() {
        for (PermissionType permissionType : permissionList) {
            if (!permissionType.isGranted(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drives the Lottie progress from the 2.5 s ValueAnimator. With that duration the hint fades
     * in once progress passes 0.25 (about 625 ms), and all three views are hidden from 0.9 (about
     * 2250 ms).
     */
    private void onProgressUpdate(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        animationView.setProgress(value);
        animationView.setVisibility(View.VISIBLE);
        if (value < 0.9 && value > 0.25) {
            // isShown stops the fade from restarting on every frame between 0.25 and 0.9.
            if (!hintLayout.isShown()) {
                Animation showAnimation = new AlphaAnimation(0.01f, 1f);
                showAnimation.setDuration(500);
                hintLayout.setVisibility(View.VISIBLE);
                hintLayout.setAnimation(showAnimation);
            }
        }
        // The views are hidden before the animator reaches 1 and stay hidden until the next
        // playCompleteAnimation.
        if (value >= 0.9) {
            hintLayout.setVisibility(View.GONE);
            backgroundView.setVisibility(View.GONE);
            animationView.setVisibility(View.GONE);
        }
    }

    /**
     * Loop body of the poll thread. It ends when monitorRunning turns false or when monitorThread
     * points to a newer thread, so a replaced thread exits on its next pass instead of polling
     * alongside the new one.
     */
    private void pollPermissions() {
        while (monitorRunning && Thread.currentThread() == monitorThread) {
            checkCurrentPermission();
            try {
                // Interruptions are swallowed; the loop simply checks its exit conditions again.
                Thread.sleep(1000);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Listens for system-dialog closes and screen changes; the registration is undone in
     * onDestroy.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        ReceiverRegistrar.register(this, screenReceiver, filter);
    }

    /**
     * Home or recents, reported as reasons on the close-system-dialogs broadcast, and screen-off
     * stop the poll. Screen-on and all other reasons take an early return and change nothing.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {

                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                Log.d(TAG, "system dialog:" + reason);
                // A null reason, or any reason other than home key or recent apps, takes the early
                // return below.
                if (reason != null && (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY) || reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS))) {
                    // home key or recent apps pressed, finish requesting session

                    Log.d(TAG, "stop monitor");

                } else {
                    return;
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // stop requesting while screen is off
                Log.d(TAG, "screen off");

            } else {
                return;
            }

            // Clearing monitorStarted lets the next onResume start a fresh thread, and clearing
            // monitorRunning ends the current loop within about a second.
            PermissionRequestActivity.setMonitorStarted(PermissionRequestActivity.this, false);
            PermissionRequestActivity.setMonitorRunning(PermissionRequestActivity.this, false);

        }

    };

    /**
     * Paired with registerScreenReceiver in onCreate, so it runs once, in onDestroy.
     */
    private void unregisterScreenReceiver() {
        unregisterReceiver(screenReceiver);
    }

    /**
     * Flattens the requested types into header rows and permission rows. On the main action card
     * it groups them by section, so a type belonging to several sections appears under each one;
     * other entry points give only permission rows under one fixed section.
     */
    class PermissionAdapter extends RecyclerView.Adapter {

        // viewType 0 is a section header, 2 is a permission detail row
        public static class PermissionItem {
            /**
             * sectionId keys the section maps and is passed as featureType when binding;
             * permissionType is null for header rows.
             */
            private int viewType;
            private int sectionId;
            private PermissionType permissionType;

            public PermissionItem(int viewType, int sectionId, PermissionType permissionType) {
                this.viewType = viewType;
                this.sectionId = sectionId;
                this.permissionType = permissionType;
            }

            /**
             * Static accessor used when binding; it returns null for a header item.
             */
            static PermissionType permissionOf(PermissionItem item) {
                return item.permissionType;
            }

            public int getSectionId() {
                return this.sectionId;
            }

            public int getViewType() {
                return viewType;
            }

            public PermissionType getPermissionType() {
                return permissionType;
            }
        }

        /**
         * Header row views: the title and icon come from the section maps, and the disabled marker
         * is hidden.
         */
        static class FeatureViewHolder extends RecyclerView.ViewHolder {
            private final ImageView statusIcon;
            private final ImageView disabledIcon;
            private final TextView titleView;

            public FeatureViewHolder(@NonNull View view) {
                super(view);
                statusIcon = (ImageView) view.findViewById(R.id.perm_status_icon);
                disabledIcon = (ImageView) view.findViewById(R.id.feature_disabled);
                titleView = (TextView) view.findViewById(R.id.feature_title);
            }

            static TextView getTitleView(FeatureViewHolder holder) {
                return holder.titleView;
            }

            static ImageView getStatusIcon(FeatureViewHolder holder) {
                return holder.statusIcon;
            }

            static ImageView getDisabledIcon(FeatureViewHolder holder) {
                return holder.disabledIcon;
            }

        }

        /**
         * Permission row views: the title, the section's description, and a granted or attention
         * icon.
         */
        static class DetailViewHolder extends RecyclerView.ViewHolder {
            private final TextView descView;
            private final TextView subDescView;
            private final ImageView statusIcon;

            public DetailViewHolder(@NonNull View view) {
                super(view);
                descView = (TextView) view.findViewById(R.id.perm_desc);
                subDescView = (TextView) view.findViewById(R.id.perm_sub_desc);
                statusIcon = (ImageView) view.findViewById(R.id.perm_status_icon);
            }

            static TextView getDescView(DetailViewHolder holder) {
                return holder.descView;
            }

            static TextView getSubDescView(DetailViewHolder holder) {
                return holder.subDescView;
            }

            static ImageView getStatusIcon(DetailViewHolder holder) {
                return holder.statusIcon;
            }
        }

        private final LayoutInflater inflater;
        private final Context context;
        /**
         * Keyed by section ids 0 to 4 in insertion order, which fixes the order of sections in the
         * list.
         */
        private LinkedHashMap<Integer, ArrayList<PermissionType>> sectionPermissions = null;
        private LinkedHashMap<Integer, String> sectionTitles = null;
        private LinkedHashMap<Integer, Integer> sectionIcons = null;
        /**
         * Reused across rebuilds: buildItems clears and refills this same list.
         */
        private ArrayList<PermissionItem> items = null;


        /**
         * buildSections must run before buildItems, which reads sectionPermissions.
         */
        private PermissionAdapter(Context context, ArrayList<PermissionType> permissionTypeList, String from) {
            this.context = context;
            buildSections();
            buildItems(permissionTypeList, from);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Section contents depend on the device: the battery exemption joins section 0 only when
         * it can be requested, and the overlay joins sections 1 and 3 only from API 29. A type can
         * sit in several sections, e.g. MANAGE_EXTERNAL_STORAGE in 1 and 2.
         */
        private void buildSections() {
            sectionPermissions = new LinkedHashMap<>();
            ArrayList<PermissionType> list = new ArrayList<PermissionType>(Collections.singletonList(PermissionType.POST_NOTIFICATIONS));
            if (PermissionHelper.canRequestIgnoreBatteryOptimization(PermissionRequestActivity.this)) {
                list.add(PermissionType.IGNORE_BATTERY_OPTIMIZATION);
            }
            sectionPermissions.put(0, list);
            list = new ArrayList<PermissionType>(Collections.singletonList(PermissionType.MANAGE_EXTERNAL_STORAGE));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                list.add(PermissionType.SYSTEM_ALERT_WINDOW);
            }
            sectionPermissions.put(1, list);
            list = new ArrayList<PermissionType>(Collections.singletonList(PermissionType.MANAGE_EXTERNAL_STORAGE));
            sectionPermissions.put(2, list);
            list = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ?
                    new ArrayList<PermissionType>(Collections.singletonList(PermissionType.ACCESSIBILITY_SERVICE)) :
                    new ArrayList<PermissionType>(Arrays.asList(PermissionType.ACCESSIBILITY_SERVICE, PermissionType.SYSTEM_ALERT_WINDOW));
            sectionPermissions.put(3, list);
            list = new ArrayList<PermissionType>(Arrays.asList(PermissionType.APP_USAGE_ACCESS, PermissionType.ACCESSIBILITY_SERVICE, PermissionType.SYSTEM_LOCATION, PermissionType.DANGEROUS_PERMISSION_LOCATION, PermissionType.SYSTEM_ALERT_WINDOW));
            sectionPermissions.put(4, list);

            sectionTitles = new LinkedHashMap<>();
            sectionTitles.put(0, context.getString(R.string.tmms_general));
            sectionTitles.put(1, context.getString(R.string.antimalware));
            sectionTitles.put(2, context.getString(R.string.privacyscan_enty));
            sectionTitles.put(3, context.getString(R.string.feature_wtp));
            sectionTitles.put(4, context.getString(R.string.feature_evrivo));

            sectionIcons = new LinkedHashMap<>();
            sectionIcons.put(0, R.drawable.ico_virusblock_badge);
            sectionIcons.put(1, R.drawable.ico_ft_report_threat_found);
            sectionIcons.put(2, R.drawable.ico_ft_report_app_scanned);
            sectionIcons.put(3, R.drawable.ico_ft_report_blocked_website);
            sectionIcons.put(4, R.drawable.ico_report_evrivo);
        }

        /**
         * A tap on a granted row does nothing; otherwise the type's own request flow starts with
         * this activity as host.
         */
        private void onItemClicked(PermissionItem item, View view) {
            PermissionType permType = item.getPermissionType();
            if (!permType.isGranted(PermissionRequestActivity.this)) {
                permType.requestPermission(PermissionRequestActivity.this);
            }
        }

        /**
         * Rebuilds items from scratch, and an empty or null request list leaves them empty. Other
         * entry points add one permission row per ungranted requested type under a fixed section,
         * with no header; an unknown entry point is logged and leaves the list empty.
         */
        private void buildItems(ArrayList<PermissionType> permissionTypeList, String from) {
            if (this.items == null) {
                this.items = new ArrayList<PermissionItem>();
            } else {
                this.items.clear();
            }
            if (permissionTypeList == null || permissionTypeList.isEmpty()) {
                return;
            }
            // just one section
            if (!from.equals("from_main_ui_action_card")) {
                int sectionId;
                switch (from) {
                    case "from_pay_guard_overlay_checkbox":
                    case "from_pay_guard_toggle":
                        sectionId = 4;
                        break;
                    case "from_wtp_protection_target":
                        sectionId = 3;
                        break;
                    default:
                        Log.e(TAG, "Feature type not found:" + from);
                        return;
                }
                for (PermissionType permissionType : permissionTypeList) {
                    if (!permissionType.isGranted(PermissionRequestActivity.this)) {
                        PermissionItem item = new PermissionItem(2, sectionId, permissionType);
                        items.add(item);
                    }
                }

                return;
            }
            // more than one section
            List<Integer> shownHeaders = new ArrayList<Integer>();
            // Main action card: walk the sections in order and emit each section once if any
            // requested type belongs to it. Example on API 29+ with storage missing and overlay
            // granted: section 1 gives a header plus a storage row, and section 2 gives another
            // header plus a storage row.
            for (Map.Entry<Integer, ArrayList<PermissionType>> entry : sectionPermissions.entrySet()) {
                ArrayList<PermissionType> collections = entry.getValue();
                int sectionId = entry.getKey();
                for (int i = 0; i < permissionTypeList.size(); i++) {
                    if (collections.contains(permissionTypeList.get(i))) {
                        if (!shownHeaders.contains(sectionId)) {
                            // A section whose types are all granted is skipped; continue moves on
                            // to the next requested type, which finds the same result, so the
                            // section adds nothing.
                            boolean allGranted = true;
                            for (PermissionType target : collections) {
                                allGranted &= target.isGranted(PermissionRequestActivity.this);
                            }
                            if (allGranted) {
                                continue;
                            }
                            PermissionItem item = new PermissionItem(0, sectionId, null);
                            items.add(item);
                            shownHeaders.add(sectionId);
                            // process all collections
                            for (PermissionType target : collections) {
                                if (!target.isGranted(PermissionRequestActivity.this)) {
                                    PermissionItem subItem = new PermissionItem(2, sectionId, target);
                                    items.add(subItem);
                                }
                            }
                        }
                        // Stops scanning requested types once one has matched this section; the
                        // header check above keeps a section from being added twice.
                        break;
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getViewType();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            // A position past the current items returns without binding.
            if (items == null || items.size() <= position) {
                return;
            }
            PermissionItem item = items.get(position);
            if (viewHolder instanceof FeatureViewHolder) {
                FeatureViewHolder featureHolder = (FeatureViewHolder) viewHolder;
                FeatureViewHolder.getTitleView(featureHolder).setText(sectionTitles.get(item.getSectionId()));

                FeatureViewHolder.getStatusIcon(featureHolder).setImageResource(sectionIcons.get(item.getSectionId()));

                FeatureViewHolder.getDisabledIcon(featureHolder).setVisibility(View.GONE);
            } else if (viewHolder instanceof DetailViewHolder) {
                DetailViewHolder detailHolder = (DetailViewHolder) viewHolder;
                // Rows are built only for ungranted types, so the protected icon shows only when a
                // grant lands before the next rebuild.
                DetailViewHolder.getStatusIcon(detailHolder).setImageResource((PermissionItem.permissionOf(item).isGranted(PermissionRequestActivity.this) ? R.drawable.icon_status_protected : R.drawable.icon_status_attention));
                DetailViewHolder.getDescView(detailHolder).setText(
                        context.getString(PermissionType.getResId(PermissionItem.permissionOf(item)), context.getString(com.pelsavio.mars.marssdk.R.string.app_name))
                );
                // The section id is passed as featureType, so the same type can show different
                // text in different sections; a null result leaves the view with no text.
                DetailViewHolder.getSubDescView(detailHolder).setText(PermissionItem.permissionOf(item).getDescription(PermissionRequestActivity.this, item.getSectionId()));

                ((DetailViewHolder) viewHolder).itemView.setId(PermissionItem.permissionOf(item).getActionViewId(PermissionRequestActivity.this, item.getSectionId())); // set up action view id
                ((DetailViewHolder) viewHolder).itemView.setOnClickListener(v -> {
                    // The lambda captures this item, so a tap acts on the item bound at that time.
                    this.onItemClicked(item, v);
                });
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 2 gets the detail layout; every other type, including header type 0, gets the
            // section header layout.
            if (viewType == 2) {
                View view = inflater.inflate(R.layout.recycler_item_permission_detail, parent, false);
                return new DetailViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.recycler_item_permission_feature, parent, false);
                return new FeatureViewHolder(view);
            }
        }

        /**
         * Static entry used by updateList to rebuild items without recreating the adapter.
         */
        static void updateItems(PermissionAdapter adapter, ArrayList<PermissionType> permissionTypeList, String from) {
            adapter.buildItems(permissionTypeList, from);
        }

    }

    /**
     * Stores the starting grant mask in both initialStatus and lastStatus, so the first onResume
     * plays no animation unless a grant changed in between, and onDestroy measures from this
     * point.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        Log.d(TAG, "onCreate");
        super.onCreate(bundle);
        setContentView(R.layout.permission_request);
        getSupportActionBar().setTitle(R.string.request_permissions_action_bar_title);
        registerScreenReceiver();
        animationView = findViewById(R.id.animation_view);
        hintLayout = findViewById(R.id.ll_animation_hint);
        backgroundView = findViewById(R.id.v_background);
        // Mask settings go through static setters on BackgroundView before any animation shows it.
        BackgroundView.setMaskColor(Color.WHITE);
        BackgroundView.setMaskAlpha(0xF2);    // 95%
        lastStatus = initialStatus = getPermissionStatus();
        // Storage that is already granted marks the download monitor as running, so onResume
        // restarts it only after a grant made here.
        downloadMonitorStarted = PermissionHelper.hasStorageAccess(this);
        showRequestTitle();
        autoClose = getIntent().getBooleanExtra("KEY_AUTO_CLOSE", false);

        Log.d(TAG, "initial permission status = " + initialStatus);
    }

    /**
     * Returns true unless the global always-finish-activities setting equals 1; the default of 0
     * applies when it is unset.
     */
    private boolean isAlwaysFinishOff(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 1;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        unregisterScreenReceiver();
        monitorRunning = false;

        // Grant changes are reported only when that setting is not on.
        if (isAlwaysFinishOff(this)) {
            logPermissionChanges();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the screen; every item, including this one, is reported as handled
        // by returning true.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Does nothing while a previous run is still animating, so back-to-back resumes do not stack
     * animations.
     */
    private void playCompleteAnimation() {
        if (animationView.isAnimating()) {
            return;
        }
        backgroundView.setVisibility(View.VISIBLE);
        animationView.setImageAssetsFolder("anim/permission/");
        animationView.setAnimation("permission_complete.json");
        animationView.setRepeatCount(0);
        animationView.playAnimation();
        // animate for 2.5 seconds
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(2500);
        anim.addUpdateListener(PermissionRequestActivity.this::onProgressUpdate);
        anim.start();
    }

    /**
     * Starts at most one poll thread until the screen receiver clears monitorStarted. If
     * monitorRunning is already false when the thread begins, its loop ends at once while
     * monitorStarted stays true.
     */
    private void startPolling() {
        if (!monitorStarted) {
            Thread thread = new Thread(() -> {
                pollPermissions();
            });
            // monitorThread is set before start, so the new thread's first identity check matches.
            monitorThread = thread;
            thread.start();
            PermissionRequestActivity.this.monitorStarted = true;
        }
    }

    /**
     * Reports each bit granted since onCreate. Example: initial 0x21 and final 0x2B give bit 0x0A,
     * so the location-permission and app-usage flags are true. The last two flags mean that
     * nothing is granted at all and that nothing new was granted.
     */
    private void logPermissionChanges() {
        int status = getPermissionStatus();
        Log.d(TAG, "last permission status = " + status);
        int bit = status & (~initialStatus);
        FireBaseTracker.getInstance(this).logPermissionRequest(
                (bit & 0x01) > 0,
                (bit & 0x02) > 0,
                (bit & 0x04) > 0,
                (bit & 0x08) > 0,
                (bit & 0x10) > 0,
                (bit & 0x20) > 0,
                (bit & 0x40) > 0,
                (bit & 0x80) > 0,
                (status == 0),
                (bit == 0));
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume, autoClose = " + autoClose);
        updateList();
        boolean allGranted = areAllPermissionsGranted();
        int status = getPermissionStatus();
        Log.d(TAG, "latest permission status = " + status);
        // Bits newly granted since the previous resume; e.g. last 0x05 and now 0x07 give 0x02. The
        // animation plays only when something was newly granted and the list is not yet complete.
        int bit = status & (~lastStatus);
        if(bit > 0 && !allGranted) {
            playCompleteAnimation();
        }
        lastStatus = status;
        // Polling continues only while a listed type is missing.
        monitorRunning = !allGranted;
        // clear accessibility permission guide state in case of user didn't enable accessibility permission
        accessibilityPending = false;

        // Called on every resume; it starts a thread only when none is marked as started.
        startPolling();

        BillingSecurityManager billingSecurityManager = BillingSecurityManager.getInstance(this.getApplicationContext());
        // Re-applies the enabled state when the manager reports itself enabled.
        if(billingSecurityManager.isEnabled(this.getApplicationContext()))
            billingSecurityManager.setEnabled(true);

        // trigger net scan if location permission is granted
        if (PermissionHelper.hasLocationPermission(this)) {
            Log.d(TAG, "Location permission is granted, start net scan");
            AppCheckNotifier.getInstance().sendNetEvent(this);
        }

        // restart download monitor in case of being stopped
        if (!downloadMonitorStarted && PermissionHelper.hasStorageAccess(this)) {
            DownloadMonitor.restartMonitor();
            Log.d(TAG, "Storage access granted, restarted download monitor");
            downloadMonitorStarted = true;
            // start dircalc monitor
            List<String> externalDirs = ScanUtils.getExternalStorageRoots(this.getApplicationContext());

            // Each storage root is registered on its own; a failure on one is logged and the
            // remaining roots still run.
            for (String externalDir : externalDirs) {
                Log.d(TAG, "externalDir: " + externalDir);
                try {
                    DirSizeCalcThreadExecutor.getInstance().ensureMonitored(externalDir, false);

                } catch (Exception e) {
                    Log.e(TAG, "startDirSizeMonitor " + e.getMessage());
                }
            }
        }

        // The all-granted header replaces the description, and with autoClose the activity then
        // finishes.
        if (allGranted) {
            // all permission granted, update header
            getSupportActionBar().setTitle(R.string.request_good_news);

            TextView messageView = (TextView) findViewById(R.id.permission_request_desc);
            messageView.setVisibility(View.GONE);
            LinearLayout permissionGranted = findViewById(R.id.permissions_all_granted_container);
            permissionGranted.setVisibility(View.VISIBLE);
            // evrivo and wtp should be fully healthy now
            DisabledFeaturesNotificationVisibility.getInstance(getApplicationContext()).updateStatus();

            if (autoClose) {
                Log.d(TAG, "All permissions has been granted, finish now");
                this.finish();
            }

        } else {

            // not all permission granted
            getSupportActionBar().setTitle(R.string.request_permissions_action_bar_title);

            TextView messageView = (TextView) findViewById(R.id.permission_request_desc);
            messageView.setText(R.string.request_permissions_message);
            messageView.setGravity(Gravity.START);
            LinearLayout permissionGranted = findViewById(R.id.permissions_all_granted_container);
            permissionGranted.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAgree() {
        // Lets the poll show the shortcut warnings while the user is away enabling accessibility;
        // onResume clears the flag again.
        this.accessibilityPending = true;
    }

    /**
     * No state changes here; pendingPermission keeps the accessibility value set when the dialog
     * opened.
     */
    @Override
    public void onDecline() {

    }
}
