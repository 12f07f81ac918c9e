package support.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The support tool's log folder (files/supporttool): collected logs (*.log), dumps (*.txt), the
 * archives made for sending (*.gz, *.zip) and the collector's status.
 */
public class LogFileCollector {

    private static final String TAG = LogTag.getTag(LogFileCollector.class);
    private static final String PREFS = "log_collector";

    private final File folder;
    private final SharedPreferences prefs;
    private boolean autoFlag = false;

    public LogFileCollector(Context context) {
        folder = new File(context.getFilesDir(), "supporttool");
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public File getFolder() {
        return folder;
    }

    /**
     * Gets the folder ready for a new collection: creates it and drops the archives an earlier
     * send left behind.
     */
    public void collect() {
        if (!folder.exists() && !folder.mkdirs()) {
            Log.e(TAG, "cannot create " + folder);
            return;
        }
        File[] archives = folder.listFiles((dir, name) -> name.endsWith(".gz") || name.endsWith(".zip"));
        if (archives != null) {
            for (File archive : archives) {
                archive.delete();
            }
        }
    }

    /**
     * Logs written in auto mode get the prefix "auto_".
     */
    public void setAutoFlag(boolean autoFlag) {
        this.autoFlag = autoFlag;
    }

    public void setProgress(int progress) {
        prefs.edit().putInt("progress", progress).apply();
    }

    /**
     * The result code of the last collection (100 saved or declined, 103 SimLock).
     */
    public void setStatus(int status) {
        prefs.edit().putInt("status", status).apply();
    }

    /**
     * Writes the lines, as they are, into a new collected log.
     */
    public boolean writeLogs(List<String> lines) {
        return write(newLogFile(), lines);
    }

    /**
     * Writes the string-resource dump.
     */
    public boolean writeLines(List<String> lines) {
        return write(new File(folder, "strings.txt"), lines);
    }

    /**
     * Writes the device-status dump.
     */
    public boolean writeDeviceStatus(List<String> lines) {
        return write(new File(folder, "device_status.txt"), lines);
    }

    /**
     * Moves a finished output file in as a collected log.
     */
    public boolean saveOutput(File output) {
        if (!output.exists() || output.length() == 0) {
            return false;
        }
        return output.renameTo(newLogFile());
    }

    /**
     * Keeps the newest maxFiles collected logs and deletes the older ones. Returns true when some
     * were deleted.
     */
    public boolean checkFileLimit(int maxFiles) {
        File[] logs = folder.listFiles((dir, name) -> name.endsWith(".log"));
        if (logs == null || maxFiles <= 0 || logs.length <= maxFiles) {
            return false;
        }
        Arrays.sort(logs, Comparator.comparingLong(File::lastModified).reversed());
        for (int i = maxFiles; i < logs.length; i++) {
            logs[i].delete();
        }
        return true;
    }

    /**
     * Collected logs and dumps, oldest first; null when there are none.
     */
    public File[] getCollectedFiles() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".log") || name.endsWith(".txt"));
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        return files;
    }

    public boolean isCollected() {
        return getCollectedFiles() != null;
    }

    /**
     * Every file in the folder; null when there are none.
     */
    public File[] getCacheFiles() {
        File[] files = folder.listFiles(File::isFile);
        return files == null || files.length == 0 ? null : files;
    }

    /**
     * Gzips each file next to itself (name.gz); the originals stay.
     */
    public void compress(File[] files) throws IOException {
        for (File file : files) {
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = new GZIPOutputStream(new FileOutputStream(gzipOf(file)))) {
                copy(in, out);
            }
        }
    }

    /**
     * Packs the files, their gzipped form where compress made one, into one zip archive in the
     * folder. Returns null if that fails.
     */
    public File combineFiles(File[] files) {
        File archive = new File(folder, "support_log_" + stamp() + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            for (File file : files) {
                File entry = gzipOf(file).exists() ? gzipOf(file) : file;
                zip.putNextEntry(new ZipEntry(entry.getName()));
                try (InputStream in = new FileInputStream(entry)) {
                    copy(in, zip);
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            Log.e(TAG, "combine failed", e);
            archive.delete();
            return null;
        }
        return archive;
    }

    private File gzipOf(File file) {
        return new File(file.getPath() + ".gz");
    }

    private File newLogFile() {
        folder.mkdirs();
        String base = (autoFlag ? "auto_" : "") + "log_" + stamp();
        File file = new File(folder, base + ".log");
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, base + "_" + i + ".log");
        }
        return file;
    }

    private static String stamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    private boolean write(File file, List<String> lines) {
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            for (String line : new ArrayList<>(lines)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write failed: " + file, e);
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] chunk = new byte[8192];
        int read;
        while ((read = in.read(chunk)) != -1) {
            out.write(chunk, 0, read);
        }
    }
}
