package freetrial;

import android.content.Context;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.service.ECScheduler;

/**
 * Free-trial set-up at the app's first launch.
 */
public class FreeTrialUtil {

    /**
     * A device whose license is a free trial (kept on the device across the first launch) gets
     * its deactivation and daily alarms.
     */
    public static void initFreeTrial() {
        Context context = BaseApplication.getInstance();
        if (LicenseManager.getServices(context) == LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL) {
            ECScheduler.scheduleFreeTrial(context);
        }
    }
}
