package freetrial;

import android.content.Context;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI;
import com.pelsavio.tmmssuite.license.LicenseManager;

import action.Action;
import app.util2.FreeTrialNotifier;

/**
 * The startup action of the first launch: a free-trial device gets the notice due today.
 */
public class FreeTrialEvent extends Action {

    @Override
    public boolean execute() {
        Context context = BaseApplication.getInstance();
        if (LicenseManager.getServices(context) == LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL) {
            FreeTrialNotifier.schedule(context);
        }
        return true;
    }
}
