package com.pelsavio.tmmssuite.background.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.pelsavio.tmmssuite.consumer.login.ui.LolaSignInTest;
import com.pelsavio.tmmssuite.service.LicensePreferences;
import com.pelsavio.tmmssuite.service.LicenseScheduleTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import standin.RobinDataServer;

@RunWith(RobolectricTestRunner.class)
public class UsageReportWorkTest {
    private RobinDataServer robin;
    private Application app;

    @Before
    public void startDataService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        robin = new RobinDataServer();
        robin.start();
        LicenseScheduleTest.pointAtDataService(app, robin.getUrl());
    }

    @After
    public void stopDataService() {
        LolaSignInTest.forgetAgreement();
        robin.stop();
    }

    /**
     * Runs one worker of the app with its input, as WorkManager would on its first attempt.
     */
    private ListenableWorker.Result run(Class<? extends ListenableWorker> type, Data input) throws Exception {
        Configuration config = ((Configuration.Provider) app).getWorkManagerConfiguration();
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Executors.newSingleThreadExecutor(),
                new WorkManagerTaskExecutor(config.getTaskExecutor()), config.getWorkerFactory(), null, null);
        ListenableWorker worker = config.getWorkerFactory().createWorkerWithDefaultFallback(app, type.getName(), params);
        return ((androidx.work.Worker) worker).doWork();
    }

    @Test
    public void afterSignInTheDataServiceGivesTheIdsButTheRefusedLicenceSendsNoUsageReport() throws Exception {
        LolaSignInTest.signIn();

        // The sign-in queued the acst fetch; it and the device-id fetch get their answers.
        List<WorkInfo> acst = WorkManager.getInstance(app).getWorkInfosForUniqueWork(TmmsWorkTags.GET_ACST.getTag()).get();
        assertEquals(1, acst.size());
        assertTrue(run(GetAcstWork.class, Data.EMPTY) instanceof ListenableWorker.Result.Success);
        ListenableWorker.Result gotId = run(GetRobinDeviceIdWork.class, Data.EMPTY);
        assertTrue(gotId instanceof ListenableWorker.Result.Success);
        String deviceId = LicensePreferences.getInstance(app).getStoredString();
        assertEquals(deviceId, ((ListenableWorker.Result.Success) gotId).getOutputData().getString("deviceId"));
        // A report queued before the id was stored runs its chain's first step after it: the stored
        // id is handed on to the sending step with the report's input.
        Data queued = new Data.Builder().putInt("osType", 1).build();
        Data handedOn = ((ListenableWorker.Result.Success) run(GetRobinDeviceIdWork.class, queued)).getOutputData();
        assertEquals(deviceId, handedOn.getString("deviceId"));
        assertEquals(1, handedOn.getInt("osType", 0));

        // Usage reports go out only under a licence: with none, nothing is queued and a report
        // already queued stops before sending.
        SendAppUsagesWork.sendBaseInfo(app);
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("App Usages: Base info").get().isEmpty());
        Data report = new Data.Builder().putString("deviceId", deviceId).putInt("osType", 1).build();
        assertTrue(run(SendAppUsagesWork.class, report) instanceof ListenableWorker.Result.Failure);
        assertTrue(robin.getUsageReports().isEmpty());
    }
}
