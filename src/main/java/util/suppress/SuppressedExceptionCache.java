/*
 * Maps each throwable to a list of its suppressed throwables through weakly referenced keys. Each
 * lookup first drains the reference queue, removing entries whose throwable has been collected.
 */
package util.suppress;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

final class SuppressedExceptionCache {
    private final ConcurrentHashMap<WeakThrowableKey, List<Throwable>> suppressedByKey = new ConcurrentHashMap<>(16, 0.75F, 10);
    private final ReferenceQueue<Throwable> referenceQueue = new ReferenceQueue<>();

    SuppressedExceptionCache() {
    }

    public final List<Throwable> getSuppressedList(Throwable throwable, boolean createIfAbsent) {
        while(true) {
            // purge entries whose throwable has already been collected
            Reference<? extends Throwable> reference = this.referenceQueue.poll();
            if (reference == null) {
                // A reference created with no queue is never enqueued; only the stored key
                // registers with referenceQueue.
                WeakThrowableKey lookupKey = new WeakThrowableKey(throwable, null);
                List<Throwable> existing = this.suppressedByKey.get(lookupKey);
                if (existing != null) {
                    return existing;
                }

                Vector<Throwable> created = new Vector<>(2);
                // putIfAbsent settles races: if another thread stored a list first, that list is
                // returned and this one is dropped.
                List<Throwable> previous = this.suppressedByKey.putIfAbsent(new WeakThrowableKey(throwable, this.referenceQueue), created);
                if (previous == null) {
                    previous = created;
                }

                return previous;
            }

            this.suppressedByKey.remove(reference);
        }
    }
}
