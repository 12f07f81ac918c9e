package gms.base;

/**
 * The factory that InstanceHolder hands out to the executor suppliers. It has no calls of its
 * own: the suppliers only make sure the process-wide instance exists before building a pool.
 */
public interface JobFactory {
}
