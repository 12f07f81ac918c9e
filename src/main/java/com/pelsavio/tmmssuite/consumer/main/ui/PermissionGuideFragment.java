/*
 * A dialog that explains why a permission is needed and offers to open the app's settings.
 * newInstance puts the permission type and a cancel flag into the fragment arguments.
 * onCreateDialog reads them back, builds the title and message for that type, and wires OK to open
 * the settings and Cancel to dismiss. Each time the fragment resumes, the dialog closes itself if
 * the permission is now granted, which covers the return from the settings screen. Only the
 * location type has text and a settings action.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import app.util2.LogTag;
import app.util2.PermissionHelper;

public class PermissionGuideFragment extends DialogFragment {
    private static final String logTag = LogTag.buildTag(PermissionGuideFragment.class);
    private String getContentMessage() {
        String content = null;
        // Any type other than location leaves the message null.
        switch (permissionType) {
            case DANGEROUS_PERMISSION_LOCATION:
                // The message is formatted with the SDK's app name.
                content = getString(R.string.perm_guide_runtime_location_content, getString(com.pelsavio.mars.marssdk.R.string.app_name));
                break;
            default:
                break;
        }
        return content;
    }

    private String getTitleText() {
        String title = null;
        switch (permissionType) {
            case DANGEROUS_PERMISSION_LOCATION:
                title = getString(R.string.perm_guide_runtime_location_title);
                break;
            default:
                break;
        }
        return title;
    }

    private void openAppSettings(Context context) {
        // For any type other than location the method returns before showing the toast, so OK just
        // dismisses the dialog.
        switch (permissionType) {
            case DANGEROUS_PERMISSION_LOCATION:
                PermissionHelper.openAppDetailsSettings(context);
                break;
            default:
                return;
        }
        Toast.makeText(context, R.string.request_location_permission_open_app_detail, Toast.LENGTH_LONG).show();
    }

    /**
     * This stays null until onCreateDialog reads it from the arguments; onResume checks for that.
     */
    private PermissionRequestActivity.PermissionType permissionType;

    private void onPositiveClick(DialogInterface dialog, int which) {
        Context context = getContext();
        this.openAppSettings(context);
        // Dismissing with state loss allowed avoids an error if the host has already saved its
        // state.
        dismissAllowingStateLoss();
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        dismissAllowingStateLoss();
    }

    public static PermissionGuideFragment newInstance(PermissionRequestActivity.PermissionType permissionType, boolean cancelable) {
        PermissionGuideFragment fragment = new PermissionGuideFragment();
        Bundle args = new Bundle();
        // The values live in the arguments, which survive when the fragment is recreated, so
        // onCreateDialog can always read them back.
        args.putSerializable("PARAM_PERMISSION_TYPE_STRING", permissionType);
        args.putBoolean("PARAM_IS_CANCELLABLE", cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = this.getArguments();
        permissionType = (PermissionRequestActivity.PermissionType) args.getSerializable("PARAM_PERMISSION_TYPE_STRING");
        boolean cancelable = args.getBoolean("PARAM_IS_CANCELLABLE");
        // The fragment is never cancelable. The flag only decides whether a Cancel button appears;
        // the back key and outside touches never close the dialog.
        setCancelable(false);
        Log.d(logTag, "Show guide dialog for permission type " + permissionType.name() + ", cancellable = " + cancelable);
        // The themed context is used only to inflate the content view with the dialog text style;
        // the builder uses the plain activity.
        Context context = new ContextThemeWrapper(getActivity(), R.style.HoloLightDialogTextStyle);
        View contentView = View.inflate(context, R.layout.permission_guide_fragment, null);
        // Scrollbars stay visible, so the user can see when a long message can be scrolled.
        contentView.setScrollbarFadingEnabled(false);
        ((TextView) contentView.findViewById(R.id.permission_guide_content)).setText(getContentMessage());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getTitleText())
                .setView(contentView)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (DialogInterface dialog, int which) -> {
                    this.onPositiveClick(dialog, which);
                });
        if (cancelable) {
            builder.setNegativeButton(R.string.cancel, (DialogInterface dialog, int which) -> {
                this.onNegativeClick(dialog, which);
            });
        }
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = this.getContext();
        // The context is null once the fragment is detached, and the type is null if the dialog
        // has not been created yet; both cases are skipped.
        if (context != null && this.permissionType != null) {
            if (this.permissionType.isGranted(context)) {
                Log.d(logTag, "Permission already granted, dismiss");
                dismissAllowingStateLoss();
            }
        }
    }
}
