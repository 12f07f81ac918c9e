package freetrial;

import com.pelsavio.tmmssuite.core.app.BaseApplication;

import action.Action;
import app.util2.FreeTrialNotifier;

/**
 * The startup event of the first launch: puts up the free-trial notice when the licence is a
 * free trial at one of its notice days (FreeTrialNotifier decides; it posts nothing otherwise).
 */
public class FreeTrialEvent extends Action {

    @Override
    public boolean execute() {
        FreeTrialNotifier.showTrialNotification(BaseApplication.getInstance());
        return true;
    }
}
