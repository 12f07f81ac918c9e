/*
 * Runs an engine pattern update on a worker thread within the Task lifecycle. onReady runs the
 * setup action and starts a thread that starts the engine if needed and checks the cancel flag.
 * Unless cancelled, it runs the update, which blocks. handleResult maps the engine code to a
 * lastErrorKey string and to Error state. The thread then posts 3 (cancelled before start), 2
 * (success or cancelled update) or 101 (failure). onCancelled sets the flag the thread reads, and
 * onDone and onError run optional follow-up actions.
 */
package scan.task;

import action.Action;
import action.ActionKey;
import app.task.ComponentBase;
import app.task.Task;
import com.pelsavio.mars.marssdk.scan.ScanEngine;
import com.pelsavio.mars.marssdk.update.UpdateResult;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.core.sys.Log;

public class UpdateTask extends Task {
    /**
     * Defaults to false; onCancelled sets it, and the worker reads it once, before the update
     * begins.
     */
    public static final ActionKey<Boolean> cancelFlag = new ActionKey<Boolean>("KeyCancelFlag", false);
    public static final ActionKey<Integer> progressTotal = new ActionKey<Integer>("KeyProgressTotal", 0);
    public static final ActionKey<Integer> progressStep = new ActionKey<Integer>("KeyProgressStep", 0);
    public static final ActionKey<Action> setupUpdateItem = new ActionKey<Action>("KeySetupUpdateItem");
    public static final ActionKey<Action> cleanupUpdateItem = new ActionKey<Action>("KeyCleanupUpdateItem");
    public static final ActionKey<Action> noNeedUpdateAction = new ActionKey<Action>("KeyNoNeedUpdateAction");

    private Thread thread;

    private void clearKeys() {
        store.get(cancelFlag);
        store.get(progressTotal);
        store.get(progressStep);
        store.get(progressKey);
    }

    /**
     * Codes 1 and 100 return true and keep the state. Every other code logs the description, sets
     * Error and returns false. For example, 4 stores "ErrorNoNeedUpdate", which onError compares
     * against, and 100 stores "ErrorUpdateCancel" yet still counts as success.
     */
    private boolean handleResult(UpdateResult updateResult) {
        int retCode = updateResult.getResultCode();
        Log.debug("updateTask, retCode:" + retCode);
        switch (retCode) {
            case 2:
            case 3:
            case 7:
            case 8:
            case 9:
            case 10:
                store.put(ComponentBase.lastErrorKey, "ErrorAuFailure");
                break;
            case 6:
                store.put(ComponentBase.lastErrorKey, "ErrorOutOfMemory");
                break;
            case 100:
                store.put(ComponentBase.lastErrorKey, "ErrorUpdateCancel");
                break;
            case 0:
                store.put(ComponentBase.lastErrorKey, "ErrorAuFailure");
                break;
            case 4:
                store.put(ComponentBase.lastErrorKey, "ErrorNoNeedUpdate");
                break;
            case 5:
                store.put(ComponentBase.lastErrorKey, "ErrorNetworkFailure");
                break;
            case 1:
            default:
                break;
        }
        if (retCode == 1
                || retCode == 100) {
            return true;
        } else {
            Log.error(describeResult(updateResult));
            setState(Task.State.Error);
            return false;
        }
    }

    /**
     * Builds a log line, e.g. code 5 gives "UpdateTask return UPDATE_NETWORK_ERROR(5), msg: "
     * followed by the network message; codes outside 0–10 and 100 are named UNKNOWN_ERROR.
     */
    private static String describeResult(UpdateResult updateResult) {
        String desc;
        int retCode = updateResult.getResultCode();
        switch (retCode) {
            case 100:
                desc = "UpdateTask return " + "UPDATE_CANCELLED";
                break;
            case 1:
                desc = "UpdateTask return " + "UPDATE_SUCCESS";
                break;
            case 0:
                desc = "UpdateTask return " + "UPDATE_FATALERROR";
                break;
            case 3:
                desc = "UpdateTask return " + "UPDATE_UPDATING";
                break;
            case 5:
                desc = "UpdateTask return " + "UPDATE_NETWORK_ERROR";
                break;
            case 2:
                desc = "UpdateTask return " + "UPDATE_WRONG_MD5";
                break;
            case 6:
                desc = "UpdateTask return " + "UPDATE_NOMORE_SPACE";
                break;
            case 4:
                desc = "UpdateTask return " + "UPDATE_ALREADY_LATEST";
                break;
            case 7:
                desc = "UpdateTask return " + "UPDATE_LOAD_PATTERN_ERROR";
                break;
            case 8:
                desc = "UpdateTask return " + "UPDATE_CONVERT_PATTERN_ERROR";
                break;
            case 9:
                desc = "UpdateTask return " + "UPDATE_NOPATTERNFOUND";
                break;
            case 10:
                desc = "UpdateTask return " + "UPDATE_ENGINESTOPPED";
                break;
            default:
                desc = "UpdateTask return " + "UNKNOWN_ERROR";
                break;
        }

        desc += "(" + retCode + ")" + ", msg: " + updateResult.getNetworkErrorMsg();

        return desc;
    }

    @Override
    protected void onCancelled() {
        // Set before the parent handling so that a worker that has not reached its flag check yet
        // will post 3 instead of updating.
        store.put(cancelFlag, true);
        super.onCancelled();
    }

    @Override
    protected void onDone() {
        // Cleanup runs only if an action was stored under the key, and before the parent's done
        // handling.
        runActionIfPresent(cleanupUpdateItem);
        super.onDone();
    }

    @Override
    protected void onError() {
        super.onError();

        // Only the already-latest outcome triggers the extra action; other errors just get the
        // parent handling.
        if (getLastError().equals("ErrorNoNeedUpdate")) {
            runActionIfPresent(noNeedUpdateAction);
        }
    }

    @Override
    protected void onReady() {
        clearKeys();
        super.onReady();

        // The setup action runs on the caller's thread before the worker starts, and uses
        // runAction rather than the if-present form.
        runAction(setupUpdateItem);

        Log.debug("updateTask, doReady");
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.info("Enter update thread");

                // Engine start-up is done synchronously on the worker through the dispatcher
                // before the engine is fetched.
                if (!MarsEngineManager.isStarted()) {
                    Log.debug("MxSdk engine not started, perform initialization first");
                    BaseApplication.getInstance().getDispatcher().perform(new PatternInitializer());
                }

                ScanEngine engine = MarsEngineManager.getEngine();
                Log.debug("MxSdk online");

                int msg = 0;
                // The flag is not read again after updatePattern starts, so a later cancel depends
                // on the engine returning code 100.
                if (store.get(cancelFlag)) {
                    Log.debug("Update already canceled, perform cancel task");
                    msg = 3;
                } else {
                    // 以阻塞模式执行更新
                    UpdateResult updateResult = engine.updatePattern();
                    if (handleResult(updateResult)) {
                        // The stored pattern version is refreshed after both success and
                        // engine-side cancel, since both pass handleResult.
                        MarsEngineManager.updatePatternVersion();
                        msg = 2;
                    } else {
                        msg = 101;
                    }
                }
                sendMessage(msg);
            }
        });

        thread.start();
    }

    /**
     * Null until onReady has run.
     */
    public Thread getThread() {
        return thread;
    }
}
