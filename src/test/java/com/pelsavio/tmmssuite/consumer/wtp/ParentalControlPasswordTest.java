package com.pelsavio.tmmssuite.consumer.wtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import app.parentalcontrol.ParentalControlPrefs;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * The parental password is set, changed (not to the same one) and then checked, once wrongly,
 * before the parental screens open.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlPasswordTest {

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static ParentalControlLocalPasswordSetActivity save(String password, String confirm) {
        ParentalControlLocalPasswordSetActivity set =
                Robolectric.buildActivity(ParentalControlLocalPasswordSetActivity.class).setup().get();
        type(set, R.id.et_passwd, password);
        type(set, R.id.et_confirmpw, confirm);
        type(set, R.id.et_hint, "pet");
        set.findViewById(R.id.btn_ok).performClick();
        return set;
    }

    @Test
    public void passwordIsSetChangedAndCheckedWithOneWrongTry() {
        ParentalControlPrefs prefs = ParentalControlPrefs.getInstance();

        ParentalControlLocalPasswordSetActivity mismatch = save("kid1234", "kid12345");
        assertFalse(mismatch.isFinishing());
        assertEquals(mismatch.getString(R.string.password_not_same), ShadowToast.getTextOfLatestToast());
        ParentalControlLocalPasswordSetActivity tooShort = save("ab", "ab");
        assertEquals(tooShort.getString(R.string.password_complexity), ShadowToast.getTextOfLatestToast());

        boolean hadPassword = prefs.hasPassword();
        ParentalControlLocalPasswordSetActivity created = save("kid1234", "kid1234");
        assertTrue(created.isFinishing());
        assertEquals(100, Shadows.shadowOf(created).getResultCode());
        if (!hadPassword) {
            assertEquals(created.getString(R.string.password_created), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(prefs.hasPassword());
        assertEquals("pet", prefs.getHint());

        ParentalControlLocalPasswordSetActivity same = save("kid1234", "kid1234");
        assertFalse(same.isFinishing());
        assertEquals(same.getString(R.string.password_should_not_same), ShadowToast.getTextOfLatestToast());
        ParentalControlLocalPasswordSetActivity changed = save("home987", "home987");
        assertTrue(changed.isFinishing());
        assertEquals(changed.getString(R.string.password_saved), ShadowToast.getTextOfLatestToast());

        ParentalControlLocalPasswordCheckActivity check =
                Robolectric.buildActivity(ParentalControlLocalPasswordCheckActivity.class).setup().get();
        type(check, R.id.password_chk_edit, "kid1234");
        check.findViewById(R.id.password_chk_ok).performClick();
        assertFalse(check.isFinishing());
        assertEquals(check.getString(R.string.password_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) check.findViewById(R.id.password_chk_edit)).getText().toString());
        type(check, R.id.password_chk_edit, "home987");
        check.findViewById(R.id.password_chk_ok).performClick();
        assertTrue(check.isFinishing());
        assertEquals(100, Shadows.shadowOf(check).getResultCode());
    }
}
