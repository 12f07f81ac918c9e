/*
 * Exercises BackendService's upload and collection paths against a SupportServiceStandIn server on
 * loopback port 443; before each test, trustStandIn makes the JVM trust that server's certificate.
 * collectedLog writes a log into the supporttool folder. runUntilResult registers a main-looper
 * Handler with LogCollectionCallbackReceiver and polls until the service reports, and read()
 * decodes a file as UTF-8. The tests cover a successful upload whose token shows up in the log
 * history screen, failures with no server both with and without retries, a send with nothing
 * collected, a collection that follows the device log until stopped, and a cancelled collection
 * that must broadcast no NOTIFY_ action.
 */
package com.pelsavio.tmmssuite.supporttool.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import com.pelsavio.tmmssuite.consumer.main.ui.SettingsActivity;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.supporttool.receiver.LogCollectionCallbackReceiver;
import com.pelsavio.tmmssuite.supporttool.ui.LogHistoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import loghistory.HistoryDatabase;
import standin.LoopbackTls;
import supportservice.SupportServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class BackendServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only startStandIn sets this field, so it stays null in tests that need the service
     * unreachable, and tearDown uses that to decide whether to stop the server.
     */
    private SupportServiceStandIn standIn;
    /**
     * Holds copies of the messages the callback handler received, in arrival order; runUntilResult
     * expects exactly one.
     */
    private final List<Message> results = new ArrayList<>();

    /** The support tool reaches its service over https: the JVM trusts the stand-in's certificate before any connection. */
    @Before
    public void trustStandIn() throws Exception {
        LoopbackTls.useTrustStore();
    }

    /** The stand-in listens where res/values/config.xml points the support tool (loopback) and on the port the code fixes. */
    private SupportServiceStandIn startStandIn() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Port 443 and the path from R.string.soap_service_path match where the app sends. Uploads
        // land in a fresh folder that the TemporaryFolder rule deletes afterwards.
        standIn = new SupportServiceStandIn(443, tmp.newFolder("uploads"), app.getString(R.string.soap_service_path));
        standIn.start();
        return standIn;
    }

    @After
    public void tearDown() {
        if (standIn != null) {
            standIn.stop();
        }
        LogCollectionCallbackReceiver.setCallbackHandler(null);
    }

    private File collectedLog(String text) throws Exception {
        // The send path reads from the supporttool folder under the files dir. mkdirs does nothing
        // if the folder already exists.
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "supporttool");
        folder.mkdirs();
        // The fixed name lets the upload check look up log_test.log on the server side.
        File log = new File(folder, "log_test.log");
        try (FileOutputStream out = new FileOutputStream(log)) {
            out.write(text.getBytes("UTF-8"));
        }
        return log;
    }

    /** Runs the service with the intent and waits until its worker reports through the callback receiver. */
    private Message runUntilResult(Intent intent) throws Exception {
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                results.add(Message.obtain(msg));
            }
        };
        LogCollectionCallbackReceiver.setCallbackHandler(handler);
        // create() runs only onCreate, so onStartCommand is called directly with start id 1 to
        // hand the intent to the service.
        BackendService service = Robolectric.buildService(BackendService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        // Polls up to 300 times at 100 ms, about 30 seconds, draining the main looper each pass so
        // the handler's messages are delivered. A worker that never reports then fails the size
        // check.
        for (int i = 0; i < 300 && results.isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Exactly one message must arrive; a second report within the wait also fails here.
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void sendFileUploadsTheCollectedLogAndTheTokenIsListedInTheHistory() throws Exception {
        startStandIn();
        File log = collectedLog("support log line\n");
        long length = log.length();
        // The settings screen takes the service's result and keeps the token in the log history.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        Intent send = new Intent("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK");

        BackendService service = Robolectric.buildService(BackendService.class, send).create().get();
        service.onStartCommand(send, 0, 1);
        HistoryDatabase history = HistoryDatabase.getInstance(RuntimeEnvironment.getApplication());
        int rows = 0;
        // Waits up to about 30 seconds for a history row to appear, and try-with-resources closes
        // each cursor it opens.
        for (int i = 0; i < 300 && rows == 0; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            try (Cursor c = history.queryAll()) {
                rows = c.getCount();
            }
        }

        // The map runs from each token the server handed out to the key under which its stored
        // files are found. A size of one means one upload.
        Map<String, String> tokens = standIn.getTokens();
        assertEquals(1, tokens.size());
        String token = tokens.keySet().iterator().next();
        // Equal lengths show the whole file arrived: the 17 bytes of "support log line\n".
        assertEquals(length, standIn.storedFile(tokens.get(token), "log_test.log").length());
        LogHistoryActivity screen = Robolectric.buildActivity(LogHistoryActivity.class).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // The adapter's item is a Cursor already moved to row 0, so its Token column holds the
        // listed value.
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        assertEquals(token, row.getString(row.getColumnIndex("Token")));
    }

    @Test
    public void sendFileWithTheServiceDownReportsTheFailure() throws Exception {
        // startStandIn is not called, so nothing listens on port 443 during this send.
        collectedLog("support log line\n");

        Message result = runUntilResult(new Intent("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK"));

        // With no server and the default retries, the service reports what 36868 with result text
        // "-1".
        assertEquals(36868, result.what);
        assertEquals("-1", result.getData().getString("CALLBACK_BUNDLE_RESULT_KEY"));
    }

    @Test
    public void sendFileWithNoRetriesAndTheServiceDownReportsTheFailure() throws Exception {
        collectedLog("support log line\n");
        // Setting uploadRetryTime to 0 in the log_collector preferences changes the reported what
        // to 36867, while the result text stays "-1".
        RuntimeEnvironment.getApplication().getSharedPreferences("log_collector", android.content.Context.MODE_PRIVATE)
                .edit().putInt("uploadRetryTime", 0).commit();

        Message result = runUntilResult(new Intent("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK"));

        assertEquals(36867, result.what);
        assertEquals("-1", result.getData().getString("CALLBACK_BUNDLE_RESULT_KEY"));
    }

    @Test
    public void sendFileWithNothingCollectedReportsNoFile() throws Exception {
        // collectedLog is not called, so no log file is present and the service reports what
        // 36864.
        Message result = runUntilResult(new Intent("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK"));

        assertEquals(36864, result.what);
    }

    @Test
    public void collectionStartedFromSettingsGathersIntoTheToolFolderAndStopEndsTheService() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // What Settings' start entry broadcasts, as LogCollectionReceiver hands it to the service.
        Intent collect = new Intent("com.pelsavio.tmmssuite.supporttool.TMMS_LOG_COLLECT_TASK").putExtra("tCode", "General");
        // The receiver is called directly, and the service start it records is then read back from
        // the shadow application.
        new com.pelsavio.tmmssuite.supporttool.receiver.LogCollectionReceiver().onReceive(app, collect);
        Intent started = org.robolectric.Shadows.shadowOf(app).getNextStartedService();
        assertEquals(BackendService.class.getName(), started.getComponent().getClassName());
        java.io.File folder = new java.io.File(app.getFilesDir(), "supporttool");
        // Registers StatFs figures for the folder path (100000 total, 50000 free and 50000
        // available blocks), so StatFs queries on it return these values.
        org.robolectric.shadows.ShadowStatFs.registerStats(folder, 100000, 50000, 50000);

        BackendService service = Robolectric.buildService(BackendService.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        support.tool.LogFileCollector files = new support.tool.LogFileCollector(app);
        // The collection follows the device log (the logcat stand-in) until it is stopped.
        String marker = "support log marker " + System.nanoTime();
        android.util.Log.i("BackendServiceTest", marker);
        File output = new File(files.getFolder(), "logcat.out");
        // Polls about 20 seconds for logcat.out to exist and hold the marker. Because &&
        // short-circuits, read runs only once the file exists.
        for (int i = 0; i < 200 && !(output.exists() && read(output).contains(marker)); i++) {
            Thread.sleep(100);
        }
        assertTrue(read(output).contains(marker));

        Intent stop = new Intent("com.pelsavio.tmmssuite.supporttool.STOP_LOG_COLLECT_TASK");
        // Start id 2 sends the stop as a second command to the same service instance.
        service.onStartCommand(stop, 0, 2);
        Intent stopped = null;
        // Polls about 10 seconds because the stop may be recorded only after the command returns.
        for (int i = 0; i < 100 && stopped == null; i++) {
            Thread.sleep(100);
            stopped = org.robolectric.Shadows.shadowOf(app).getNextStoppedService();
        }
        assertEquals(BackendService.class.getName(), stopped.getComponent().getClassName());
        File[] collected = files.getCollectedFiles();
        // After the stop, exactly one collected file remains, and it holds the marker.
        assertEquals(1, collected.length);
        assertTrue(read(collected[0]).contains(marker));
    }

    private static String read(File file) throws java.io.IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void cancelledAuthCollectionStopsWithoutReportingOrUploading() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // An earlier log is present, so an upload would have something to send; the checks below
        // show nothing is reported.
        collectedLog("earlier log\n");
        Intent collect = new Intent("com.pelsavio.tmmssuite.supporttool.TMMS_LOG_COLLECT_TASK").putExtra("tCode", "AuthError");
        BackendService service = Robolectric.buildService(BackendService.class, collect).create().get();
        service.onStartCommand(collect, 0, 1);
        // The cancel follows the collect command at once, as start id 2.
        service.onStartCommand(new Intent("com.pelsavio.tmmssuite.supporttool.CANCEL_LOG_COLLECT_TASK"), 0, 2);

        Intent stopped = null;
        for (int i = 0; i < 100 && stopped == null; i++) {
            Thread.sleep(100);
            stopped = org.robolectric.Shadows.shadowOf(app).getNextStoppedService();
        }
        // The extra second and the looper drain give any late broadcast time to be recorded before
        // the list is checked.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(BackendService.class.getName(), stopped.getComponent().getClassName());
        for (Intent sent : org.robolectric.Shadows.shadowOf(app).getBroadcastIntents()) {
            // The action is passed as the assert message, so a failure names the NOTIFY_ broadcast
            // that was sent.
            assertTrue(sent.getAction(), !sent.getAction().startsWith("com.pelsavio.tmmssuite.supporttool.NOTIFY_"));
        }
    }
}
