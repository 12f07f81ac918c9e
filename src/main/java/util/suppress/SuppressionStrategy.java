package util.suppress;

/**
 * How a throwable records another one that it suppressed: on the throwable itself, in a side
 * cache, or not at all.
 */
abstract class SuppressionStrategy {

    public abstract void addSuppressed(Throwable throwable, Throwable suppressed);
}
