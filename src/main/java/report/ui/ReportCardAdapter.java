/*
 * Drives a RecyclerView of report cards, one per ChartSlotOrder, where the slot value 0 to 3 picks
 * the card (virus scan, privacy scan, browsing, EvriVo), getPriority serves as the activity count,
 * getPosition as the risk count and isPinned as the enabled flag. updateItems must run before
 * binding: it copies the list and derives the largest activity and risk counts and the pixel width
 * that bars are scaled against. onBindViewHolder fills each card's text, icon, badge, protect
 * button and bar, sets margins, then attaches tap listeners that open a detail screen or, for
 * browsing and EvriVo, a ReportDialog. Confirming that dialog sets a pending flag that
 * handleResume consumes later to decide on a tip.
 */
package report.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.report.ChartSlotOrder;
import app.report.ReportDataManager;
import app.util2.LogTag;
import app.util2.PermissionHelper;
import app.util2.UiUtils;

import com.pelsavio.billingsecurity.common.Utility;
import com.pelsavio.tmmssuite.consumer.appreport.activity.ReportDetailPGMActivity;
import com.pelsavio.tmmssuite.consumer.appreport.activity.ReportDetailPrivacyScanActivity;
import com.pelsavio.tmmssuite.consumer.appreport.activity.ReportDetailVirusScanActivity;
import com.pelsavio.tmmssuite.consumer.appreport.activity.ReportDetailWtpActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.PermissionRequestActivity;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;

import chart.ChartUtils;

import util.DeviceUtils;
import protection.ProtectionTipHelper;

import report.ReportDialog;

import java.util.ArrayList;
import java.util.HashSet;

public class ReportCardAdapter extends RecyclerView.Adapter<ReportCardAdapter.ReportCardViewHolder> {
    static final String TAG = LogTag.buildTag(ReportCardAdapter.class);
    private final Context context;
    private final LayoutInflater inflater;
    private final Handler handler;
    /**
     * Adapter's own copy of the slots, replaced whole by updateItems; null until the first call,
     * so getItemCount reports 0 before then.
     */
    private ArrayList<ChartSlotOrder> items;
    /**
     * Created on the first showReportDialog call and reused after that, with only its type
     * changed.
     */
    private ReportDialog dialog;
    /**
     * Time frame passed to every detail screen; listeners read this field at tap time, so they
     * send the value from the latest updateItems call, not the one current at bind time.
     */
    private int timeFrameType;
    /**
     * Shared by both measuring helpers, each of which sets its own text size before measuring, so
     * neither depends on the size the other left behind.
     */
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Largest getPosition value in items, floored at 0; updateBarWidth measures it as a number to
     * reserve room beside the bar.
     */
    private int maxRiskCount = 0;
    /**
     * Largest getPriority value in items, floored at 0; the divisor that turns a card's activity
     * count into its share of barMaxWidth.
     */
    private int maxActivityCount = 0;
    /**
     * Pixel width the bar reaches for the card with the largest activity count.
     */
    private int barMaxWidth = 0;
    /**
     * Set when the dialog is confirmed and cleared by handleResume, so each confirmation leads to
     * at most one tip check.
     */
    private boolean pendingTip = false;
    /**
     * Holds -1 until a dialog is first shown, then 2 for browsing or 3 for EvriVo.
     */
    private int pendingTipSource = -1;
    /**
     * True until the first updateItems call with onlyFlagChanged false, which is the only time
     * updateFeatureStates runs.
     */
    private boolean initialBind = true;
    /**
     * Indexed by slot minus 1, so slots 1 to 3 land in entries 0 to 2; slot 0 is skipped.
     */
    private final boolean[] featureEnabled = new boolean[6];

    /**
     * The handler is only used by showReportDialog; the inflater is built once here and reused by
     * every onCreateViewHolder call.
     */
    public ReportCardAdapter(@NonNull Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Copies each card's pinned flag into featureEnabled; e.g. a pinned slot 2 card sets
     * featureEnabled[1] to true. An empty or null list leaves the array unchanged.
     */
    private void updateFeatureStates() {
        if (null == items || items.isEmpty()) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            final ChartSlotOrder chartSlot = items.get(i);
            if (chartSlot.getSlot() != 0) {
                final boolean pinned = chartSlot.isPinned();
                featureEnabled[chartSlot.getSlot() - 1] = pinned;
            }
        }
    }

    /**
     * Looks up each child view of report_main_card once, so later binds only change the cached
     * views.
     */
    class ReportCardViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final ImageView iconView;
        private final TextView activityNumView;
        private final TextView riskNumView;
        private final TextView riskFoundView;
        private final RelativeLayout protectLayout;
        private final ImageView badgeView;
        private final View lineView;

        public ReportCardViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_card_title);
            iconView = itemView.findViewById(R.id.img_card_icon);
            activityNumView = itemView.findViewById(R.id.tv_activity_num);
            riskNumView = itemView.findViewById(R.id.tv_risk_num);
            riskFoundView = itemView.findViewById(R.id.tv_risk_found);
            protectLayout = itemView.findViewById(R.id.rl_protect);
            badgeView = itemView.findViewById(R.id.img_badge);
            lineView = itemView.findViewById(R.id.view_line);
        }
    }

    /**
     * Does nothing while the dialog is already on screen, so a double tap cannot stack dialogs or
     * overwrite pendingTipSource. tipSource is stored before the dialog is built or retyped so
     * handleResume knows which card started the flow.
     */
    private void showReportDialog(int type, int tipSource) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        pendingTipSource = tipSource;
        if (dialog == null) {
            dialog = new ReportDialog(context, null, type);
            // The listener is attached only once, on creation; it reads dialog.getType() when
            // confirm is pressed, so a reused dialog acts on the type from the latest setType
            // call: 0 opens accessibility settings, 1 opens the permission screen.
            dialog.setListener(new ReportDialog.Listener() {
                @Override
                public void onConfirm(HashSet<String> set) {
                    // Set before leaving for settings so that handleResume checks for the tip when
                    // the screen comes back.
                    pendingTip = true;
                    if (dialog.getType() == 0) {
                        enableBrowsingProtection();
                    } else if (dialog.getType() == 1) {
                        requestPermission();
                    }
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            dialog.setType(type);
        }
        handler.sendEmptyMessage(2);
        dialog.display();
    }

    /**
     * Sets listeners per slot on each bind, because holders are recycled and may have shown
     * another slot before. Every tap handler returns without action while ReportDataManager
     * reports that a report is being generated. Slots 0 and 1 get only a card tap; slots 2 and 3
     * also get a tap on the protect button.
     */
    private void bindClickListener(ReportCardViewHolder holder, ChartSlotOrder chartSlotOrder) {
        switch (chartSlotOrder.getSlot()) {
            case 0:
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isProtectionDisabled is true when no report is generating, so taps are
                        // ignored only while generation is in progress.
                        if (!isProtectionDisabled()) {
                            return;
                        }
                        FireBaseTracker.getInstance(context).logSecurityReportFeatureMenuTapped("ThreatScan");
                        Intent intent = new Intent();
                        intent.putExtra("time_frame_type", timeFrameType);
                        intent.setClass(context, ReportDetailVirusScanActivity.class);
                        context.startActivity(intent);
                    }
                });
                break;
            case 1:
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isProtectionDisabled()) {
                            return;
                        }
                        FireBaseTracker.getInstance(context).logSecurityReportFeatureMenuTapped("AppCheck");
                        Intent intent = new Intent();
                        intent.putExtra("time_frame_type", timeFrameType);
                        intent.setClass(context, ReportDetailPrivacyScanActivity.class);
                        context.startActivity(intent);
                    }
                });
                break;
            case 2:
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isProtectionDisabled()) {
                            return;
                        }
                        FireBaseTracker.getInstance(context).logSecurityReportFeatureMenuTapped("WTP");
                        Intent intent = new Intent();
                        intent.putExtra("time_frame_type", timeFrameType);
                        // Slot 2 passes page type 2 and slot 3 passes 3, the same numbers they use
                        // as dialog tip sources.
                        intent.putExtra("report_wtp_page_type", 2);
                        intent.setClass(context, ReportDetailWtpActivity.class);
                        context.startActivity(intent);
                    }
                });
                holder.protectLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isProtectionDisabled()) {
                            return;
                        }
                        // The protect button acts only while LicenseManager reports no active
                        // license; otherwise the tap has no effect.
                        if (!LicenseManager.isLicenseActive(context)) {
                            // Accessibility must be on first, so without it the type 0 dialog
                            // leads to accessibility settings with tip source 2. With
                            // accessibility on but browsing off, browsing is enabled here and the
                            // card is updated in place without a rebind: badge and button hidden,
                            // description redrawn from the activity count. If both are already on,
                            // nothing happens.
                            if (!PermissionHelper.isBrowserAccessibilityEnabled()) {
                                showReportDialog(0, 2);
                            } else if (!DeviceUtils.isBrowsingEnabled()) {
                                holder.badgeView.setVisibility(View.GONE);
                                DeviceUtils.enableBrowsing();
                                holder.protectLayout.setVisibility(View.GONE);
                                ChartSlotOrder order = chartSlotOrder;
                                holder.activityNumView.setText(buildDescription(order.getPriority(), R.string.report_browsing_desc_singular, R.string.report_browsing_desc_non_singular));
                            }
                        }
                    }
                });
                break;
            case 3:
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isProtectionDisabled()) {
                            return;
                        }
                        FireBaseTracker.getInstance(context).logSecurityReportFeatureMenuTapped("EvriVo");
                        Intent intent = new Intent();
                        intent.putExtra("time_frame_type", timeFrameType);
                        intent.putExtra("report_wtp_page_type", 3);
                        intent.setClass(context, ReportDetailPGMActivity.class);
                        context.startActivity(intent);
                    }
                });
                holder.protectLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isProtectionDisabled()) {
                            return;
                        }
                        if (!LicenseManager.isLicenseActive(context)) {
                            // If EvriVo is not active, the type 1 dialog leads to the permission
                            // screen. Otherwise EvriVo is enabled directly and the card is
                            // updated in place.
                            if (!Utility.isEvriVoActive(context)) {
                                showReportDialog(1, 3);
                            } else {
                                holder.badgeView.setVisibility(View.GONE);
                                DeviceUtils.enableEvriVo(context);
                                holder.protectLayout.setVisibility(View.GONE);
                                ChartSlotOrder order = chartSlotOrder;
                                holder.activityNumView.setText(buildDescription(order.getPriority(), R.string.report_evrivo_desc_singular, R.string.report_evrivo_desc_non_singular));
                            }
                        }
                    }
                });
                break;
            default:
        }
    }

    /**
     * Picks the singular string only for exactly 1, so 0 and all other counts use the plural. The
     * count goes through formatCount as the format argument and the result is parsed as
     * legacy-mode HTML, so the strings may carry markup; e.g. 12345 fills the plural with "12k".
     */
    private Spanned buildDescription(int value, int singularRes, int pluralRes) {
        return HtmlCompat.fromHtml(value == 1
                        ? context.getString(singularRes, formatCount(value))
                        : context.getString(pluralRes, formatCount(value))
                , HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Abbreviates counts of 10000 or more to whole thousands by integer division, dropping the
     * remainder: 12345 gives "12k", 10999 gives "10k", 9999 stays "9999". Negative counts fall
     * through to String.valueOf.
     */
    private String formatCount(int count) {
        if (count == 0) {
            return "0";
        }
        if (count >= 10000) {
            return count / 1000 + "k";
        }
        return String.valueOf(count);
    }

    /**
     * Scans for the highest getPriority, starting from 0 so negative values never win; an empty
     * list also yields 0.
     */
    private void updateMaxActivityCount() {
        if (null == items || items.isEmpty()) {
            maxActivityCount = 0;
        }
        int max = 0;
        for (ChartSlotOrder item : items) {
            if (item.getPriority() > max) {
                max = item.getPriority();
            }
        }
        maxActivityCount = max;
    }

    /**
     * Leaves room beside the bar: screen width minus dpToPx of 64 (1 * 56 + 8), minus the widest
     * line of the plural risk-found text at 12sp, minus the width of maxRiskCount at 30sp. E.g.
     * 1080 px screen, 192 px for the 64 dp, 200 px of text and 60 px of number give 628 px. It
     * reads maxRiskCount, so updateItems calls it after updateMaxRiskCount.
     */
    private void updateBarWidth() {
        barMaxWidth = (int) (UiUtils.getScreenWidth(context) - ChartUtils.dpToPx(1 * 56 + 8) - measureTextWidth(
                context.getResources().getString(R.string.report_risk_found_non_singular))
                - measureNumberWidth("" + this.maxRiskCount));
    }

    /**
     * Same scan as updateMaxActivityCount, over getPosition, which this adapter treats as the risk
     * count.
     */
    private void updateMaxRiskCount() {
        if (null == items || items.isEmpty()) {
            maxRiskCount = 0;
        }
        int max = 0;
        for (ChartSlotOrder item : items) {
            if (item.getPosition() > max) {
                max = item.getPosition();
            }
        }
        maxRiskCount = max;
    }

    /**
     * Singular only when riskCount is exactly 1, so 0 uses the plural. Slots 0 and 1 have their
     * own wording; every other slot uses the generic risk-found string.
     */
    private String getRiskFoundText(int slot, int riskCount) {
        if (riskCount == 1) {
            switch (slot) {
                case 0:
                    return context.getResources().getString(R.string.report_virus_scan_risk_found_singular);
                case 1:
                    return context.getResources().getString(R.string.report_privacy_scan_risk_found_singular);
                default:
                    return context.getResources().getString(R.string.report_risk_found_singular);
            }
        } else {
            switch (slot) {
                case 0:
                    return context.getResources().getString(R.string.report_virus_scan_risk_found_non_singular);
                case 1:
                    return context.getResources().getString(R.string.report_privacy_scan_risk_found_non_singular);
                default:
                    return context.getResources().getString(R.string.report_risk_found_non_singular);
            }
        }
    }

    /**
     * Returns the pixel width of the widest line after splitting on newlines, measured at 12sp; 0
     * for null or empty text. A two-line string returns the larger of the two line widths, not
     * their sum.
     */
    private int measureTextWidth(String text) {
        if (text != null && !text.isEmpty()) {
            String[] lines = text.split("\\n");
            if (lines != null && lines.length != 0) {
                textPaint.setTextSize(context.getResources().getDimensionPixelOffset(R.dimen.common_text_12sp));
                Rect bounds = new Rect();
                int maxWidth = 0;
                for (String str : lines) {
                    textPaint.getTextBounds(str, 0, str.length(), bounds);
                    if (bounds.width() > maxWidth) {
                        maxWidth = bounds.width();
                    }
                }
                return maxWidth;
            }
        }
        return 0;
    }

    /**
     * Measures a number at 30sp. The string "0" counts as zero width, so when no card has risks
     * the bar is not shortened to make room for a number.
     */
    private int measureNumberWidth(String text) {
        if (text != null && !text.equals("0")) {
            Rect bounds = new Rect();
            textPaint.setTextSize(context.getResources().getDimensionPixelOffset(R.dimen.common_text_30sp));
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            return bounds.width();
        }
        return 0;
    }

    /**
     * True when ReportDataManager is not generating a report; every tap handler checks it first
     * and ignores taps while generation runs.
     */
    private boolean isProtectionDisabled() {
        return !ReportDataManager.getInstance(context).isGenerating();
    }

    /**
     * Each bind sets every view it relies on, since holders are reused across slots. Four cases
     * come from two tests: whether the activity count (getPriority) is 0 and whether the card is
     * pinned. Only cards with activity get a bar, and risk figures appear only for slots 0 and 1
     * with activity and a non-zero getPosition.
     */
    private void bindCardContent(ReportCardViewHolder holder, ChartSlotOrder chartSlotOrder) {
        boolean actuallyEnabled = chartSlotOrder.isPinned();
        Log.d(TAG, "[" + chartSlotOrder.getSlot() + "]" + ' ' + "Feature Enabled: " + actuallyEnabled + ", Activity Count: " + chartSlotOrder.getPriority());
        // With no activity, the bar and both risk views stay hidden in either sub-case.
        if (chartSlotOrder.getPriority() == 0) {
            // Enabled but idle: only title, icon and a zero-count description remain, with badge,
            // protect button, risk views and bar hidden.
            if (actuallyEnabled) {
                holder.badgeView.setVisibility(View.GONE);
                holder.protectLayout.setVisibility(View.GONE);
                holder.riskNumView.setVisibility(View.GONE);
                holder.riskFoundView.setVisibility(View.GONE);
                holder.lineView.setVisibility(View.GONE);
                switch (chartSlotOrder.getSlot()) {
                    case 0:
                        holder.titleView.setText(R.string.report_virus_scan_card_title);
                        holder.activityNumView.setText(buildDescription(0, R.string.report_virus_scan_desc_singular, R.string.report_virus_scan_desc_non_singular));
                        holder.iconView.setImageResource(R.drawable.icon_report_virus_scan);
                        break;
                    case 1:
                        holder.titleView.setText(R.string.report_privacy_scan_card_title);
                        holder.activityNumView.setText(buildDescription(0, R.string.report_privacy_scan_desc_singular, R.string.report_privacy_scan_desc_non_singular));
                        holder.iconView.setImageResource(R.drawable.icon_report_privacy_scan);
                        break;
                    case 2:
                        holder.titleView.setText(R.string.report_browsing_card_title);
                        holder.activityNumView.setText(buildDescription(0, R.string.report_browsing_desc_singular, R.string.report_browsing_desc_non_singular));
                        holder.iconView.setImageResource(R.drawable.icon_report_browsing);
                        break;
                    case 3:
                        holder.titleView.setText(R.string.report_evrivo_card_title);
                        holder.activityNumView.setText(buildDescription(0, R.string.report_evrivo_desc_singular, R.string.report_evrivo_desc_non_singular));
                        holder.iconView.setImageResource(R.drawable.icon_report_banking);
                        break;
                    default:
                }
            } else {
                // Not enabled and no activity: the default is the turn-on prompt with the protect
                // button. Scans 0 and 1 override this with the badge and a zero description, while
                // browsing and EvriVo keep the prompt and button.
                holder.badgeView.setVisibility(View.GONE);
                holder.protectLayout.setVisibility(View.VISIBLE);
                holder.riskNumView.setVisibility(View.GONE);
                holder.riskFoundView.setVisibility(View.GONE);
                holder.activityNumView.setText(R.string.report_turn_on_protect);
                holder.lineView.setVisibility(View.GONE);
                switch (chartSlotOrder.getSlot()) {
                    case 0:
                        holder.badgeView.setVisibility(View.VISIBLE);
                        holder.protectLayout.setVisibility(View.GONE);
                        holder.titleView.setText(R.string.report_virus_scan_card_title);
                        holder.activityNumView.setText(buildDescription(0, R.string.report_virus_scan_desc_singular, R.string.report_virus_scan_desc_non_singular));
                        holder.iconView.setImageResource(R.drawable.icon_report_virus_scan);
                        break;
                    case 1:
                        holder.badgeView.setVisibility(View.VISIBLE);
                        holder.protectLayout.setVisibility(View.GONE);
                        holder.titleView.setText(R.string.report_privacy_scan_card_title);
                        holder.activityNumView.setText(buildDescription(0, R.string.report_privacy_scan_desc_singular, R.string.report_privacy_scan_desc_non_singular));
                        holder.iconView.setImageResource(R.drawable.icon_report_privacy_scan);
                        break;
                    case 2:
                        holder.badgeView.setVisibility(View.VISIBLE);
                        holder.titleView.setText(R.string.report_browsing_card_title);
                        holder.iconView.setImageResource(R.drawable.icon_report_browsing);
                        break;
                    case 3:
                        holder.badgeView.setVisibility(View.VISIBLE);
                        holder.titleView.setText(R.string.report_evrivo_card_title);
                        holder.iconView.setImageResource(R.drawable.icon_report_banking);
                        break;
                    default:
                }
            }
        } else {
            // The cast requires lineView's parent in report_main_card to be a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.lineView.getLayoutParams();
            // The bar is the card's share of the busiest card: priority 5, maxActivityCount 20 and
            // barMaxWidth 800 give 0.25 * 800 = 200 px. For a positive count the divisor is at
            // least that count, so the fraction is at most 1; the 3dp floor keeps very small
            // shares visible.
            float persent = 1.0f * chartSlotOrder.getPriority() / maxActivityCount;
            params.width = Math.max((int) (persent * barMaxWidth),
                    context.getResources().getDimensionPixelOffset(R.dimen.common_margin_3dp));
            holder.lineView.setLayoutParams(params);
            holder.lineView.setVisibility(View.VISIBLE);
            // Enabled with activity: browsing and EvriVo return without a risk figure. The two
            // scans show one only when their risk count is above 0.
            if (actuallyEnabled) {
                holder.badgeView.setVisibility(View.GONE);
                holder.protectLayout.setVisibility(View.GONE);
                holder.riskNumView.setVisibility(View.GONE);
                holder.riskFoundView.setVisibility(View.GONE);
                switch (chartSlotOrder.getSlot()) {
                    case 0:
                        holder.titleView.setText(R.string.report_virus_scan_card_title);
                        holder.activityNumView.setText(buildDescription(chartSlotOrder.getPriority(), R.string.report_virus_scan_desc_singular, R.string.report_virus_scan_desc_non_singular));
                        holder.iconView.setImageResource(R.drawable.icon_report_virus_scan);
                        holder.lineView.setBackgroundResource(R.drawable.report_virus_scan_line_background);
                        // A zero risk count returns early, leaving both risk views hidden from the
                        // reset above.
                        if (chartSlotOrder.getPosition() == 0) {
                            return;
                        }
                        break;
                    case 1:
                        holder.titleView.setText(R.string.report_privacy_scan_card_title);
                        holder.activityNumView.setText(buildDescription(chartSlotOrder.getPriority(), R.string.report_privacy_scan_desc_singular, R.string.report_privacy_scan_desc_non_singular));
                        holder.iconView.setImageResource(R.drawable.icon_report_privacy_scan);
                        holder.lineView.setBackgroundResource(R.drawable.report_privacy_scan_line_background);
                        if (chartSlotOrder.getPosition() == 0) {
                            return;
                        }
                        break;
                    case 2:
                        holder.titleView.setText(R.string.report_browsing_card_title);
                        holder.activityNumView.setText(buildDescription(chartSlotOrder.getPriority(), R.string.report_browsing_desc_singular, R.string.report_browsing_desc_non_singular));
                        holder.iconView.setImageResource(R.drawable.icon_report_browsing);
                        holder.lineView.setBackgroundResource(R.drawable.report_browser_line_background);
                        return;
                    case 3:
                        holder.titleView.setText(R.string.report_evrivo_card_title);
                        holder.activityNumView.setText(buildDescription(chartSlotOrder.getPriority(), R.string.report_evrivo_desc_singular, R.string.report_evrivo_desc_non_singular));
                        holder.iconView.setImageResource(R.drawable.icon_report_banking);
                        holder.lineView.setBackgroundResource(R.drawable.report_evrivo_line_background);
                        return;
                    default:
                        return;
                }
                // Reached only for slot 0 or 1 with a non-zero risk count; riskFoundView is made
                // visible after the if-else, a step shared with the unpinned branch.
                holder.riskNumView.setText(formatCount(chartSlotOrder.getPosition()));
                holder.riskFoundView.setText(getRiskFoundText(chartSlotOrder.getSlot(), chartSlotOrder.getPosition()));
                holder.riskNumView.setVisibility(View.VISIBLE);
            } else {
                // Not enabled with activity: the badge is always shown. Browsing and EvriVo also
                // show the protect button instead of a risk figure.
                holder.badgeView.setVisibility(View.VISIBLE);
                holder.protectLayout.setVisibility(View.GONE);
                holder.riskNumView.setVisibility(View.GONE);
                holder.riskFoundView.setVisibility(View.GONE);
                switch (chartSlotOrder.getSlot()) {
                    case 0:
                        holder.titleView.setText(R.string.report_virus_scan_card_title);
                        holder.activityNumView.setText(buildDescription(chartSlotOrder.getPriority(), R.string.report_virus_scan_desc_singular, R.string.report_virus_scan_desc_non_singular));
                        holder.iconView.setImageResource(R.drawable.icon_report_virus_scan);
                        holder.lineView.setBackgroundResource(R.drawable.report_virus_scan_line_background);
                        // As in the enabled branch, no risks means the risk views stay hidden and
                        // the method ends here.
                        if (chartSlotOrder.getPosition() == 0) {
                            return;
                        }
                        break;
                    case 1:
                        holder.titleView.setText(R.string.report_privacy_scan_card_title);
                        holder.activityNumView.setText(buildDescription(chartSlotOrder.getPriority(), R.string.report_privacy_scan_desc_singular, R.string.report_privacy_scan_desc_non_singular));
                        holder.iconView.setImageResource(R.drawable.icon_report_privacy_scan);
                        holder.lineView.setBackgroundResource(R.drawable.report_privacy_scan_line_background);
                        if (chartSlotOrder.getPosition() == 0) {
                            return;
                        }
                        break;
                    case 2:
                        holder.titleView.setText(R.string.report_browsing_card_title);
                        holder.activityNumView.setText(buildDescription(chartSlotOrder.getPriority(), R.string.report_browsing_desc_singular, R.string.report_browsing_desc_non_singular));
                        holder.iconView.setImageResource(R.drawable.icon_report_browsing);
                        holder.lineView.setBackgroundResource(R.drawable.report_browser_line_background);
                        holder.protectLayout.setVisibility(View.VISIBLE);
                        return;
                    case 3:
                        holder.titleView.setText(R.string.report_evrivo_card_title);
                        holder.activityNumView.setText(buildDescription(chartSlotOrder.getPriority(), R.string.report_evrivo_desc_singular, R.string.report_evrivo_desc_non_singular));
                        holder.iconView.setImageResource(R.drawable.icon_report_banking);
                        holder.lineView.setBackgroundResource(R.drawable.report_evrivo_line_background);
                        holder.protectLayout.setVisibility(View.VISIBLE);
                        return;
                    default:
                        return;
                }
                holder.riskNumView.setVisibility(View.VISIBLE);
                holder.riskNumView.setText(formatCount(chartSlotOrder.getPosition()));
                holder.riskFoundView.setText(getRiskFoundText(chartSlotOrder.getSlot(), chartSlotOrder.getPosition()));
            }
            // Reached only through a break, that is for slots 0 and 1 with risks; every other case
            // has already returned.
            holder.riskFoundView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens PermissionRequestActivity with the auto-close flag, a source key and a title string,
     * started from the adapter's context as the detail screens are.
     */
    private void requestPermission() {
        Intent intent = new Intent(context, PermissionRequestActivity.class);
        intent.putExtra("KEY_AUTO_CLOSE", true);
        intent.putExtra("KEY_FROM", "from_pay_guard_toggle");
        intent.putExtra("KEY_REQUEST_TITLE", context.getString(R.string.request_permissions_message_for_wifi_safety));
        context.startActivity(intent);
    }

    /**
     * Sends the user to accessibility settings; whether it was turned on is checked later in
     * handleResume.
     */
    private void enableBrowsingProtection() {
        PermissionHelper.openAccessibilitySettings(context);
    }

    /**
     * Must run before the list is bound, in this order: the two maximum counts first, then the bar
     * width that depends on maxRiskCount. The list is copied, so later changes to the caller's
     * list do not reach the adapter. It does not itself notify RecyclerView of the new data.
     */
    public void updateItems(ArrayList<ChartSlotOrder> sortedSlots, int timeFrameType, boolean onlyFlagChanged) {
        items = new ArrayList<>(sortedSlots);
        this.timeFrameType = timeFrameType;
        updateMaxActivityCount();
        updateMaxRiskCount();
        updateBarWidth();
        // Feature states are captured only on the first full load; calls that only change flags,
        // and all later calls, leave featureEnabled as it was.
        if (initialBind && !onlyFlagChanged) {
            initialBind = false;
            updateFeatureStates();
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ReportCardViewHolder holder, int position) {
        // Ignores a bind for a position past the current list, which returns before any view or
        // listener is touched.
        if (null == items || items.isEmpty() || items.size() <= position) {
            return;
        }
        final ChartSlotOrder item = items.get(position);
        if (null == item) {
            return;
        }
        bindCardContent(holder, item);
        // The last card gets average_num_width as its bottom margin instead of
        // report_card_margin_left; all cards share the same left and right margins and no top
        // margin.
        if (position == items.size() - 1) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            params.setMargins(context.getResources().getDimensionPixelOffset(R.dimen.report_card_margin_left),
                    0,
                    context.getResources().getDimensionPixelOffset(R.dimen.report_card_margin_left),
                    context.getResources().getDimensionPixelOffset(R.dimen.average_num_width));
        } else {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            params.setMargins(context.getResources().getDimensionPixelOffset(R.dimen.report_card_margin_left),
                    0,
                    context.getResources().getDimensionPixelOffset(R.dimen.report_card_margin_left),
                    context.getResources().getDimensionPixelOffset(R.dimen.report_card_margin_left));
        }
        // Setting the same params object again makes the view request a layout so the new margins
        // take effect.
        holder.itemView.setLayoutParams(holder.itemView.getLayoutParams());
        bindClickListener(holder, item);
    }

    @NonNull
    @Override
    public ReportCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every card uses the same layout; attachToRoot is false because RecyclerView attaches the
        // view itself.
        View view = inflater.inflate(R.layout.report_main_card, parent, false);
        return new ReportCardViewHolder(view);
    }

    // Shows the browsing tip once the user comes back from the dialog's settings flow with accessibility turned on
    public void handleResume() {
        // pendingTip is only set by a dialog confirmation, so without one this does nothing.
        if (pendingTip) {
            pendingTip = false;
            // Only the browsing card (source 2) leads to a tip, and only if accessibility is now
            // on. A return from the EvriVo flow just clears the flag.
            if (pendingTipSource == 2) {
                if (PermissionHelper.isBrowserAccessibilityEnabled()) {
                    ProtectionTipHelper.showTip(context);
                }
            }
        }
    }
}
