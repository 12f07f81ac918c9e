/*
 * Maps the code's names for views to R.id values, which are then passed to findViewById. Many
 * names differ from their id: CANCEL, SEND, TIME, TOKEN, EMPTY_VIEW and webView point to
 * btn_cancel, btn_send, log_time, log_token, empty and web_view. findViewById returns null when
 * the id is absent from the inflated layout, so moving an id between layouts can break its
 * callers.
 */
package resources;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

/**
 * View ids that the code looks up under its own names. Each is the id of the view in res/layout.
 */
public final class ViewIds {
    public static final int app_icon = R.id.app_icon;
    public static final int bt_back = R.id.bt_back;
    /**
     * btn_close, close_button and closeButton are three separate ids; each matches only the layout
     * that declares it.
     */
    public static final int btn_close = R.id.btn_close;
    public static final int btn_primary = R.id.btn_primary;
    public static final int btn_secondary = R.id.btn_secondary;
    public static final int btn_uninstall = R.id.btn_uninstall;
    /**
     * CANCEL (btn_cancel) and cancelButton below are different ids.
     */
    public static final int CANCEL = R.id.btn_cancel;
    public static final int cancelButton = R.id.cancelButton;
    public static final int close_button = R.id.close_button;
    public static final int closeButton = R.id.closeButton;
    public static final int consentCheckBox = R.id.consentCheckBox;
    public static final int descriptionText = R.id.descriptionText;
    public static final int dialogLink = R.id.dialogLink;
    public static final int dialogText = R.id.dialogText;
    public static final int dialogTitle = R.id.dialogTitle;
    /**
     * R.id.empty is the id a list view can show when it has no items.
     */
    public static final int EMPTY_VIEW = R.id.empty;
    /**
     * This shares its name with the LayoutIds field, but it is the id of the view error_message
     * inside that layout.
     */
    public static final int error_unrecoverable_dialog_message = R.id.error_message;
    public static final int exitButton = R.id.exitButton;
    public static final int feedbackButton = R.id.feedbackButton;
    public static final int headerText = R.id.headerText;
    public static final int installLinkText = R.id.installLinkText;
    public static final int installNoButton = R.id.installNoButton;
    public static final int installYesButton = R.id.installYesButton;
    public static final int item_name = R.id.item_name;
    public static final int item_text = R.id.item_text;
    public static final int keepExistingOkButton = R.id.keepExistingOkButton;
    public static final int layout_detail = R.id.layout_detail;
    public static final int okButton = R.id.okButton;
    public static final int onlineFaqOkButton = R.id.onlineFaqOkButton;
    public static final int overlay_app_label = R.id.overlay_app_label;
    public static final int overlay_desc = R.id.overlay_desc;
    public static final int overlay_title = R.id.overlay_title;
    public static final int rateLayout = R.id.rateLayout;
    public static final int removeOldVbButton = R.id.removeOldVbButton;
    public static final int SEND = R.id.btn_send;
    public static final int startNewVbOkButton = R.id.startNewVbOkButton;
    public static final int summary = R.id.summary;
    public static final int supportDetailLink = R.id.supportDetailLink;
    /**
     * TIME and TOKEN below are the log_time and log_token views of a log history row.
     */
    public static final int TIME = R.id.log_time;
    public static final int title = R.id.title;
    public static final int TOKEN = R.id.log_token;
    public static final int tv_action = R.id.tv_action;
    public static final int tv_detail = R.id.tv_detail;
    public static final int tv_hint = R.id.tv_hint;
    public static final int tv_link = R.id.tv_link;
    public static final int tv_message = R.id.tv_message;
    public static final int tv_size = R.id.tv_size;
    public static final int tv_title = R.id.tv_title;
    public static final int uninstallMessage = R.id.uninstallMessage;
    public static final int uninstallNoButton = R.id.uninstallNoButton;
    public static final int uninstallYesButton = R.id.uninstallYesButton;
    public static final int url_list = R.id.url_list;
    public static final int versionUpOkButton = R.id.versionUpOkButton;
    /**
     * The field is camel case, while the resource id is web_view.
     */
    public static final int webView = R.id.web_view;

    private ViewIds() {
    }
}
