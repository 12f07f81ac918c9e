/*
 * Wraps a Provider so that after its first successful get, the value is returned without calling
 * it again. The first get calls the wrapped provider while holding the wrapper's lock, caches the
 * result and drops the provider. Later calls return the cache from a volatile read without
 * locking.
 */
package app.inject;

import static app.inject.NullChecks.checkNotNull;

import com.google.firebase.inject.Provider;

/**
 * A provider that memoizes the result of another provider.
 */
public final class MemoizedProvider<T> implements Provider<T> {
    /**
     * Marks the not-yet-computed state apart from a cached null.
     */
    private static final Object UNINITIALIZED = new Object();

    public static <P extends Provider<T>, T> Provider<T> of(P provider) {
        checkNotNull(provider);
        // Returns an existing MemoizedProvider unchanged instead of wrapping it again.
        return (provider instanceof MemoizedProvider) 
            ? (Provider<T>) provider : new MemoizedProvider<>(provider);
    }

    private volatile Provider<T> provider;

    private volatile Object value = UNINITIALIZED;

    private MemoizedProvider(Provider<T> provider) {
        this.provider = provider;
    }

    @Override
    public T get() {
        Object value = this.value;
        if (value == UNINITIALIZED) {
            // synchronize, refresh, check again, fill-in
            synchronized (this) {
                value = this.value;
                if (value == UNINITIALIZED) {
                    // get the value, check again, cache it
                    value = provider.get();
                    // A re-entrant get on the same thread may already have stored a value; if that
                    // value differs from this one, the call throws.
                    this.value = checkSameResult(this.value, value);

                    this.provider = null; // clear the provider
                }
            }
        }
        return (T) value;
    }

    public static Object checkSameResult(Object old, Object neu) {
        if (old != UNINITIALIZED && old != neu)
            throw new IllegalStateException("Scoped provider was invoked recursively returning "
                + "different results: " + old + " & " + neu + ". This is likely due to a "
                + "circular dependency."); 
        return neu;
    }
}
