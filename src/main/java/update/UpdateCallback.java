/*
 * Listener for pattern update progress, results and errors, called from UpdateHandler.
 */
package update;

public interface UpdateCallback {

	void onScanOngoing();

	void onUpdateOngoing();

	void onResult(int result);

	void onError();

}
