package app.support;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.upload.UploadSession;
import diagnostics.FeatureFactory;
import feature.Feature;
import support.tool.LogTag;

/**
 * Runs the diagnostic dump the session names (its boundary, the dump data source, e.g. "All") and
 * then tells the collector through message 3 that it may save at once.
 */
public class DumpTask {

    private static final String TAG = LogTag.getTag(DumpTask.class);

    private final Handler handler;
    private final UploadSession session;
    private final Context context;

    public DumpTask(Handler handler, UploadSession session, Context context) {
        this.handler = handler;
        this.session = session;
        this.context = context;
    }

    public void start() {
        Feature feature = FeatureFactory.createFeature(session.getBoundary());
        if (feature != null) {
            feature.setContext(context);
            try {
                feature.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "dump failed", e);
            }
        } else {
            Log.d(TAG, "no dump for " + session.getBoundary());
        }
        handler.sendEmptyMessage(3);
    }
}
