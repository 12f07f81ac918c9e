/*
 * Runs the parental control flow against a local rating server and a created WTPService. The
 * password set screen must reject a mismatch, a weak password and, when changing, the current
 * password. A saved password turns parental control on, choosing the high level makes the adult
 * host blocked, and a change goes through the password check first. Results of started screens are
 * fed back to WtpMainActivity by hand through its shadow, and the finally block restores the
 * pcStatus singleton and stops the service and server.
 */
package com.pelsavio.tmmssuite.consumer.wtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import app.parentalcontrol.ParentalControlPrefs;
import app.urlcheck.CheckResult;
import app.urlcheck.UrlChecker;
import com.pelsavio.tmmssuite.consumer.ActionRegistry;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.wtp.browseroper.WTPService;
import ixvelio.RegisterBlockerAction;
import listener.PageListener;
import ratingservice.RatingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * From the parental control page: the password is set (turning parental control on), the level
 * chosen, and the password changed after a check that fails once.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlPasswordTest {

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Builds a new screen for each try from the same intent, so a rejected try leaves nothing
     * behind. The hint is always pet, and the activity is returned for the finishing and result
     * checks.
     */
    private static <T extends Activity> T save(Class<T> screen, Intent intent, String password, String confirm) {
        T set = Robolectric.buildActivity(screen, intent).setup().get();
        type(set, R.id.et_passwd, password);
        type(set, R.id.et_confirmpw, confirm);
        type(set, R.id.et_hint, "pet");
        set.findViewById(R.id.btn_ok).performClick();
        return set;
    }

    /**
     * parseUrl must yield at least four parts; the assertions read the boolean from checkUrl as
     * blocked.
     */
    private static boolean blocked(String url) {
        String[] data = UrlChecker.parseUrl(url);
        return UrlChecker.getInstance().checkUrl(data[0], data[1], data[2], new CheckResult(), data[3], null, true, true);
    }

    @Test
    public void passwordIsSetTurnsParentalControlOnAndIsChangedAfterOneWrongCheck() throws Exception {
        RatingServer server = RatingServer.start(0);
        // Both adult hosts get the same rating values and the news host gets different ones, so
        // the assertions later expect them on opposite sides of the chosen level.
        server.put("adult-c1.example", 1 << 24, 81, 0);
        server.put("adult-c2.example", 1 << 24, 81, 0);
        server.put("news-c2.example", 0, 91, 0);
        WTPService service = Robolectric.buildService(WTPService.class).create().get();
        try {
            // commit writes synchronously, so the server address is stored before the service
            // connects below.
            RuntimeEnvironment.getApplication().getSharedPreferences(PageListener.PREFS, Context.MODE_PRIVATE)
                    .edit().putString(PageListener.KEY_PU_URL, server.getUrl()).commit();
            ActionRegistry.register(new RegisterBlockerAction());
            // the system binds the enabled accessibility service
            java.lang.reflect.Method connected = WTPService.class.getDeclaredMethod("onServiceConnected");
            // setAccessible lets the test call the declared method from outside the class.
            connected.setAccessible(true);
            connected.invoke(service);
            ParentalControlPrefs prefs = ParentalControlPrefs.getInstance();
            // Before a password exists parental control is off, so the adult host is not blocked.
            assertFalse(blocked("http://adult-c1.example/"));

            WtpMainActivity main = Robolectric.buildActivity(WtpMainActivity.class).setup().get();
            ((ViewPager) main.findViewById(R.id.wtp_vPager)).setCurrentItem(1);
            // Idling lets the page switch run before the visibility check.
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, main.findViewById(R.id.pc_unlogin).getVisibility());
            main.findViewById(R.id.btn_setup_account).performClick();
            ShadowActivity shadowMain = Shadows.shadowOf(main);
            // The same set intent is reused for every try below.
            Intent setIntent = shadowMain.getNextStartedActivityForResult().intent;

            Activity mismatch = save(ParentalControlLocalPasswordSetActivity.class, setIntent, "kid1234", "kid12345");
            assertFalse(mismatch.isFinishing());
            assertEquals(mismatch.getString(R.string.password_not_same), ShadowToast.getTextOfLatestToast());
            // The two entries match but the password is weak, so the complexity toast appears
            // instead of the save.
            save(ParentalControlLocalPasswordSetActivity.class, setIntent, "ab", "ab");
            assertEquals(mismatch.getString(R.string.password_complexity), ShadowToast.getTextOfLatestToast());
            Activity created = save(ParentalControlLocalPasswordSetActivity.class, setIntent, "kid1234", "kid1234");
            assertTrue(created.isFinishing());
            assertEquals(created.getString(R.string.password_created), ShadowToast.getTextOfLatestToast());
            // The finished screen's result is delivered to main by hand, with the set intent as
            // data.
            shadowMain.receiveResult(setIntent, Shadows.shadowOf(created).getResultCode(), setIntent);

            assertTrue(prefs.get(ParentalControlPrefs.pcStatus));
            main.findViewById(R.id.pc_image_high).performClick();
            // The high level is stored as 0.
            assertEquals(0, (int) prefs.get(ParentalControlPrefs.pcLevel));
            assertTrue(blocked("http://adult-c2.example/"));
            assertFalse(blocked("http://news-c2.example/"));

            main.findViewById(R.id.btn_change_password).performClick();
            Intent checkIntent = shadowMain.getNextStartedActivityForResult().intent;
            ParentalControlLocalPasswordCheckActivity check =
                    Robolectric.buildActivity(ParentalControlLocalPasswordCheckActivity.class, checkIntent).setup().get();
            // A wrong password keeps the check screen open and shows a toast.
            type(check, R.id.password_chk_edit, "kid9999");
            check.findViewById(R.id.password_chk_ok).performClick();
            assertFalse(check.isFinishing());
            assertEquals(check.getString(R.string.password_wrong), ShadowToast.getTextOfLatestToast());
            type(check, R.id.password_chk_edit, "kid1234");
            check.findViewById(R.id.password_chk_ok).performClick();
            assertTrue(check.isFinishing());
            // The check's result goes back to main, which then starts the set screen for the
            // change.
            shadowMain.receiveResult(checkIntent, Shadows.shadowOf(check).getResultCode(), checkIntent);

            Intent changeIntent = shadowMain.getNextStartedActivity();
            assertEquals(ParentalControlLocalPasswordSetActivity.class.getName(), changeIntent.getComponent().getClassName());
            // The current password is refused as the new one.
            Activity same = save(ParentalControlLocalPasswordSetActivity.class, changeIntent, "kid1234", "kid1234");
            assertEquals(same.getString(R.string.password_should_not_same), ShadowToast.getTextOfLatestToast());
            Activity changed = save(ParentalControlLocalPasswordSetActivity.class, changeIntent, "home987", "home987");
            assertTrue(changed.isFinishing());
            assertEquals(changed.getString(R.string.password_saved), ShadowToast.getTextOfLatestToast());
        } finally {
            // ParentalControlPrefs is a singleton, so pcStatus is put back to false even when an
            // assertion fails.
            ParentalControlPrefs.getInstance().put(ParentalControlPrefs.pcStatus, false);
            service.onDestroy();
            server.stop();
        }
    }
}
