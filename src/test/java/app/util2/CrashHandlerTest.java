package app.util2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.pelsavio.tmmssuite.core.error.TmmsClassUnloadedError;
import com.pelsavio.tmmssuite.error.TmmsUnrecoverableError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import app.prefs2.ScanPrefs;

/**
 * The application's start installs CrashHandler; an unrecoverable error is remembered for the next start
 * and ends the process, other crashes end it without that mark.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @After
    public void tearDown() {
        ScanPrefs.setTmmsUnrecoverableError(false);
    }

    @Test
    public void theStartInstallsTheHandlerAndAnUnrecoverableErrorIsRememberedForTheNextStart() {
        RuntimeEnvironment.getApplication();
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new TmmsUnrecoverableError("engine"));
        assertTrue(ScanPrefs.isTmmsUnrecoverableError());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void anUnloadedClassEndsTheProcessWithoutTheMark() {
        RuntimeEnvironment.getApplication();
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new TmmsClassUnloadedError("gone"));
        assertFalse(ScanPrefs.isTmmsUnrecoverableError());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
