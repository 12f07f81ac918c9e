/*
 * Exposes one shared JobFactory, a JobStore built with null, through getInstance; nothing here
 * reassigns it.
 */
package gms.base;

public final class InstanceHolder {
    private static final JobFactory DEFAULT_INSTANCE = new JobStore(null);
    private static volatile JobFactory instance = DEFAULT_INSTANCE;

    public static JobFactory getInstance() {
        return instance;
    }
}
