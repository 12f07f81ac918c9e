/*
 * Runs logcat once and forwards each output line to Crashlytics as a log entry. dumpLogcat builds
 * the arguments, starts the process with stderr merged into stdout, and reads to end of stream
 * through readLogLines. It destroys the process afterwards even if reading throws.
 */
package app.util2;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LogcatDumper {
    private static final String TAG = LogTag.buildTag(LogcatDumper.class);

    private List<String> buildLogcatArgs() {
        List<String> args = new ArrayList<>();
        // Together these dump the last 256 lines of the main buffer and exit (-d), in threadtime
        // format, for every tag at debug level and above.
        args.add("logcat");
        args.add("-d");
        args.add("-t");
        args.add("256");
        args.add("-b");
        args.add("main");
        args.add("-v");
        args.add("threadtime");
        args.add("*:D");
        return args;
    }

    private void readLogLines(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return;
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(inputStream));
        try {
            String line;
            while ((line = input.readLine()) != null) {
                FirebaseCrashlytics.getInstance().log(line);
            }
            // After the stream ends, the thread waits 3 s. An interrupt cuts the wait short and
            // restores the thread's interrupt flag.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            input.close();
            Log.e(TAG, "done");
        }
    }

    public void dumpLogcat() throws IOException {
        List<String> progArgs = buildLogcatArgs();
        // Merging stderr into stdout means logcat's own error messages are forwarded too, and only
        // one stream has to be read.
        Process process = new ProcessBuilder()
                .command(progArgs)
                .redirectErrorStream(true)
                .start();
        try {
            readLogLines(process.getInputStream());
        } finally {
            // The process is destroyed even when reading throws, so the child logcat process does
            // not outlive the dump.
            process.destroy();
        }
    }
}
