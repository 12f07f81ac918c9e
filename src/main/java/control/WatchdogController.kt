package control

import android.content.Context
import app.notify.LogWatchdog
import support.tool.LogCollectorSettings

/**
 * Turns the log watchdog of the debug tools on or off, now and for later starts.
 */
object WatchdogController {

    @JvmStatic
    fun setWatchdogState(enabled: Boolean, context: Context) {
        LogCollectorSettings.init(context)
        LogCollectorSettings.setWatchdogEnabled(enabled)
        LogWatchdog.instance.start(enabled, context)
    }
}
