/*
 * Builds a dialog that explains a report type and, for some types, lists apps to choose from, then
 * tells a listener whether the user confirmed with the selected keys or cancelled. The constructor
 * inflates the layout, binds texts for the type and the app list, and wires both buttons; setType
 * and setReports rebind later. display shows the dialog, then sizes its window and installs the
 * inflated view, so the layout appears only through display.
 */
package report;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import report.ui.AppSelectAdapter;

import java.util.HashSet;
import java.util.List;

import model.AppItem;
import app.util2.UiUtils;

public class ReportDialog extends AlertDialog {
    private final Context context;
    private final LayoutInflater inflater;
    private View rootView;
    private RecyclerView recyclerView;
    private TextView titleView;
    private TextView descView;
    private TextView operDescView;
    private Button cancelButton;
    private Button okButton;

    private int reportType;
    private Listener listener;
    private List<AppItem> reports;
    private final LinearLayoutManager layoutManager;
    private final AppSelectAdapter adapter;

    /**
     * findViews must run before setType and setReports, which write into the inflated views, and
     * before setupButtons, which needs both buttons.
     */
    public ReportDialog(@NonNull Context context, List<AppItem> list, int type) {
        super(context);

        reportType = type;
        this.context = context;
        inflater = LayoutInflater.from(context);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        reports = list;
        adapter = new AppSelectAdapter(context);

        findViews();

        setType(type);
        setReports(list);

        setupButtons();
    }

    /**
     * Uses the first resource string as a format pattern and the rest as its arguments in order; a
     * pattern with fewer placeholders ignores the extra arguments.
     */
    private String formatTwoStrings(int resId1, int resId2) {
        return String.format(context.getString(resId1), context.getString(resId2));
    }

    private String formatThreeStrings(int resId1, int resId2, int resId3) {
        return String.format(context.getString(resId1), context.getString(resId2), context.getString(resId3));
    }

    /**
     * A null or empty list returns early and leaves the list without adapter or layout manager;
     * otherwise the adapter gets the items and the whole list is redrawn.
     */
    private void bindReports() {
        if (reports == null || reports.isEmpty()) {
            return;
        }

        adapter.setItems(reports);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Both buttons notify the listener first, if one is set, then dismiss the dialog; confirm
     * passes the adapter's selected keys.
     */
    private void setupButtons() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm(adapter == null ? null : adapter.getSelectedKeys());
                }
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            }
        });
    }

    private void findViews() {
        // Inflated without a parent; the view is attached only when display sets it as the window
        // content.
        rootView = inflater.inflate(R.layout.dialog_report, null, false);
        recyclerView = rootView.findViewById(R.id.recycler_unchecked_app);
        titleView = rootView.findViewById(R.id.tv_dialog_title);
        descView = rootView.findViewById(R.id.tv_dialog_desc);
        operDescView = rootView.findViewById(R.id.tv_dialog_oper_desc);
        cancelButton = rootView.findViewById(R.id.btn_cancel);
        okButton = rootView.findViewById(R.id.btn_ok);
    }

    /**
     * Types 0 and 1 fill title, description and operation text from formatted strings and hide the
     * list; types 2 and 3 use fixed strings and show the list, leaving the operation text as
     * inflated; any other value changes nothing.
     */
    private void bindTexts() {
        switch (reportType) {
            case 0:
                titleView.setText(formatTwoStrings(R.string.report_allow_permission_popup_title, R.string.premium_wtp));
                descView.setText(formatThreeStrings(R.string.report_allow_permission_popup_desc, R.string.premium_wtp, com.pelsavio.mars.marssdk.R.string.app_name));
                operDescView.setText(formatTwoStrings(R.string.report_browsing_oper_desc, com.pelsavio.mars.marssdk.R.string.app_name));
                operDescView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                break;
            case 1:
                titleView.setText(formatTwoStrings(R.string.report_allow_permission_popup_title, R.string.premium_evrivo));
                descView.setText(formatThreeStrings(R.string.report_allow_permission_popup_desc, R.string.premium_evrivo, com.pelsavio.mars.marssdk.R.string.app_name));
                operDescView.setText(formatTwoStrings(R.string.report_evrivo_oper_desc, com.pelsavio.mars.marssdk.R.string.app_name));
                operDescView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                break;
            case 2:
                titleView.setText(R.string.premium_virus_scanner);
                descView.setText(R.string.report_virus_scan_enable_dialog_desc);
                recyclerView.setVisibility(View.VISIBLE);
                break;
            case 3:
                titleView.setText(R.string.premium_privacy_scanner);
                descView.setText(R.string.report_privacy_scan_enable_dialog_desc);
                recyclerView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    public int getType() {
        return reportType;
    }

    public void setType(int type) {
        this.reportType = type;

        bindTexts();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setReports(List<AppItem> reports) {
        this.reports = reports;

        bindReports();
    }

    /**
     * The window is sized and given the inflated view only after show. Width is 90 percent of
     * screen width, truncated to int, e.g. 972 pixels on a 1080-pixel screen; touching outside
     * does not cancel.
     */
    public void display() {
        show();

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) (UiUtils.getScreenWidth(context) * 0.9);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            setCanceledOnTouchOutside(false);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setContentView(rootView);
        }
    }

    /**
     * onConfirm receives the selected keys from the adapter; onCancel carries no data.
     */
    public interface Listener {
        void onConfirm(HashSet<String> keySet);
        void onCancel();
    }
}
