package feature;

import android.content.Context;

/**
 * One diagnostic job of a dump (see diagnostics.FeatureFactory). Built through its no-argument
 * constructor, given a context, then run.
 */
public abstract class Feature {

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Runs the job on the calling thread.
     */
    public void run() {
        execute();
    }

    protected abstract void execute();
}
