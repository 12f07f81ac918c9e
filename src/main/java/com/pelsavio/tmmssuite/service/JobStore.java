/*
 * Keeps network jobs in an in-memory map keyed by job id, backed by a SQLite table so that jobs
 * survive a restart of the process. getInstance opens the database once. openDatabase recreates
 * the table whenever the stored schema version is not 2 and prepares an InsertHelper for the four
 * job columns. addJob writes to both stores, while status and retry count change only in memory.
 * getJob and the checks built on it fall back to the table and copy a missing job into memory.
 * restoreJobs loads every readable stored job as status_waitretry so that scheduleRetryIfNeeded
 * can set an alarm. Public methods are synchronized on the store instance.
 */
package com.pelsavio.tmmssuite.service;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils.InsertHelper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.pelsavio.tmmssuite.service.NetworkJobManager.JobArguments;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JobStore {
    public static final String TAG = ServiceConstants.getLogTag(JobStore.class);

    /**
     * Null when neither open attempt in openDatabase succeeds, and most methods then skip their
     * database step.
     */
    private SQLiteDatabase database = null;
    /**
     * Exists only alongside an open database. It is rebuilt in reopenDatabase because it is bound
     * to the database object it was made from.
     */
    private  InsertHelper insertHelper = null;

    /**
     * Working copy of the jobs. Status, retry count and the cancelled flag live only here, while
     * the table keeps the status given at insert time.
     */
    private Map<String,MemoryJob> memoryJobs = new HashMap<String,MemoryJob>();
    /**
     * Column indexes resolved by InsertHelper from the column names. storeJobToDatabase uses them
     * to bind values.
     */
    private int jobIdColumn;
    private int jobStatusColumn;
    private int jobTypeColumn;
    private int jobArgsColumn;

    private static JobStore instance = null;

    private JobStore(Context context) {
        openDatabase(context);
    }

    /**
     * Drops the table and stamps version 2. openDatabase runs this together with createJobTable in
     * one transaction, so stored jobs are discarded whenever the version differs; a freshly
     * created file, for example, reports version 0.
     */
    private void dropJobTable() {
        database.execSQL("DROP TABLE IF EXISTS jobStore");
        database.setVersion(2);
    }

    /**
     * Writes the four columns through InsertHelper. Because job_id is UNIQUE ON CONFLICT REPLACE,
     * adding an existing id replaces its row rather than failing.
     */
    private void storeJobToDatabase(DatabaseJobResult result) {
        Log.d(TAG, "store job to database");
        // A missing InsertHelper means there is no usable database, so the job then lives only in
        // memory.
        if (insertHelper == null) {
            return;
        }
        insertHelper.prepareForInsert();
        insertHelper.bind(jobIdColumn, result.jobId);
        insertHelper.bind(jobStatusColumn, result.jobStatus);
        insertHelper.bind(jobTypeColumn, result.jobType);
        insertHelper.bind(jobArgsColumn, serializeArguments(result.jobArguments));
        insertHelper.execute();
    }

    /**
     * Java-serializes the arguments into a byte array for the BLOB column. Any IOException, such
     * as one from a non-serializable field, prints a trace and makes this return null.
     */
    public static byte[] serializeArguments(JobArguments arguments) {
        ObjectOutputStream out = null;
        ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
        try {
            out = new ObjectOutputStream(byteArrayStream);
            out.writeObject(arguments);
            return byteArrayStream.toByteArray();
        }catch (IOException e){
            e.printStackTrace();
        }finally{
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        Log.e(TAG, "write object to byte array error!");
        return null;
    }

    /**
     * The UNIQUE constraint with REPLACE keeps at most one row per job_id; _id is only the row id.
     */
    private void createJobTable() {
        if (database != null) {
            database.execSQL("CREATE TABLE jobStore (_id INTEGER PRIMARY KEY, job_id TEXT NOT NULL, job_status TEXT, job_type TEXT, job_para1 BLOB,  UNIQUE (job_id) ON CONFLICT REPLACE);");
        }
    }


    /**
     * Reverses serializeArguments. Null input, corrupt bytes or a class that cannot be found all
     * yield null after logging, and both loaders then skip that job.
     */
    public static JobArguments deserializeArguments(byte[] args) {
        JobArguments jobArgs = null;
        ObjectInputStream in = null;
        if (args == null) {
            Log.e(TAG, "Read object from byte array error!");
            return null;
        }
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(args));
            jobArgs = (JobArguments)in.readObject();
            return jobArgs;
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }finally{
            if (in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.e(TAG, "Read object from byte array error!");
        return null;
    }

    /**
     * Parameterized delete, so an unknown id simply deletes nothing.
     */
    private void deleteFromDatabase(String jobId) {
        if (database == null) {
            return;
        }
        database.execSQL("DELETE FROM jobStore WHERE job_id = ?",
                new String[]{jobId});
    }

    /**
     * Replaces any existing entry but carries over its cancelled flag, so re-adding or reloading a
     * job cannot clear a cancellation. The retry count, however, restarts at 0.
     */
    private void putMemoryJob(String jobId, JobArguments arguments, String jobType, String status) {
        boolean cancelled = false;
        if (hasMemoryJob(jobId)) {
            Log.d(TAG, "update memory store for " + jobId);
            cancelled = getJob(jobId).isCancelled();
        }
        MemoryJob mj = new MemoryJob(arguments, jobType, status);
        mj.cancelled = cancelled;
        Log.d(TAG, "add memory job " + jobId);
        memoryJobs.put(jobId, mj);
    }

    private void removeMemoryJob(String jobId) {
        Log.d(TAG, "delete memory job " + jobId);
        memoryJobs.remove(jobId);
    }

    private MemoryJob getMemoryJob(String jobId) {
        return memoryJobs.get(jobId);
    }

    private boolean hasMemoryJob(String jobId) {
        Log.d(TAG, "query memory job " + jobId);
        return memoryJobs.containsKey(jobId);
    }

    /**
     * Returns an empty list when there is no database. Rows whose blob cannot be deserialized are
     * left out. An IllegalStateException from the cursor ends the scan, and the rows gathered so
     * far are returned.
     */
    private List<DatabaseJobResult> loadAllJobsFromDatabase() {
        List<DatabaseJobResult> results = new ArrayList<DatabaseJobResult>();
        Cursor cursor = null;
        if (database != null) {
            try {
                cursor = database.rawQuery("SELECT job_id, job_status, job_type, job_para1 FROM jobStore", null);
                while (cursor.moveToNext()) {
                    DatabaseJobResult jobResult = new DatabaseJobResult();
                    jobResult.jobId = cursor.getString(0);
                    jobResult.jobStatus = cursor.getString(1);
                    jobResult.jobType = cursor.getString(2);
                    jobResult.jobArguments = deserializeArguments(cursor.getBlob(3));
                    if (jobResult.jobArguments == null) {
                        Log.e(TAG, "read job arguments error in get all jobs " + jobResult.jobId);
                        continue;
                    }
                    results.add(jobResult);
                }
            } catch (IllegalStateException ex) {
                Log.e(TAG, "get job from database " + ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return results;
    }

    /**
     * Returns null when the id is absent, its arguments cannot be read, or the cursor throws
     * IllegalStateException. The unique job_id guarantees at most one matching row.
     */
    private DatabaseJobResult loadJobFromDatabase(String jobId) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT job_id, job_status, job_type, job_para1 FROM jobStore WHERE job_id = ?", new String[]{jobId});
            if (cursor.moveToFirst()) {
                DatabaseJobResult jobResult = new DatabaseJobResult();
                jobResult.jobId = cursor.getString(0);
                jobResult.jobStatus = cursor.getString(1);
                jobResult.jobType = cursor.getString(2);
                jobResult.jobArguments = deserializeArguments(cursor.getBlob(3));
                if (jobResult.jobArguments == null) {
                    Log.e(TAG, "read job arguments error " + jobResult.jobId);
                    return null;
                }
                return jobResult;
            } else {
                return null;
            }
        } catch (IllegalStateException ex) {
            Log.e(TAG, "get job from database " + ex);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls open the database only once. The
     * context passed on the first call is the one used.
     */
    public static synchronized JobStore getInstance(Context context) {
        if (instance == null) {
            instance = new JobStore(context);
        }
        return instance;
    }

    /**
     * Plain row holder moved between the table and memory. toString leaves out the arguments.
     */
    public static class DatabaseJobResult {
        public String jobId = null;
        public String jobStatus = null;
        public String jobType = null;
        public JobArguments jobArguments = null;

        public DatabaseJobResult() {
        }

        public DatabaseJobResult(String jobId, String jobStatus, String jobType, JobArguments jobArguments) {
            this.jobId = jobId;
            this.jobStatus = jobStatus;
            this.jobType = jobType;
            this.jobArguments = jobArguments;
        }

        @Override
        public String toString() {
            return "DatabaseJobResult [jobID=" + jobId + ", jobStatus=" + jobStatus + ", jobType=" + jobType + "]";
        }
    }

    /**
     * In-memory state of one job. Its status string is one of the values the store and its callers
     * use, such as status_initial, status_waitretry or status_run.
     */
    public static class MemoryJob {
        public JobArguments arguments;
        public String status;
        public String jobType;
        private int retryTimes = 0;
        boolean cancelled = false;

        public MemoryJob(JobArguments arguments, String jobType, String status) {
            this.arguments = arguments;
            this.jobType = jobType;
            this.status = status;
        }

        /**
         * The count wraps modulo 10, so after 9 the next increment gives (9 + 1) % 10 = 0.
         */
        public void incrementRetryTimes() {
            retryTimes = (retryTimes + 1) % 10;
        }

        public int getRetryTimes() {
            return retryTimes;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void setStatus(String stat) {
            status = stat;
        }
    }

    /**
     * Opens jobStore.db. If that throws SQLiteException, the file is deleted and opened once more;
     * if the delete fails, database stays null.
     */
    private void openDatabase(Context context) {
        try {
            database = context.openOrCreateDatabase("jobStore.db", Context.MODE_PRIVATE, null);
        }catch (SQLiteException e){
            if (context.deleteDatabase("jobStore.db")){
                // dropped corrupted data file, try again
                database = context.openOrCreateDatabase("jobStore.db", Context.MODE_PRIVATE, null);
            }
        }
        // Drop and create share one transaction, so either both take effect or the old table
        // stays.
        if (database != null && database.getVersion() != 2) {
            database.beginTransaction();
            try {
                dropJobTable();
                createJobTable();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        // The column names resolved here must match the ones created in createJobTable.
        if (database != null) {
            insertHelper = new InsertHelper(database, "jobStore");
            jobIdColumn = insertHelper.getColumnIndex("job_id");
            jobStatusColumn = insertHelper.getColumnIndex("job_status");
            jobTypeColumn = insertHelper.getColumnIndex("job_type");
            jobArgsColumn = insertHelper.getColumnIndex("job_para1");
        }
    }
    /**
     * Checks memory only, unlike getJob, so a job still held only in the database counts as absent
     * here.
     */
    public synchronized boolean containsJob(String jobId) {
        MemoryJob job = memoryJobs.get(jobId);
        if (job == null) {
            Log.e(TAG, "update job find empty for " + jobId);
            return false;
        }
        return true;
    }

    /**
     * Changes only the in-memory status. The row keeps its original status, which restoreJobs
     * replaces with status_waitretry anyway.
     */
    public synchronized boolean updateJobStatus(String jobId, String status) {
        Log.d(TAG, "update " + status + " for " + jobId);
        MemoryJob job = memoryJobs.get(jobId);
        if (job == null) {
            Log.e(TAG, "update job tatus find empty for " + jobId);
            return false;
        }
        job.setStatus(status);
        return true;
    }

    /**
     * Goes through getJob, so a job held only in the database is loaded into memory first and then
     * counted.
     */
    public synchronized void increaseRetryTimes(String jobId) {
        MemoryJob ret = getJob(jobId);
        if (ret == null) {
            Log.w(TAG, "No job for adding retry times " + jobId);
            return;
        }
        ret.incrementRetryTimes();
    }

    /**
     * Empties both stores, but the table itself remains.
     */
    public synchronized void clearAll() {
        memoryJobs.clear();
        if (database != null) {
            database.execSQL("DELETE FROM jobStore", new Object[0]);
        }
    }

    /**
     * Removes the database row first, then the memory entry. An unknown id does nothing in either
     * store.
     */
    public synchronized void removeJob(String jobId) {
        deleteFromDatabase(jobId);
        removeMemoryJob(jobId);
    }

    /**
     * Iterates over a copy of the keys because removeJob deletes from memoryJobs, which would
     * otherwise break the iteration with ConcurrentModificationException. Jobs of the target type
     * that are in status_run are kept.
     */
    public synchronized void filterJobsByType(String targetJobType) {
        Set<String> keys = new HashSet<String>(memoryJobs.keySet());
        for (String jobId : keys) {
            MemoryJob jobEntity = memoryJobs.get(jobId);
            if (jobEntity.jobType.equals(targetJobType) && !jobEntity.status.equals("status_run")) {
                Log.d(TAG, "Will filter job " + jobId + "for type " + targetJobType);
                removeJob(jobId);
            }
        }
    }

    /**
     * Searches memory only. It returns the live MemoryJob objects, so changes made by callers
     * affect the store.
     */
    public synchronized List<MemoryJob> getJobsByStatus(String status) {
        List<MemoryJob> ret = new ArrayList<MemoryJob>();
        for (String key : memoryJobs.keySet()) {
            if (memoryJobs.get(key).status.equals(status)) {
                Log.d(TAG, "find job " + key + " match status " + status);
                ret.add(memoryJobs.get(key));
            }
        }
        return ret;
    }

    /**
     * Loads the job from the database when memory misses, and returns null when neither store has
     * it.
     */
    public synchronized MemoryJob getJob(String jobId) {
        if (!ensureJobLoaded(jobId)) {
            return null;
        }
        return getMemoryJob(jobId);
    }

    /**
     * Returns 0 for an unknown job, the same value as for a job that was never retried.
     */
    public synchronized int getRetryTimes(String jobId) {
        MemoryJob ret = getJob(jobId);
        if (ret == null) {
            Log.w(TAG, "No job for getting retry times " + jobId);
            return 0;
        }
        int retryTimes = ret.getRetryTimes();
        Log.d(TAG, "job retry times " + retryTimes);
        return retryTimes;
    }

    /**
     * A database hit is copied to memory with status_initial, whatever status the row holds. The
     * copy is not cancelled, since no earlier memory entry existed to carry a flag over.
     */
    public synchronized boolean ensureJobLoaded(String jobId) {
        if (hasMemoryJob(jobId)) {
            return true;
        }
        Log.d(TAG, "Find no job in memory " + jobId);
        DatabaseJobResult ret = loadJobFromDatabase(jobId);
        if (ret == null) {
            Log.d(TAG, "Database also has no job " + jobId);
            return false;
        }
        Log.w(TAG, "Copy job from database2memory " + jobId);
        putMemoryJob(jobId, ret.jobArguments, ret.jobType, "status_initial");
        return true;
    }

    /**
     * An unknown job counts as cancelled, so result broadcasts and retries for it are skipped.
     */
    public synchronized boolean isJobCancelled(String jobId) {
        MemoryJob ret = getJob(jobId);
        if (ret == null) {
            Log.w(TAG, "No job for checking cancel " + jobId);
            return true;
        }
        boolean cancelled = ret.isCancelled();
        Log.w(TAG, "check job cancel result " + cancelled);
        return cancelled;
    }

    /**
     * Sets one alarm 1000 ms ahead for all waiting jobs, and only when at least one job is in
     * status_waitretry.
     */
    public synchronized void scheduleRetryIfNeeded(AlarmManager alarmManager, Context context) {
        List<MemoryJob> waitingJobs = getJobsByStatus("status_waitretry");
        if (waitingJobs.size() > 0) {
            NetworkJob.scheduleRetry(1000L, alarmManager, context);
        }
    }

    /**
     * Jobs already in memory keep their state. Every other readable stored job is added as
     * status_waitretry, with a retry count of 0 and no cancel flag.
     */
    public synchronized void restoreJobs() {
        List<JobStore.DatabaseJobResult> results = loadAllJobsFromDatabase();
        for (JobStore.DatabaseJobResult result : results) {
            if (hasMemoryJob(result.jobId)) {
                Log.w(TAG, "memory already has job " + result.jobId);
                continue;
            }
            JobStore.MemoryJob newJob = new JobStore.MemoryJob(result.jobArguments, result.jobType, "status_waitretry");
            memoryJobs.put(result.jobId, newJob);
        }
    }

    /**
     * Writes the row before the memory entry. A re-added id replaces both, while its cancel flag
     * survives in memory.
     */
    public synchronized void addJob(String jobId, String jobType, String status, JobArguments arguments) {
        storeJobToDatabase(new DatabaseJobResult(jobId, status, jobType, arguments));
        putMemoryJob(jobId, arguments, jobType, status);
    }

    /**
     * Returns without effect while the database is open. Only a never-opened store or a closed
     * handle is handled here.
     */
    public synchronized void reopenDatabase(Context context) {
        // re-create the database if it was never opened
        if (database == null) {
            context.deleteDatabase("jobStore.db");
            openDatabase(context);
        }

        // A closed handle is reopened without the version check. The InsertHelper and column
        // indexes are then rebuilt, because the old ones belong to the closed handle.
        if (database != null && !database.isOpen()) {
            database = context.openOrCreateDatabase("jobStore.db", Context.MODE_PRIVATE, null);
            if (database != null) {
                // database reopened, recover statements
                insertHelper = new InsertHelper(database, "jobStore");
                jobIdColumn = insertHelper.getColumnIndex("job_id");
                jobStatusColumn = insertHelper.getColumnIndex("job_status");
                jobTypeColumn = insertHelper.getColumnIndex("job_type");
                jobArgsColumn = insertHelper.getColumnIndex("job_para1");
            }
        }
    }
}
