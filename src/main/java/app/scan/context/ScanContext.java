/*
 * Pools per-scan data bags. obtain reuses a context from a shared lock-free queue or creates one,
 * and recycle pops the actions pushed on its stack, last in first out, runs each bound to this
 * context, then wipes its values and returns it to the pool. Each context stores itself under
 * TARGET_OBJECT_KEY.
 */
package app.scan.context;

import android.content.pm.PackageInfo;

import action.Action;
import action.ActionData;
import action.ActionKey;

import java.io.File;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ScanContext extends ActionData {
    public static final ActionKey<ScanContext> TARGET_OBJECT_KEY = new ActionKey<>("KeyTargetObject");
    public static final ActionKey<PackageInfo> PACKAGE_INFO_KEY = new ActionKey<>("KeyPackageInfo");
    public static final ActionKey<File> FILE_KEY = new ActionKey<>("KeyFile");
    public static final ActionKey<String> ORIGIN_KEY = new ActionKey<>("KeyOrigin", "Installed");
    public static final ActionKey<String> SCAN_TYPE_KEY = new ActionKey<>("KeyScanType", "RealTimeScan");
    public static final ActionKey<Long> FILE_STEP_KEY = new ActionKey<>("KeyFileStep", 0L);

    private static ConcurrentLinkedQueue<ScanContext> pool = new ConcurrentLinkedQueue<>();

    private Stack<Action> stack = new Stack<>();

    private ScanContext() {
        put(TARGET_OBJECT_KEY, this);
    }

    public static void clearPool() {
        pool.clear();
    }

    public static ScanContext obtain() {
        ScanContext scanContext = pool.poll();
        if (scanContext == null) {
            scanContext = new ScanContext();
        } else {
            // recycle cleared values, self-reference included, so a pooled context must put it
            // back before use.
            scanContext.put(TARGET_OBJECT_KEY, scanContext);
        }
        return scanContext;
    }

    public void recycle() {
        while (!stack.empty()) {
            Action action = stack.pop();
            // Data is set just for the run and cleared afterwards, so the action keeps no
            // reference to a context that is about to be reused.
            action.setData(this);
            action.execute();
            action.clearData();
        }
        stack.clear();
        values.clear();
        // After this the context may be handed to another obtain caller, so it must not be used
        // any more.
        pool.add(this);
    }
}
