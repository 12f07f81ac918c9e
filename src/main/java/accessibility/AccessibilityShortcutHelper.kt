/*
 * Detects whether the system accessibility shortcut settings name this app's WTPService, and shows
 * warnings when they do. isShortcutEnabledFor builds the component id and checks two secure
 * settings through hasShortcutInSetting. showWarningToasts schedules two toasts on the caller's
 * handler and records a tracker event.
 */
package accessibility

import android.content.Context
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import app.util2.LogTag
import com.pelsavio.tmmssuite.tracker.FireBaseTracker
import com.pelsavio.tmmssuite.wtp.browseroper.WTPService

class AccessibilityShortcutHelper {
    companion object {
        private val logTag = LogTag.buildTag(AccessibilityShortcutHelper::class.java)

        /**
         * Splits the setting on colons and needs an exact entry: for "p/A:p/B", "p/B" matches and
         * "p/" does not. A missing or empty setting gives false.
         */
        private fun hasShortcutInSetting(ctx: Context, service: String, strSettingKey: String): Boolean {
            val setting = Settings.Secure.getString(ctx.applicationContext.contentResolver, strSettingKey)
            if (!TextUtils.isEmpty(setting)) {
                val accessibilityIds = setting!!.split(":")
                if (accessibilityIds.contains(service)) {
                    Log.d(logTag, "Accessibility shortcut enabled in setting: $setting")
                    return true
                }
            }

            return false
        }

        @JvmStatic
        fun isShortcutEnabledFor(ctx: Context):Boolean {
            // Below API level R it returns false without reading any setting.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return false
            }

            val service = ctx.packageName + "/" + WTPService::class.java.canonicalName

            // The shortcut-target setting is read only when the button-target setting has no
            // match.
            return hasShortcutInSetting(
                ctx,
                service,
                "accessibility_button_targets"
            ) || hasShortcutInSetting(
                ctx,
                service,
                "accessibility_shortcut_target_service"
            )
        }

        fun showWarningToasts(ctx: Context, handler: Handler) {
            Log.d(logTag, "Show Accessibility Shortcut warning toasts")

            handler.post {Toast.makeText(
                ctx.applicationContext,
                ctx.getString(resources.ResourceIds.a11yShortcutWarning),
                Toast.LENGTH_LONG
            ).show() }
            // The follow-up is posted 4500 ms after the first toast. The tracker call below runs
            // without waiting for either toast.
            handler.postDelayed({Toast.makeText(
                ctx.applicationContext,
                ctx.getString(resources.ResourceIds.a11yShortcutWarningFollowUp),
                Toast.LENGTH_LONG
            ).show()}, 4500)

            FireBaseTracker.getInstance(ctx.applicationContext).logA11yShortcutEnabled()
        }
    }
}
