package app.support;

import android.app.Service;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import app.upload.UploadSession;
import support.tool.LogFileCollector;
import support.tool.LogTag;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * Collects the device log for one support request: streams logcat into an output file in the
 * support tool's folder until it is stopped, the size limit (totalCount bytes) is reached or the
 * collect timeout (bytesSent minutes) passes, then saves it as a collected log. With auto-save on,
 * a collection that ends by itself saves itself; otherwise saveResult does it.
 */
public class Collector {

    private static final String TAG = LogTag.getTag(Collector.class);

    protected Process logcatProcess;
    protected UploadSession config;
    protected Service service;
    protected Handler handler;
    protected LogFileCollector files;
    private boolean autoSave = true;
    private volatile boolean stopped = false;
    private volatile boolean restarting = false;
    private final CountDownLatch finished = new CountDownLatch(1);

    public void setConfig(UploadSession config) {
        this.config = config;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public void prepare() {
        files = new LogFileCollector(service);
        files.collect();
        files.setStatus(0);
    }

    public void collectLogs() {
        try {
            do {
                restarting = false;
                prepareOutput();
                clearOutput();
                checkStorage();
                dumpLogcatToFile();
            } while (restarting && !stopped);
            if (autoSave && !stopped) {
                saveResult(100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            finished.countDown();
        }
    }

    /**
     * Stops the collection and waits until its output is complete.
     */
    public void awaitDump() {
        stopped = true;
        stopLogcat();
        try {
            finished.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the collection and drops its output.
     */
    public void cancelDump() {
        awaitDump();
        new File(getOutputPath()).delete();
    }

    /**
     * Starts the collection over with an empty output.
     */
    public void restart() {
        restarting = true;
        stopLogcat();
    }

    /**
     * Saves the output as a collected log and records the result code.
     */
    public synchronized void saveResult(int resultCode) {
        boolean saved = files.saveOutput(new File(getOutputPath()));
        Log.d(TAG, "saveResult " + resultCode + ", saved: " + saved);
        files.setStatus(resultCode);
    }

    public void dumpLogcatToFile() {
        String level = config != null && config.getErrorMessage() != null ? config.getErrorMessage() : "*:V";
        long limit = config != null && config.getTotalCount() > 0 ? config.getTotalCount() : 1024 * 1024;
        long timeout = (config != null && config.getBytesSent() > 0 ? config.getBytesSent() : 3) * 60000L;
        long start = System.currentTimeMillis();
        try {
            logcatProcess = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", level});
        } catch (IOException e) {
            Log.e(TAG, "cannot start logcat", e);
            return;
        }
        Process process = logcatProcess;
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(timeout);
                process.destroy();
            } catch (InterruptedException ignored) {
            }
        });
        watchdog.start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
             OutputStream out = new FileOutputStream(getOutputPath())) {
            long size = 0;
            String line;
            while (!stopped && !restarting && (line = reader.readLine()) != null) {
                byte[] bytes = (line + "\r\n").getBytes(StandardCharsets.UTF_8);
                if (size + bytes.length > limit || System.currentTimeMillis() - start > timeout) {
                    break;
                }
                out.write(bytes);
                size += bytes.length;
            }
        } catch (IOException e) {
            // destroying logcat to stop closes its stream under the reader
            Log.d(TAG, "logcat stream ended: " + e.getMessage());
        } finally {
            watchdog.interrupt();
            process.destroy();
        }
    }

    private void stopLogcat() {
        Process process = logcatProcess;
        if (process != null) {
            process.destroy();
        }
    }

    protected void prepareOutput() {
        if (files == null) {
            prepare();
        }
        files.getFolder().mkdirs();
    }

    protected void clearOutput() {
        new File(getOutputPath()).delete();
    }

    /**
     * Throws when the folder lacks room for a collection of the size limit.
     */
    protected void checkStorage() throws IOException {
        long needed = config != null && config.getTotalCount() > 0 ? config.getTotalCount() : 0;
        long free = new StatFs(files.getFolder().getPath()).getAvailableBytes();
        if (free < needed) {
            throw new IOException("not enough storage: " + free + " < " + needed);
        }
    }

    protected String getOutputPath() {
        return new File(files.getFolder(), "logcat.out").getPath();
    }
}
