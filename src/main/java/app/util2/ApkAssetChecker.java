/*
 * Opens the ZIP archive at the given path and reports whether any entry under "assets/" has
 * exactly the requested relative name. A null path, or a failure to open or read the archive,
 * gives false.
 */
package app.util2;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkAssetChecker {
    public boolean containsAsset(String fileName, String assetName) {
        boolean matched = false;

        if (fileName == null) {
            return matched;
        }

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(fileName);

            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                final String currEntry = entry.getName();

                // check every file name starts with assets/
                if (currEntry.startsWith("assets/")) {
                    // Strip assets/ because the input assetName normally does not include assets/
                    String innerEntry = currEntry.substring(7);
                    // The cut of 7 characters is the length of "assets/", so entry
                    // "assets/fonts/a.ttf" matches assetName "fonts/a.ttf" but not "a.ttf"; a null
                    // assetName never matches.
                    if (innerEntry.equals(assetName)) {
                        matched = true;
                        break;
                    }
                }
            }

            zipFile.close();
        } catch (Exception e) {
            // Any failure is printed and the method returns the current value of matched, which is
            // false unless a match was already found.
            e.printStackTrace();
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return matched;
    }
}
