/*
 * Reports whether the keyguard is currently locked, treating a null KeyguardManager service as
 * unlocked instead of throwing.
 */
package app.util2;

import android.app.KeyguardManager;
import android.content.Context;

public class KeyguardChecker {
    private static final String TAG = LogTag.buildTag(KeyguardChecker.class);

    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard != null) {
            return keyguard.isKeyguardLocked();
        } else {
            return false;
        }
    }
}
