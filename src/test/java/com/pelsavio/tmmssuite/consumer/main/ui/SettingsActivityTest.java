/*
 * Exercises the settings screen. Each entry either starts its screen or opens its web page, and
 * the checkbox entries store their toggled values. The improvement checkbox sizes its box to the
 * check drawable. The send-log entry starts and then stops log collection through broadcasts. open
 * builds the activity, idles the looper so the settings fragment is attached, returns the fragment
 * and hands the activity back through a one-element array. The static log flags are changed by the
 * send-log test and are reset after every test.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.tmmssuite.HelpActivity;
import com.pelsavio.tmmssuite.consumer.antispam.CallBlockUnavailableAlert;
import com.pelsavio.tmmssuite.consumer.uninstall.Uninstall;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.supporttool.ui.LogHistoryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.prefs2.ScanPrefs;
import app.whatsnew.WhatsNewManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @After
    public void tearDown() {
        // Both flags are static and outlive one test's activity, so they are cleared here to let
        // each test start with no collection running or pending.
        SettingsActivity.setLogCollecting(false);
        SettingsActivity.setDebugLogPending(false);
    }

    /**
     * The caller passes a one-element array to receive the activity alongside the returned
     * fragment.
     */
    private SettingsFragment open(SettingsActivity[] holder) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling lets the fragment transaction run, so findFragmentById finds the fragment.
        ShadowLooper.idleMainLooper();
        holder[0] = activity;
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_fragment_container);
    }

    private static String clickAndGetStarted(SettingsFragment fragment, String key) {
        Preference p = fragment.findPreference(key);
        p.performClick();
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Entries that start an explicit screen yield its class name. Entries that open a web page
        // have no component, so the intent's data string is returned; for example the EULA entry
        // is compared with the EULA URL resource.
        return started.getComponent() != null ? started.getComponent().getClassName() : started.getDataString();
    }

    @Test
    public void entriesOpenTheirScreensAndTogglesAreStored() {
        SettingsActivity[] a = new SettingsActivity[1];
        SettingsFragment fragment = open(a);

        assertEquals(AboutPageActivity.class.getName(), clickAndGetStarted(fragment, "about_preference"));
        assertEquals(Uninstall.class.getName(), clickAndGetStarted(fragment, "uninstall_preference"));
        // The uninstall entry is found disabled once its click has been made.
        assertFalse(fragment.findPreference("uninstall_preference").isEnabled());
        assertEquals(HelpActivity.class.getName(), clickAndGetStarted(fragment, "help_center_preference"));
        assertEquals(a[0].getString(R.string.preference_EULA_URL), clickAndGetStarted(fragment, "EULA_preference"));
        assertEquals(a[0].getString(R.string.preference_privacy_policy_URL), clickAndGetStarted(fragment, "privacy_policy_preference"));
        assertEquals(a[0].getString(R.string.preference_dcn_URL), clickAndGetStarted(fragment, "dcn_preference"));
        assertEquals(LogHistoryActivity.class.getName(), clickAndGetStarted(fragment, "diagnostic_log_history_preference"));
        assertEquals(CallBlockUnavailableAlert.class.getName(), clickAndGetStarted(fragment, "export_blocklist_preference"));

        CheckBoxPreference icon = fragment.findPreference("icon_preference");
        // The stored value is read before the click rather than assumed, so the test holds
        // whichever state it starts in. The click must invert the value, and the checkbox must
        // show the stored value.
        boolean iconBefore = ScanPrefs.isShowTball();
        icon.performClick();
        assertEquals(!iconBefore, ScanPrefs.isShowTball());
        assertEquals(ScanPrefs.isShowTball(), icon.isChecked());

        CheckBoxPreference whatsNew = fragment.findPreference("whats_new_preference");
        // The value is read through a new WhatsNewManager before and after the click, and the
        // click must invert it.
        boolean whatsNewBefore = new WhatsNewManager(a[0]).isShowWhatsNew();
        whatsNew.performClick();
        assertEquals(!whatsNewBefore, new WhatsNewManager(a[0]).isShowWhatsNew());

        ImproveCheckboxPreference improve = fragment.findPreference("help_improve_tmms_preference");
        RecyclerView list = fragment.getListView();
        // The list adapter gives the preference's adapter position. The bound row's checkbox view
        // is then looked up; findViewHolderForAdapterPosition returns null for a row that is not
        // laid out, so the row must be on screen.
        int row = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(improve);
        View box = list.findViewHolderForAdapterPosition(row).itemView.findViewById(android.R.id.checkbox);
        Drawable bitmap = a[0].getDrawable(R.drawable.btn_check_box);
        // Only a bitmap gives a fixed intrinsic size; the checkbox's layout width and height must
        // equal that size exactly.
        assertTrue(bitmap instanceof BitmapDrawable);
        assertEquals(bitmap.getIntrinsicWidth(), box.getLayoutParams().width);
        assertEquals(bitmap.getIntrinsicHeight(), box.getLayoutParams().height);
        boolean improveBefore = ScanPrefs.isHelpImproveTmms();
        improve.performClick();
        assertEquals(!improveBefore, ScanPrefs.isHelpImproveTmms());
        assertEquals(ScanPrefs.isHelpImproveTmms(), improve.isChecked());
    }

    @Test
    public void sendLogAsksFirstThenStartsCollectionAndAClickLaterStopsIt() {
        SettingsActivity[] a = new SettingsActivity[1];
        SettingsFragment fragment = open(a);
        Application app = RuntimeEnvironment.getApplication();

        fragment.findPreference("send_log_preference").performClick();
        // Robolectric's showDialog builds managed dialogs through the one-argument onCreateDialog
        // only, so the confirmation the click asks for (1013) is built here as the platform would.
        android.app.AlertDialog ask = (android.app.AlertDialog) a[0].onCreateDialog(1013, null);
        ask.show();
        // Accepting the confirmation starts collection; idling then lets the broadcast and its
        // receiver run before the flag is read.
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(SettingsActivity.logCollecting);
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        // The collect request is the newest broadcast, so it is taken from the end of the list.
        Intent collect = sent.get(sent.size() - 1);
        assertEquals("com.pelsavio.tmmssuite.supporttool.TMMS_LOG_COLLECT_TASK", collect.getAction());
        assertEquals("General", collect.getStringExtra("tCode"));
        // LogCollectionReceiver took it and started the support tool's service with it.
        assertEquals(collect, Shadows.shadowOf(app).getNextStartedService());

        // The next click stops the collection (the stop receiver clears the flag) and asks before sending.
        fragment.findPreference("send_log_preference").performClick();
        ShadowLooper.idleMainLooper();
        // The stop path has cleared the static flag by the time the looper is idle.
        assertFalse(SettingsActivity.logCollecting);
        sent = Shadows.shadowOf(app).getBroadcastIntents();
        // The newest broadcast must now be the stop request rather than the earlier collect
        // request.
        assertEquals("com.pelsavio.tmmssuite.supporttool.STOP_LOG_COLLECT_TASK", sent.get(sent.size() - 1).getAction());
    }
}
