/*
 * Checks that BlockListSharer returns null while no app handles a plain-text ACTION_SEND, and a
 * chooser once one handler is registered with the shadow package manager. The chooser's wrapped
 * intent is aimed at that handler's package and carries a FileProvider URI. The test maps the URI
 * path back to a file under the cache directory and reads it to find both numbers.
 */
package blocklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import model.Label;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The block list is exported as a text file served by the app's FileProvider, offered to a mail
 * app only.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockListSharerTest {

    @Test
    public void blockListIsExportedThroughTheFileProviderToAMailApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<Label> blocked = new ArrayList<>();
        blocked.add(new Label("0312345678", "Caller A"));
        blocked.add(new Label("0698765432", "Caller B"));

        // With no resolvable handler yet, createShareIntent gives null rather than a chooser with
        // no target.
        assertNull(new BlockListSharer().createShareIntent(app, blocked));

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.lanretix.android.aumail";
        mail.activityInfo.name = "com.lanretix.android.aumail.Compose";
        // The registered intent matches by action and MIME type, so the sharer's query must use
        // ACTION_SEND with text/plain for this handler to be found.
        Shadows.shadowOf(app.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);

        Intent chooser = new BlockListSharer().createShareIntent(app, blocked);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.lanretix.android.aumail", target.getPackage());
        Uri file = target.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pelsavio.tmmssuite.oemkddi.jp.provider.file", file.getAuthority());
        // Keeps the path from the blocklist folder on: a path ending in /blocklist/x.txt becomes
        // blocklist/x.txt, joined to the cache directory, which is where the provider is expected
        // to serve it from.
        File shared = new File(app.getCacheDir(), file.getPath().substring(file.getPath().indexOf("/blocklist/") + 1));
        String text = new String(Files.readAllBytes(shared.toPath()), StandardCharsets.UTF_8);
        // The file text is also the failure message, so a mismatch shows what was written.
        assertTrue(text, text.contains("0312345678") && text.contains("0698765432"));
    }
}
