package control;

import android.content.Context;

import support.tool.LogCollectorSettings;

/**
 * Switches the log watchdog (beta settings): the state is kept in the log collector settings,
 * which the application reads when it starts the watchdog.
 */
public class WatchdogController {
    public static void setWatchdogState(boolean enabled, Context context) {
        LogCollectorSettings.init(context);
        LogCollectorSettings.setWatchdogEnabled(enabled);
    }
}
