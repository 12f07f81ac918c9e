/*
 * Suppression strategy that discards each suppressed throwable without recording it.
 */
package util.suppress;

final class NoOpSuppressionStrategy extends SuppressionStrategy {
    NoOpSuppressionStrategy() {
    }

    @Override
    public final void addSuppressed(Throwable throwable, Throwable suppressed) {
    }
}
