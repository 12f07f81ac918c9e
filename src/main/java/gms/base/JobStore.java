package gms.base;

/**
 * The default JobFactory. It may sit on top of another factory; the process-wide default has
 * none.
 */
final class JobStore implements JobFactory {
    private final JobFactory parent;

    JobStore(JobFactory parent) {
        this.parent = parent;
    }
}
