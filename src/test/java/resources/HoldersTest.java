package resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HoldersTest {
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    private void assertHolds(int layout, int... ids) {
        View root = View.inflate(context, layout, new FrameLayout(context));
        for (int id : ids) {
            assertNotNull(context.getResources().getResourceEntryName(id), root.findViewById(id));
        }
    }

    /** Each layout alias holds the view aliases its screen looks up. */
    @Test
    public void layoutsHoldTheirViews() {
        assertHolds(LayoutIds.billing_alert, ViewIds.tv_title, ViewIds.tv_hint, ViewIds.tv_detail, ViewIds.tv_message,
                ViewIds.tv_action, ViewIds.tv_size, ViewIds.tv_link, ViewIds.layout_detail, ViewIds.btn_primary,
                ViewIds.btn_secondary);
        assertHolds(LayoutIds.overlay_warning, ViewIds.overlay_title, ViewIds.overlay_desc, ViewIds.overlay_app_label,
                ViewIds.btn_close, ViewIds.btn_uninstall);
        assertHolds(LayoutIds.pushMsgDialog, ViewIds.dialogTitle, ViewIds.dialogText, ViewIds.dialogLink,
                ViewIds.okButton, ViewIds.cancelButton);
        assertHolds(LayoutIds.activityRateDialog, ViewIds.rateLayout, ViewIds.feedbackButton, ViewIds.closeButton);
        assertHolds(LayoutIds.LOG_HISTORY, android.R.id.list, ViewIds.EMPTY_VIEW);
        assertHolds(LayoutIds.LOG_HISTORY_ITEM, ViewIds.TIME, ViewIds.TOKEN);
        assertHolds(LayoutIds.CONFIRM_UPLOAD_LOG, ViewIds.CANCEL, ViewIds.SEND);
        assertHolds(LayoutIds.whatsNewLayout, ViewIds.headerText, ViewIds.descriptionText, ViewIds.consentCheckBox,
                ViewIds.okButton);
        assertHolds(LayoutIds.installNewVbDialog, ViewIds.installLinkText, ViewIds.installYesButton, ViewIds.installNoButton);
        assertHolds(LayoutIds.webViewLayout, ViewIds.webView);
    }

    /** The unrecoverable-error message is a template with one %s that goes to Html.fromHtml. */
    @Test
    public void errorMessageIsATemplate() {
        View root = View.inflate(context, LayoutIds.error_unrecoverable_dialog_message, null);
        String text = ((android.widget.TextView) root.findViewById(ViewIds.error_unrecoverable_dialog_message))
                .getText().toString();
        assertEquals(1, text.split("%s", -1).length - 1);
    }

    /** Switcher and ListViewWithMaxHeight read their attributes by these indexes. */
    @Test
    public void styleableIndexes() {
        assertEquals(4, app.notification2.StyleableIds.Switcher.length);
        assertEquals(0, R.styleable.Switcher_switcherChecked);
        assertEquals(1, R.styleable.Switcher_switcherTrack);
        assertEquals(2, R.styleable.Switcher_switcherThumbOff);
        assertEquals(3, R.styleable.Switcher_switcherThumbOn);
        assertEquals(0, ListViewStyleable.ListViewWithMaxHeightMaxHeightPercent);
    }

    /** The code decodes these as bitmaps and reads their width. */
    @Test
    public void bitmapsDecode() {
        for (int id : new int[] {DrawableIds.eula_big_picture, R.drawable.btn_switch_l, R.drawable.btn_switch_l_on,
                R.drawable.img_average_num}) {
            assertNotNull(BitmapFactory.decodeResource(context.getResources(), id));
        }
    }
}
