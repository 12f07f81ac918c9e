/*
 * Base for check results: the checked package name and a success flag.
 */
package app.prilavan;

public abstract class CheckResult {
    public String packageName;
    public boolean success;

    public CheckResult() {
    }
}
