/*
 * Delegates to the platform's Throwable.addSuppressed, so the throwable records the suppressed one
 * itself.
 */
package util.suppress;

final class NativeSuppressionStrategy extends SuppressionStrategy {
    NativeSuppressionStrategy() {
    }

    @Override
    public final void addSuppressed(Throwable throwable, Throwable suppressed) {
        throwable.addSuppressed(suppressed);
    }
}
