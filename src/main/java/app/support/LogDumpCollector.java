/*
 * Dumps the current logcat buffer once (-d makes logcat exit after printing) to the file at
 * getOutputPath(), capped at 5 MB of UTF-8 bytes. collectLogs runs the inherited preparation steps
 * and the dump, then always releases a one-shot latch. awaitDump waits on that latch, and
 * cancelDump stops a running dump and deletes its file. The latch starts at one and is never
 * reset, so after one collection or cancel, awaitDump returns immediately and cancelDump does
 * nothing.
 */
package app.support;

import android.util.Log;

import com.pelsavio.tmmssuite.supporttool.util.LogUtil;
import support.tool.LogTag;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class LogDumpCollector extends Collector {

    private static final String TAG = LogTag.getTag(LogDumpCollector.class);

    private CountDownLatch doneLatch = new CountDownLatch(1);

    /**
     * Volatile because cancelDump sets it from another thread while the dump loop checks it before
     * each read.
     */
    private volatile boolean cancelled = false;

    @Override
    public void collectLogs() {
        try {
            prepareOutput();
            clearOutput();
            checkStorage();

            if (!cancelled) {
                dumpLogcatToFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Counted down even when a step throws, so awaitDump never waits on a failed
            // collection.
            doneLatch.countDown();
        }
    }

    @Override
    public void awaitDump() {
        LogUtil.log(TAG, "Wait to stop of log dump");
        try {
            doneLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        LogUtil.log(TAG, "Log dump finished or cancelled");

        prepareOutput();
    }

    @Override
    public void cancelDump() {
        Log.d(TAG, "Cancel auth log collector");

        // A positive count means collectLogs has not finished. Counting down releases waiters,
        // the dump is told to stop, and the output file is then deleted.
        if (doneLatch.getCount() > 0) {
            Log.d(TAG, "Auth log collector is running, stop it now");
            cancelled = true;
            // Copied into a local because the dump thread sets the field to null in its finally
            // block.
            Process process = logcatProcess;
            if (process != null) {
                process.destroy();
            }
            doneLatch.countDown();
            // Returns immediately because the latch was just counted down, then runs
            // prepareOutput.
            awaitDump();
            File file = new File(getOutputPath());
            file.delete();
        }
    }

    @Override
    public void dumpLogcatToFile() {
        List<String> params = new ArrayList<>();
        params.add("logcat");
        params.add("-d");
        params.add("-v");
        params.add("time");
        // The "*:D" filter selects every tag at Debug priority and above.
        params.add("*:" + "D");
        File file = new File(getOutputPath());

        try {
            logcatProcess = Runtime.getRuntime().exec(params.toArray(new String[params.size()]));
        } catch (IOException e2) {
            e2.printStackTrace();
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()), 1024);
             OutputStream out = new FileOutputStream(file)) {
            String line;
            // 5 MB
            long limitSize = 5242880;
            int size = 0;
            while (!cancelled && (line = reader.readLine()) != null) {
                if (line.length() == 0) {
                    continue;
                }
                final byte[] lineInBytes = (line + "\r\n").getBytes(StandardCharsets.UTF_8);
                // Bytes are counted including the "\r\n" ending, and a line that would pass
                // 5,242,880 bytes is not written. For example, at 5,242,800 bytes, a 98-character
                // ASCII line (100 bytes) stops the dump unwritten.
                size += lineInBytes.length;
                if (size > limitSize) {
                    Log.d(TAG, "over size limit");
                    break;
                } else {
                    out.write(lineInBytes, 0, lineInBytes.length);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "CollectorThread == >" + e.getMessage(), e);
        } finally {
            if (logcatProcess != null) {
                logcatProcess.destroy();
                logcatProcess = null;
            }
            // A cancelled dump leaves no partial file, even if cancelDump has not yet reached its
            // own delete.
            if (cancelled) {
                file.delete();
            }
        }
    }

}
