/*
 * Android Application base that owns one ActionRunner, seeds its shared data from
 * createProperties() in the constructor, and publishes itself as a static instance. In onCreate it
 * asks the subclass registry for the actions under ACTION_APP_INIT and runs them all through that
 * runner. Other components, such as the boot receiver, reach the same runner through
 * getInstance().
 */
package com.pelsavio.tmmssuite.core.app;

import app.match.Splitter;

import action.ActionData;

import com.pelsavio.tmmssuite.core.coroutines.CoroutinesScopeSupportApplication;
import com.pelsavio.tmmssuite.core.sys.Log;

import actions.ActionRunner;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseApplication extends CoroutinesScopeSupportApplication {
    // 管理所有 Action 的交互
    // 将 Action 串联成为一个或多个有意义的操作
    // Application 将维持串联后的操作
    protected ActionRunner dispatcher;

    /**
     * Set in the constructor; null until the first BaseApplication is built, and replaced by each
     * later one.
     */
    private static BaseApplication instance;

    public BaseApplication() {
        super();
        dispatcher = new ActionRunner();
        // createProperties() runs inside this base constructor, so an override still sees its
        // subclass fields uninitialized.
        Map<String,Object> properties = createProperties();
        ActionData data = new ActionData(properties);
        dispatcher.setDataMap(data);

        instance = BaseApplication.this;
    }

    protected abstract Splitter getActionRegistry();

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * getActionRunner and getModuleManager return this same runner.
     */
    public ActionRunner getDispatcher() {
        return dispatcher;
    }

    public ActionRunner getActionRunner() {
        return dispatcher;
    }

    /** The feature modules are kept in the shared data under their ModuleKeys. */
    public ActionRunner getModuleManager() {
        return dispatcher;
    }

    protected Map<String,Object> createProperties() {
        HashMap<String,Object> properties = new HashMap<String,Object>();
        return properties;
    }

    @Override
    public void onCreate() {
        Log.info("====== Begin with TmmsSuiteApplication ======");
        super.onCreate();

        Splitter registry = getActionRegistry();
        String[] actions = registry.split("ACTION_APP_INIT");
        try {
            // Any Exception from the init actions is printed and swallowed, so startup continues
            // and the done line is still logged.
            dispatcher.runAll(actions);
        } catch( Exception e ) {
            e.printStackTrace();
        }
        Log.info("onCreated done");
    }

}
