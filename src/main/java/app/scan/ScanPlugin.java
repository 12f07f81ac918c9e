/*
 * Runs a state-machine scan for each runtime check this monitor receives. reset stores the
 * component name and an action pool in the shared store, then runs the optional setup and cleanup
 * actions found there. runStart installs the check action into ScanAgent and reads the scan
 * machine from the store, so it must run before any onCheckRuntime call. Each check passes its
 * ActionData to the cached scan action, which dispatches a copy of that machine with the data as
 * its context.
 */
package app.scan;

import action.Action;
import action.ActionData;
import action.ActionExecutor;
import action.ActionKey;
import actions.ActionPool;
import actions.StateMachine;
import app.task.ComponentBase;
import app.task.Monitor;

import com.pelsavio.tmmssuite.hybridpatternsupport.antimalware.scan.ScanAgent;

public class ScanPlugin extends Monitor {
    // keys used in ActionData
    public static final ActionKey<ActionExecutor> actionPoolKey = new ActionKey<ActionExecutor>("KeyActionPool");
    public static final ActionKey<StateMachine> scanMachineKey = new ActionKey<StateMachine>("KeyScanMachine");
    // cleanup
    public static final ActionKey<Action> cleanupActionKey = new ActionKey<Action>("KeyCleanupAction");
    // machine setup
    public static final ActionKey<Action> scanMachineSetupKey = new ActionKey<Action>("KeyScanMachineSetupAction");

    private StateMachine scanMachine = null;
    private Action scanAction = null;
    private ActionPool scanPool = null;

    @Override
    protected void onCheckRuntime(ActionData data) {
        // The scan action holds this data only while it executes, because runAction clears it
        // afterwards.
        runAction(getScanAction(), data);
    }

    @Override
    protected boolean runStart() {
        // hook the check action into the scan agent
        ScanAgent.setFileScanAction(getCheckAction());
        scanMachine = store.get(scanMachineKey);
        return true;
    }

    @Override
    protected boolean runStop() {
        if (scanPool != null) {
            // Nulling the field makes the next getScanPool call build and start a fresh pool.
            scanPool.shutdown();
            scanPool = null;
        }
        return true;
    }

    @Override
    public void reset() {
        super.reset();

        store.put(ComponentBase.nameKey, "RtScanMonitor");
        // The pool is stored before the setup action runs, so that action finds it in the store.
        store.put(actionPoolKey, getScanPool());

        // runs setup action
        Action action = store.get(scanMachineSetupKey);
        if (action != null) {
            action.setData(store);
            action.execute();
            action.clearData();
        }
        // cleanup action
        action = store.get(cleanupActionKey);
        if (action != null) {
            action.setData(store);
            action.execute();
            action.clearData();
        }
    }

    protected ActionExecutor getScanPool() {
        // The pool is rebuilt when missing or stopped. The cleanup action is submitted before
        // start, so it is queued ahead of any scan work.
        if (scanPool == null || scanPool.isStopped()) {
            scanPool = new ActionPool(1);
            Action cleanup = store.get(cleanupActionKey);
            if (cleanup != null) {
                scanPool.submit("**Cleanup**", cleanup);
            }
            scanPool.start();
        }
        return scanPool;
    }

    protected Action getScanAction() {
        if (scanAction == null) {
            scanAction = new Action() {
                @Override
                public boolean execute() {
                    // Each check dispatches on its own copy, so the machine read in runStart is
                    // not handed this check's context.
                    StateMachine machine = scanMachine.copy();
                    machine.setContext(getData());
                    machine.dispatch();
                    return true;
                }
            };
        }
        return scanAction;
    }

    protected void runAction(Action action, ActionData data) {
        action.setData(data);
        action.execute();
        action.clearData();
    }
}
