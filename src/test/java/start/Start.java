package start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.pelsavio.tmmssuite.consumer.login.ui.LolaLoginActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.license.LolaManager;

import app.login.LoginClient;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Map;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start under Robolectric, its Android host here: not a test (it asserts nothing, and the
 * plain test command leaves it out). README: mvn -B test -Dtest=start.Start. It creates the Application that the
 * manifest names, launches the launcher activity, follows the activities that each one starts and prints
 * each activity's class with the texts visible on its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final int MAX_STEPS = 40;
    /** Ids of the buttons by which a screen of the path is accepted, as a person would tap them. */
    private static final String[] ACCEPT_IDS = {"btn_welcome_accept", "btn_ok"};

    private Application app;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<Activity, Intent> startedBy = new HashMap<>();
    private final Set<Object> answered = new HashSet<>();

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The device's shared storage (a phone has one; Robolectric's host starts with none).
        ShadowEnvironment.addExternalDir(new File(app.getCacheDir().getParentFile(), "sdcard").getPath());
        System.out.println("== Application: " + app.getClass().getName());
        Intent intent = launcherIntent(app);
        if (intent == null) {
            System.out.println("== The manifest declares no launcher activity yet; nothing to launch.");
            return;
        }
        System.out.println("== New user");
        follow(new Intent(intent), LolaLoginActivity.class);

        // Returning user: the EULA was accepted above; the sign-in leaves its id token stored on the device
        // (what LolaManager does with the token the sign-in service hands back), read again at init.
        System.out.println("== Returning user (EULA accepted, signed in)");
        LoginClient.getInstance().sendRequestData("start-id-token");
        LolaManager.INSTANCE.init();
        for (ActivityController<? extends Activity> c : stack) {
            c.pause().stop().destroy();
        }
        stack.clear();
        follow(new Intent(intent), TmmsSuiteComMainEntry.class);
        // The launcher is reached through the landing page on the first start of the process; a later
        // start (the home icon again) goes through TrackedLauncher.
        if (!(top() instanceof TmmsSuiteComMainEntry)) {
            follow(new Intent(intent), TmmsSuiteComMainEntry.class);
        }
        System.out.println("== Licence state: " + "record=" + LicenseManager.hasLicenseRecord(app)
                + ", active=" + LicenseManager.isLicenseActive(app) + ", expired=" + LicenseManager.isExpired(app)
                + ", unlicensed=" + LicenseManager.isUnlicensed(app) + ", services=" + LicenseManager.getServices(app));
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Launches the intent and follows the screens it leads to, accepting each, until the target opens. */
    private void follow(Intent intent, Class<? extends Activity> target) throws Exception {
        launch(intent);
        for (int i = 0; i < MAX_STEPS && !stack.isEmpty(); i++) {
            Activity a = top();
            Intent next = nextStarted();
            if (next == null && !a.isFinishing()) {
                // Delayed starts (the landing page waits a second before its next step).
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                next = nextStarted();
                // Work off the main thread behind a progress dialog (the welcome screen's fetch of the remote settings).
                for (int w = 0; w < 200 && next == null && ShadowDialog.getLatestDialog() instanceof ProgressDialog
                        && ShadowDialog.getLatestDialog().isShowing(); w++) {
                    Thread.sleep(25);
                    ShadowLooper.idleMainLooper();
                    next = nextStarted();
                }
            }
            if (next != null) {
                if (a.isFinishing()) {
                    stack.pop().pause().stop().destroy();
                } else {
                    stack.peek().pause();
                }
                launch(next);
                if (target.isInstance(top())) {
                    return;
                }
                continue;
            }
            if (a.isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                Intent request = startedBy.remove(a);
                if (!stack.isEmpty()) {
                    try {
                        Shadows.shadowOf(top()).receiveResult(request, Shadows.shadowOf(a).getResultCode(),
                                Shadows.shadowOf(a).getResultIntent());
                    } catch (RuntimeException notForResult) {
                        // started without a request code
                    }
                }
                done.pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.peek().resume();
                    ShadowLooper.idleMainLooper();
                    System.out.println("== Back to: " + top().getClass().getName());
                }
                continue;
            }
            if (!accept(a)) {
                System.out.println("== Nothing to accept on " + a.getClass().getName() + "; stopping.");
                return;
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        ShadowLooper.idleMainLooper();
        Activity activity = controller.get();
        startedBy.put(activity, intent);
        stack.push(controller);
        print(activity);
    }

    private Intent nextStarted() {
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        while (intent != null && (intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(app.getPackageName()))) {
            System.out.println("== Started outside the app: " + intent);
            intent = Shadows.shadowOf(app).getNextStartedActivity();
        }
        return intent;
    }

    /** Accepts the screen as a person would: the dialog's positive button, the system permission prompt, the accept button. */
    private boolean accept(Activity a) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing() && dialog.getOwnerActivity() == a) {
            System.out.println("   [tap] " + ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return true;
        }
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(a).getLastRequestedPermission();
        if (request != null && answered.add(request)) {
            System.out.println("   [allow] " + String.join(", ", request.requestedPermissions));
            Shadows.shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            return true;
        }
        for (String name : ACCEPT_IDS) {
            int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
            View button = id == 0 ? null : a.findViewById(id);
            if (button != null && button.isShown()) {
                System.out.println("   [tap] " + (button instanceof TextView ? ((TextView) button).getText() : name));
                button.performClick();
                return true;
            }
        }
        return false;
    }

    private static void print(Activity activity) {
        System.out.println("== Activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            texts.add("[dialog]");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        for (String t : texts) {
            System.out.println("   " + t);
        }
    }

    private static Intent launcherIntent(Application app) throws PackageManager.NameNotFoundException {
        Intent found = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (found != null) {
            return found;
        }
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);
        if (info.activities != null) {
            for (ActivityInfo a : info.activities) {
                System.out.println("== Declared activity: " + a.name);
            }
        }
        return null;
    }

    private static void collectTexts(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof RootForTest) {
            collectTexts(((RootForTest) view).getSemanticsOwner().getUnmergedRootSemanticsNode(), out);
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    /** Texts of a Compose screen, read from its semantics tree. */
    private static void collectTexts(SemanticsNode node, List<String> out) {
        SemanticsConfiguration config = node.getConfig();
        if (config.contains(SemanticsProperties.INSTANCE.getText())) {
            for (Object text : config.get(SemanticsProperties.INSTANCE.getText())) {
                out.add(text.toString());
            }
        }
        for (SemanticsNode child : node.getChildren()) {
            collectTexts(child, out);
        }
    }
}
