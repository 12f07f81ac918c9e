package app.util;

import java.io.File;

public class FileUtils {

    /**
     * Deletes what lies under path; the folder itself too when includeSelf. A missing path does
     * nothing.
     */
    public static void deleteRecursively(String path, boolean includeSelf) {
        if (path == null) {
            return;
        }
        deleteTree(new File(path), includeSelf);
    }

    private static void deleteTree(File f, boolean includeSelf) {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteTree(child, true);
                }
            }
        }
        if (includeSelf && f.exists()) {
            f.delete();
        }
    }
}
