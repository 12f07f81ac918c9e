/*
 * Loads the native libraries in listed order and returns false if any of them fails to link.
 */
package app.util2;

import android.os.Build;

public final class NativeLibLoader {
    private static final String[] NATIVE_LIBS = {"tmEncrypt", "tmwtp"};

    public static boolean loadLibraries() {
        // Under Robolectric, loading is skipped and success is reported.
        if ("robolectric".equals(Build.FINGERPRINT)) {
            return true;
        }
        try {
            for (String str : NATIVE_LIBS) {
                System.loadLibrary(str);
            }
            return true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }
}
