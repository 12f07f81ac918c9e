/*
 * Checks how a data-service answer maps to a licence result, and how LicenseManager reacts to a
 * dispatched snapshot. RobinApiResult.getResultCodeOf reads either a SmartPass status or an error
 * code with its subcode; the two helpers build responses with just one of these filled.
 * LicenseManager.dispatch stores a snapshot of service, serial and key, which the later queries
 * read back through the application. The last test dispatches an expired trial, then runs the
 * registration handler's need-login path and checks that no registration is queued and the trial
 * stays.
 */
package com.pelsavio.tmmssuite.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelsavio.tmmssuite.featurecontrol.FeatureController;
import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI.KDDIServices;
import com.pelsavio.tmmssuite.license.robin.RobinApiErrors;
import com.pelsavio.tmmssuite.license.robin.RobinApiResponse;
import com.pelsavio.tmmssuite.license.robin.RobinApiResult;
import com.pelsavio.tmmssuite.service.JobStore;
import com.pelsavio.tmmssuite.service.RegistrationRobinHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseStateTest {
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Only the status field is set, so the result depends on it alone.
     */
    private static RobinApiResponse smartpass(String status) {
        return new RobinApiResponse(status, null, null, null, null, null, null);
    }

    /**
     * Only the errors field is set. The message is empty, and the assertions vary only code and
     * subcode.
     */
    private static RobinApiResponse error(String code, String subcode) {
        return new RobinApiResponse(null, null, null, null, null, null, new RobinApiErrors(code, "", subcode, null));
    }

    @Test
    public void theDataServiceAnswerDecidesTheLicenceResult() {
        // Status "1" means joined. Both "9" and "99" mean not joined.
        assertEquals(RobinApiResult.RESULT_SMARTPASS_JOINED, RobinApiResult.getResultCodeOf(smartpass("1")));
        assertEquals(RobinApiResult.RESULT_SMARTPASS_NOT_JOINED, RobinApiResult.getResultCodeOf(smartpass("9")));
        assertEquals(RobinApiResult.RESULT_SMARTPASS_NOT_JOINED, RobinApiResult.getResultCodeOf(smartpass("99")));
        // An unknown status keeps the current licence: none here.
        assertEquals(RobinApiResult.RESULT_SMARTPASS_NOT_JOINED, RobinApiResult.getResultCodeOf(smartpass("5")));
        // RBN-ERROR-2002 maps to a token refresh failure only with subcode HNY14005. Any other
        // subcode is a generic error.
        assertEquals(RobinApiResult.RESULT_ERROR_TOKEN_REFRESH_FAILED,
                RobinApiResult.getResultCodeOf(error("RBN-ERROR-2002", "HNY14005")));
        assertEquals(RobinApiResult.RESULT_ERROR_GENERIC, RobinApiResult.getResultCodeOf(error("RBN-ERROR-2002", "OTHER")));
        assertEquals(RobinApiResult.RESULT_ERROR_MAINTENANCE, RobinApiResult.getResultCodeOf(error("RBN-ERROR-1001", null)));
        // A null response gives the generic error rather than throwing.
        assertEquals(RobinApiResult.RESULT_ERROR_GENERIC, RobinApiResult.getResultCodeOf(null));
    }

    @Test
    public void withoutAServiceOrWithAnExpiredTrialTheFeaturesAreOff() {
        Application app = RuntimeEnvironment.getApplication();
        // What TrialSeatJob dispatches when no serial came with the trial.
        LicenseManager.dispatch(app, new LicenseSnapshot(KDDIServices.NONE, null, null));
        // With service NONE and null serial and key, the app counts as unlicensed.
        assertTrue(LicenseManager.isUnlicensed(app));
        assertTrue(LicenseManager.isLicenseActive(app)); // read as "expired" by its callers
        assertEquals(FeatureController.FeatureStatus.DISABLE,
                LicenseManager.getFeatureStatus(FeatureController.Feature.values()[0], app));

        long now = System.currentTimeMillis();
        // The serial holds an end one day ago and the key an activation 31 days ago, so the trial
        // has run out and the features are disabled.
        LicenseManager.dispatch(app, new LicenseSnapshot(KDDIServices.FREE_TRIAL,
                String.valueOf(now - DAY), String.valueOf(now - 31 * DAY)));
        assertTrue(LicenseManager.isFreeTrialExpired(app));
        assertTrue(LicenseManager.isLicenseExpired(app));
        assertEquals(FeatureController.FeatureStatus.DISABLE,
                LicenseManager.getFeatureStatus(FeatureController.Feature.values()[0], app));
    }

    @Test
    public void anExpiredTrialIsNotRegisteredAgainWhenSmartPassIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        LicenseManager.dispatch(app, new LicenseSnapshot(KDDIServices.FREE_TRIAL,
                String.valueOf(now - DAY), String.valueOf(now - 31 * DAY)));

        // Takes the path the registration handler follows when the data service asks for a login.
        new RegistrationRobinHandler("job-1").onNeedLogin();

        // No job is left in status_initial, so no new trial registration was queued, and the
        // service stays FREE_TRIAL.
        assertTrue(JobStore.getInstance(app).getJobsByStatus("status_initial").isEmpty());
        assertEquals(KDDIServices.FREE_TRIAL, LicenseManager.getServices(app));
    }
}
