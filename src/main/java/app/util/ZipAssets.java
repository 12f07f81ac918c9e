package app.util;

import com.pelsavio.tmmssuite.core.app.BaseApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads entries of the app's own package file, e.g. the bundled pattern under assets/.
 */
public class ZipAssets {

    /** The app's package file, or null when it can't be opened. The caller closes it. */
    public static ZipFile openAppZip() {
        try {
            String path = BaseApplication.getInstance().getApplicationInfo().sourceDir;
            return path == null ? null : new ZipFile(path);
        } catch (IOException e) {
            return null;
        }
    }

    /** The entry's stream, or null when the zip has no such entry. */
    public static InputStream openEntry(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        return entry == null ? null : zip.getInputStream(entry);
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        out.flush();
    }
}
