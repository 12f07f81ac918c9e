/*
 * Keeps suppressed throwables outside the Throwable, in a per-throwable cache list created on
 * first use. A throwable suppressing itself throws IllegalArgumentException.
 */
package util.suppress;

final class ReusingSuppressionStrategy extends SuppressionStrategy {
    private final SuppressedExceptionCache cache = new SuppressedExceptionCache();

    ReusingSuppressionStrategy() {
    }

    @Override
    public final void addSuppressed(Throwable throwable, Throwable suppressed) {
        if (suppressed == throwable) {
            throw new IllegalArgumentException("Self suppression is not allowed.", suppressed);
        } else {
            this.cache.getSuppressedList(throwable, true).add(suppressed);
        }
    }
}
