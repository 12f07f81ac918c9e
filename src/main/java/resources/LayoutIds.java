/*
 * Maps the code's own names for layouts to R.layout ids. Several names differ from their resource,
 * so search by the right-hand side when renaming a layout. Renaming or removing a layout file
 * makes its R.layout constant disappear, so this class stops compiling instead of failing at
 * runtime.
 */
package resources;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

/**
 * Layouts that the code inflates under its own names. Each is a layout in res/layout.
 */
public final class LayoutIds {
    public static final int activity_lola_blank = R.layout.activity_lola_blank;
    public static final int activityFeedback = R.layout.activity_feedback;
    public static final int activityRateDialog = R.layout.activity_rate_dialog;
    public static final int billing_alert = R.layout.billing_alert;
    /**
     * Despite the upper-case name, this is an ordinary layout id, like LOG_HISTORY and
     * LOG_HISTORY_ITEM.
     */
    public static final int CONFIRM_UPLOAD_LOG = R.layout.confirm_upload_log;
    public static final int confirmUninstallDialog = R.layout.confirm_uninstall_dialog;
    /**
     * This is a layout id; ViewIds has a field with the same name that is the view id
     * error_message, so the two must not be swapped.
     */
    public static final int error_unrecoverable_dialog_message = R.layout.error_unrecoverable_dialog_message;
    public static final int installNewVbDialog = R.layout.install_new_vb_dialog;
    public static final int keepExistingAvDialog = R.layout.keep_existing_av_dialog;
    /**
     * The field drops the realtime_alert prefix of its layout; url_list_item below does the same.
     */
    public static final int list_item = R.layout.realtime_alert_list_item;
    public static final int LOG_HISTORY = R.layout.log_history;
    public static final int LOG_HISTORY_ITEM = R.layout.log_history_item;
    public static final int manageSpace = R.layout.manage_space;
    public static final int onlineFaqDialog = R.layout.online_faq_dialog;
    public static final int overlay_warning = R.layout.overlay_warning;
    public static final int pushMsgDialog = R.layout.push_msg_dialog;
    public static final int realtime_alert_url = R.layout.realtime_alert_url;
    public static final int removeOldVbDialog = R.layout.remove_old_vb_dialog;
    public static final int startNewVbDialog = R.layout.start_new_vb_dialog;
    public static final int url_list_item = R.layout.realtime_alert_url_item;
    public static final int versionUpOldVbDialog = R.layout.version_up_old_vb_dialog;
    public static final int webViewLayout = R.layout.web_view_layout;
    public static final int whatsNewLayout = R.layout.whats_new_layout;

    private LayoutIds() {
    }
}
