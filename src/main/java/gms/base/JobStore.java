package gms.base;

/**
 * The default JobFactory. InstanceHolder makes the process-wide one with no parent factory; it
 * keeps none.
 */
final class JobStore implements JobFactory {

    JobStore(JobFactory parent) {
    }
}
