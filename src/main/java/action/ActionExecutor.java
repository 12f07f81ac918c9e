/*
 * Contract for a runner that accepts named actions and controls their lifecycle.
 */
package action;

public interface ActionExecutor {

    void submit(String actionName, Action action);

    void cancelAll();

    void shutdown();

    void start();
}
