package app.notify

import android.content.Context
import com.pelsavio.tmmssuite.util.ServiceNotification4Accessibility

/**
 * The notice that asks the user to turn the accessibility service on. Debug builds can switch it
 * off (setEnabled) so it does not cover tests; a forced request shows it anyway.
 */
object AccessibilityNotifier {

    @JvmField
    val instance: AccessibilityNotifier = this

    private const val PREFS = "a11y_notifier"
    private const val KEY_ENABLED = "enabled"

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)

    /** Brings the notice up to date with the service state, if enabled or forced. */
    @JvmStatic
    fun showAccessibilityNotification(context: Context, force: Boolean) {
        if (force || isEnabled(context)) {
            ServiceNotification4Accessibility.refreshNotification(context)
        }
    }
}
