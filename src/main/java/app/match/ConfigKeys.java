package app.match;

import android.content.Context;

import action.ActionKey;

/**
 * Keys of the application-wide data the dispatcher holds. ActionData stores values by name, so
 * keys that share a name (FOREGROUND and FOREGROUND_KEY, FILE_PROVIDER and
 * FILE_PROVIDER_AUTHORITY, ...) read the value the other one wrote.
 */
public interface ConfigKeys {

    ActionKey<Context> APP_CONTEXT = new ActionKey<>("KeyAppContext");
    ActionKey<Context> CONTEXT = new ActionKey<>("KeyAppContext");

    // The registry that maps an event name ("ACTION_APP_INIT", "ACTION_BOOT_COMPLETED") to actions.
    ActionKey<Splitter> ACTION_REGISTRY = new ActionKey<>("KeyActionRegistry");
    ActionKey<Splitter> bootCompleted = new ActionKey<>("KeyActionRegistry");

    ActionKey<Boolean> FOREGROUND = new ActionKey<>("KeyForeground");
    ActionKey<Boolean> FOREGROUND_KEY = new ActionKey<>("KeyForeground", false);

    // Content provider authorities.
    ActionKey<String> SCAN_PROVIDER = new ActionKey<>("KeyScanProvider");
    ActionKey<String> UPDATE_PROVIDER = new ActionKey<>("KeyUpdateProvider");
    ActionKey<String> WTP_PROVIDER = new ActionKey<>("KeyWtpProvider");
    ActionKey<String> WTP_AUTHORITY = new ActionKey<>("KeyWtpProvider");
    ActionKey<String> FILE_PROVIDER = new ActionKey<>("KeyFileProvider");
    ActionKey<String> FILE_PROVIDER_AUTHORITY = new ActionKey<>("KeyFileProvider");

    // The app.realtime.DownloadMonitor instance (callers cast it).
    ActionKey<Object> DOWNLOAD_MONITOR = new ActionKey<>("KeyDownloadMonitor");
    ActionKey<Object> downloadMonitor = new ActionKey<>("KeyDownloadMonitor");

    ActionKey<String> GUID_KEY = new ActionKey<>("KeyGuid");
    ActionKey<Boolean> RESTART_REQUIRED = new ActionKey<>("KeyRestartRequired", false);
    ActionKey<Boolean> unrecoverableError = new ActionKey<>("KeyUnrecoverableError", false);
    ActionKey<String> PATTERN_PATH = new ActionKey<>("KeyPatternPath");
}
