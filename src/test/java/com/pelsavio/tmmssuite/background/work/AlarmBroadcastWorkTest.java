/*
 * Checks AlarmBroadcastWork, which carries alarms as WorkManager work. scheduleLicenseCheck stores
 * alarm info for the check tag and enqueues work. Running that work by hand returns success,
 * removes the stored info and sends the licence alarm broadcast to ECSchedulerAlarmReceiver; once
 * the main looper runs, job 10004 is pending. isAlarmIntent accepts only known actions without the
 * from-work extra, and schedule rejects any other action with IllegalArgumentException.
 */
package com.pelsavio.tmmssuite.background.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.pelsavio.tmmssuite.service.ECSchedulerAlarmReceiver;
import com.pelsavio.tmmssuite.service.ECScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The licence check alarm that ECScheduler stores in AlarmBroadcastWork fires: the work broadcasts it to
 * ECSchedulerAlarmReceiver, which queues the check on ECScheduler.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmBroadcastWorkTest {

    /** The pending work of a tag, run now the way WorkManager runs it when its delay is over. */
    static ListenableWorker.Result runPendingWork(Application app, String tag) throws Exception {
        // If several works of the tag are enqueued, the last one in the list wins.
        WorkInfo pending = null;
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag(tag).get();
        for (WorkInfo info : infos) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                pending = info;
            }
        }
        assertNotNull(pending);
        String id = pending.getId().toString();
        // The WorkSpec is read on a separate single-thread executor while the test blocks on the
        // result, keeping the database query off the main thread.
        WorkSpec spec = Executors.newSingleThreadExecutor().submit(
                () -> WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(id)).get();
        // Only the id, the stored input and the tag are filled in; the other parameters stay zero
        // or null because doWork is called directly, not through WorkManager.
        WorkerParameters params = new WorkerParameters(pending.getId(), spec.input, Collections.singleton(tag),
                new WorkerParameters.RuntimeExtras(), 0, 0, null, null, null, null, null);
        return new AlarmBroadcastWork(app, params).doWork();
    }

    @Test
    public void theLicenceCheckAlarmReachesItsReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ECScheduler.scheduleLicenseCheck(app);
        String tag = TmmsWorkTags.SCHEDULED_EC_CHECK.getTag();
        assertNotNull(AlarmWorkStore.fromContext(app).loadAlarmInfo(tag));

        assertEquals(ListenableWorker.Result.success(), runPendingWork(app, tag));
        // Running the work removes its stored alarm info, so the fired alarm no longer reads as
        // pending.
        assertNull(AlarmWorkStore.fromContext(app).loadAlarmInfo(tag));
        // The last recorded broadcast is the one the work just sent.
        Intent fired = Shadows.shadowOf(app).getBroadcastIntents().get(Shadows.shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("tmms.check.license.alarm.came", fired.getAction());
        assertEquals(ECSchedulerAlarmReceiver.class.getName(), fired.getComponent().getClassName());

        // The receiver's handling runs on the main looper; idling it lets the check be queued as
        // job 10004.
        ShadowLooper.idleMainLooper();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(10004));
    }

    @Test
    public void onlyKnownActionsAreAlarmsAndTheRelayedBroadcastIsNotOne() {
        Intent alarm = new Intent("tmms.check.license.alarm.came");
        assertTrue(AlarmBroadcastWork.isAlarmIntent(alarm));
        // The work marks its relayed broadcast with this extra, so the relayed copy is not taken
        // for a new alarm.
        alarm.putExtra("extra.is.from.work", true);
        assertEquals(false, AlarmBroadcastWork.isAlarmIntent(alarm));
        assertEquals(false, AlarmBroadcastWork.isAlarmIntent(new Intent("some.other.action")));
        try {
            // An unknown action must throw IllegalArgumentException; reaching the next line fails
            // the test.
            AlarmBroadcastWork.schedule(RuntimeEnvironment.getApplication(), 0, new Intent("some.other.action"));
            throw new AssertionError("an unknown action was scheduled");
        } catch (IllegalArgumentException expected) {
        }
    }
}
