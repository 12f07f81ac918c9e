package app.util2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import android.app.Application;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.pelsavio.tmmssuite.consumer.TmmsSuiteConsumerApplication;
import com.pelsavio.tmmssuite.core.error.TmmsClassUnloadedError;
import com.pelsavio.tmmssuite.error.UnrecoverableErrorActivity;
import com.pelsavio.tmmssuite.error.TmmsUnrecoverableError;
import com.pelsavio.tmmssuite.service.LicensePreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;

import app.prefs2.ScanPrefs;
import resources.ResourceIds;
import resources.ViewIds;

/**
 * The application's start installs CrashHandler; an unrecoverable error is remembered for the next start
 * (which shows the error screen) and ends the process, other crashes end it without that mark; any other crash, with the user's consent to help
 * improve the app, is recorded through Crashlytics (to its local files) before the process ends.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @After
    public void tearDown() {
        ScanPrefs.setTmmsUnrecoverableError(false);
    }

    @Test
    public void theStartInstallsTheHandlerAndAnUnrecoverableErrorIsShownAtTheNextStart() throws Exception {
        RuntimeEnvironment.getApplication();
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new TmmsUnrecoverableError("engine"));
        assertTrue(ScanPrefs.isTmmsUnrecoverableError());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The next start finds the mark and stops at the error screen, whose message names the error.
        Application app = RuntimeEnvironment.getApplication();
        Method startCheck = TmmsSuiteConsumerApplication.class.getDeclaredMethod("checkStartup", LicensePreferences.class);
        startCheck.setAccessible(true);
        assertFalse((Boolean) startCheck.invoke(app, LicensePreferences.getInstance(app)));
        Robolectric.buildActivity(UnrecoverableErrorActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        TextView message = ShadowDialog.getLatestDialog().findViewById(ViewIds.error_unrecoverable_dialog_message);
        assertTrue(message.getText().toString().startsWith(app.getString(ResourceIds.error_dialog_title)));
    }

    @Test
    public void anUnloadedClassEndsTheProcessWithoutTheMark() {
        RuntimeEnvironment.getApplication();
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new TmmsClassUnloadedError("gone"));
        assertFalse(ScanPrefs.isTmmsUnrecoverableError());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void anOtherCrashIsRecordedThroughCrashlyticsWhenTheUserHelpsImproveTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // On a device the system creates the manifest's providers, FirebaseInitProvider among them, as the app
        // starts; Robolectric creates them only on use.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        ScanPrefs.setHelpImproveTmms(true);

        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(ScanPrefs.isTmmsUnrecoverableError());
        // Crashlytics writes the non-fatal event into its session files on its own worker thread.
        long end = System.currentTimeMillis() + 20000;
        while (!hasEvent(app.getFilesDir(), "boom") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(hasEvent(app.getFilesDir(), "boom"));
    }

    private static boolean hasEvent(File dir, String text) throws IOException {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() ? hasEvent(f, text)
                        : f.getName().startsWith("event") && new String(Files.readAllBytes(f.toPath())).contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
