package app.util2;

import android.app.PendingIntent;
import android.os.Build;

public class PendingIntentFlags {
    /**
     * Apply FLAG_IMMUTABLE to flags before updating or creating PendingIntent.
     *
     * Android S+ throws exception if flags don't specify FLAG_MUTABLE or FLAG_IMMUTABLE:
     *
     * {@code java.lang.IllegalArgumentException: com.example.app: Targeting S+ (version 31
     * and above) requires that one of FLAG_IMMUTABLE or FLAG_MUTABLE be specified
     * when creating a PendingIntent. Strongly consider using FLAG_IMMUTABLE, only use
     * FLAG_MUTABLE if some functionality depends on the PendingIntent being
     * mutable, e.g. if it needs to be used with inline replies or bubbles.}
     *
     * A PendingIntent is considered immutable if it was constructed with this flag.
     * Intent fields of an immutable PendingIntent cannot be changed by the
     * application that holds it, but the Intent inside of it that was originally
     * supplied to the PendingIntent can be augmented with additional fields with
     * {@link android.content.Intent#fillIn} and the PendingIntent can still be forwarded to other
     * processes using {@link android.content.Intent#FLAG_GRANT_READ_URI_PERMISSION} and
     * {@link android.content.Intent#FLAG_GRANT_WRITE_URI_PERMISSION} when they are filled in this
     * way for {@link android.content.ContentProvider} URIs.
     *
     * Without this attribute, an IllegalArgumentException will be thrown.
     *
     * @param flags  flags for PendingIntent that cannot have FLAG_MUTABLE.
     * @return       if API level < 31 (Android S), returns flags without adding FLAG_IMMUTABLE.
     *               otherwise, returns flags OR'ing with FLAG_IMMUTABLE.
     */
    public static int withImmutableFlag(int flags) {
        // Below API 31, flags pass through unchanged. From 31 on, FLAG_IMMUTABLE is OR'ed in, e.g.
        // FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE. Callers must not pass
        // FLAG_MUTABLE, or both flags end up set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return flags;
        } else {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
    }
}
