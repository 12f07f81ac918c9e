package freetrial;

import android.content.Intent;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.service.ECScheduler;

/**
 * First-launch set-up of the free trial.
 */
public final class FreeTrialUtil {

    private FreeTrialUtil() {}

    /**
     * Asks ECScheduler to set the free-trial alarms (daily check and deactivation); it sets them
     * only while the licence service is FREE_TRIAL.
     */
    public static void initFreeTrial() {
        BaseApplication app = BaseApplication.getInstance();
        ECScheduler.enqueueWork(app, new Intent("tmms.set.freetrial.alarms"));
    }
}
