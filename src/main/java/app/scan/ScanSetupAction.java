/*
 * Setup action that puts a newly built action pool, with two named queues, under
 * ScanPlugin.actionPoolKey in its data.
 */
package app.scan;

import action.Action;
import action.ActionExecutor;
import actions.ActionPool;

public class ScanSetupAction extends Action {
    private ActionExecutor buildScanConfig() {
        final ActionPool pool = new ActionPool(2);
        pool.addQueue("marssdk-scan", 5);
        pool.addQueue("mix-write-history", 1);
        return pool;
    }

    @Override
    public boolean execute() {
        putValue(ScanPlugin.actionPoolKey, buildScanConfig());
        return true;
    }
}
