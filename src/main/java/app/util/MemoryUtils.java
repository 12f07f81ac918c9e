package app.util;

/**
 * The process's Java heap: low when less than a tenth of the largest heap it may grow to is left.
 */
public final class MemoryUtils {

    private MemoryUtils() {
    }

    public static boolean isLowMemory() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long available = runtime.maxMemory() - used;
        return available < runtime.maxMemory() / 10;
    }
}
