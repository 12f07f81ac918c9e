/*
 * Dialog showing a fixed layout with one OK button that runs an optional listener and then closes.
 * The layout is inflated in the constructor but becomes the window content only inside showDialog,
 * after show(). showDialog also sizes the window to 90% of the screen width and turns off
 * dismissal by touching outside.
 */
package com.pelsavio.tmmssuite.consumer.billingsecurity.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util2.UiUtils;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

public class ShortcutDialog extends AlertDialog {
    private final Context context;
    private final LayoutInflater inflater;
    private final LinearLayoutManager layoutManager;
    private View contentView;
    private OnOkListener listener;
    private Button okButton;

    public ShortcutDialog(@NonNull Context context) {
        super(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.layoutManager = new LinearLayoutManager(context);
        this.layoutManager.setOrientation(RecyclerView.VERTICAL);

        inflateView();
        bindListeners();
    }

    private void bindListeners() {
        // The listener is optional; with none set, the button still dismisses the dialog.
        okButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onOkClicked();
            }
            dismiss();
        });
    }

    private void inflateView() {
        contentView = inflater.inflate(R.layout.evrivo_dialog_shortcut, null, false);
        okButton = contentView.findViewById(R.id.btn_ok);
    }

    public void setListener(OnOkListener listener) {
        this.listener = listener;
    }

    /**
     * Content is set after show() because AlertDialog installs its own layout during its first
     * show, which would replace anything set earlier. On a 1080-pixel-wide screen the width
     * becomes (int)(1080*0.9), which is 972.
     */
    public void showDialog() {
        show();
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (UiUtils.getScreenWidth(context) * 0.9);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            setCanceledOnTouchOutside(false);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setContentView(contentView);
        }
    }

    public interface OnOkListener {
        void onOkClicked();
    }
}
