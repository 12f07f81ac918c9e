/*
 * Opens UpdateResultDialog with a logresult extra, checks that tv_update_result shows that string
 * unchanged, and checks that the cancel button finishes the screen.
 */
package com.pelsavio.tmmssuite.consumer.scanner.threat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update result screen UpdateFragment opens shows the result it is given and closes. */
@RunWith(RobolectricTestRunner.class)
public class UpdateResultDialogTest {
    @Test
    public void updateResultDialogShowsResultAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        // The logresult extra is the only input the test gives, and the screen must show it
        // exactly as given.
        Intent intent = new Intent(app, UpdateResultDialog.class).putExtra("logresult", "Pattern 1.000.01");
        UpdateResultDialog dialog = Robolectric.buildActivity(UpdateResultDialog.class, intent).setup().get();
        assertEquals("Pattern 1.000.01", ((TextView) dialog.findViewById(R.id.tv_update_result)).getText().toString());
        // Clicking cancel must call finish, which isFinishing then reports.
        dialog.findViewById(R.id.btn_update_result_cancel).performClick();
        assertTrue(dialog.isFinishing());
    }
}
