/*
 * Runs support-log work as a started service: it collects logs, dumps data and uploads or mails
 * the results, each in response to an intent action. onStartCommand puts the service in the
 * foreground, makes sure the handler threads exist, and passes the intent to handleIntent.
 * handleIntent turns each action into a numbered message for one of three ServiceHandler
 * instances: one on the collect thread, one on the work thread and one on the main looper. All
 * three share a single switch, so the thread that runs a case depends on which handler received
 * the message. The cases share the UploadSession built in initConfig and refreshed per collection
 * request, together with collectCode, cancelled, collector and the uploading flag. Long work runs
 * on a cached thread pool, outcomes go out as broadcasts to LogCollectionCallbackReceiver, and
 * message 4 on the main handler ends the service.
 */
package com.pelsavio.tmmssuite.supporttool.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.service.LicensePreferences;
import com.pelsavio.tmmssuite.supporttool.bean.StartupFeature;
import com.pelsavio.tmmssuite.supporttool.receiver.LogCollectionCallbackReceiver;
import com.pelsavio.tmmssuite.supporttool.util.LogUtil;
import com.pelsavio.tmmssuite.util.ProtectedNotification;

import app.upload.HttpInfo;
import app.upload.UploadItem;
import app.upload.UploadParams;
import app.upload.UploadResponse;
import app.upload.UploadResult;
import app.upload.UploadSession;
import app.upload.UploadTask;

import app.support.Collector;
import app.support.DumpTask;
import app.support.LogCollector;
import app.support.LogDumpCollector;
import app.support.SupportUploader;

import supportlog.IntentExtras;

import support.tool.LogCollectorSettings;
import support.tool.LogFileCollector;
import support.tool.LogTag;
import support.tool.StringUtil;

import resources.PrefKeys;
import resources.ResourceIds;

import app.util2.GuidManager;

import app.util.NetworkStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BackendService extends Service {
    /**
     * Shared by every instance because it is static. It runs the dump, collect and upload workers
     * so that no handler thread blocks while they run, and it creates threads on demand.
     */
    private final static ExecutorService cachedExecutor = Executors.newCachedThreadPool();
    /**
     * Backs collectHandler. stopThreads sets it to null, and initHandlers then builds a new thread
     * and handler on the next start command.
     */
    private HandlerThread collectThread;
    /**
     * Backs dumpHandler and follows the same null-means-rebuild rule as collectThread.
     */
    private HandlerThread workThread;

    /**
     * Created at most once by message 1 and never cleared, so later start requests on the same
     * instance are ignored while it exists.
     */
    private LogCollector collectTask;
    private DumpTask dumpTask;
    private Handler collectHandler;
    private Handler dumpHandler;
    /**
     * Runs on the main looper. Messages 4 (finish) and 10 (token toast) are sent here, so their
     * Toast calls run on the UI thread. stopThreads leaves it alone.
     */
    private Handler mainHandler;
    private UploadSession config;
    private final String tag = LogTag.getTag(BackendService.class);
    /**
     * Volatile because a handler thread sets it and an executor worker clears it. It rejects a
     * second message 7 while an upload is in progress.
     */
    private volatile boolean uploading = false;
    /**
     * The tCode from the collect intent. The values "AuthError" and "SimLock" choose the collector
     * type, the auto-save setting and the stop and upload flow; any other value takes the plain
     * auto-save path.
     */
    private String collectCode;
    private String collectFileName;
    /**
     * Set by message 11 and reset by every collect action. It only changes behaviour when
     * collectCode is "AuthError".
     */
    private boolean cancelled = false;
    /**
     * Non-null while a tCode collection is active. It is volatile because the upload worker polls
     * it and waits until message 8 sets it back to null.
     */
    private volatile Collector collector;
    /**
     * Static handle to the most recently submitted upload worker, kept so that message 11 can
     * interrupt it.
     */
    private static Future uploadFuture;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(tag, "onCreate()");
        // The handlers must exist before any intent arrives, and logConfig reads the session that
        // initConfig has just built.
        initHandlers();
        initConfig();
        logConfig();
    }

    @Override
    public void onDestroy() {
        // Removes the foreground notification. The handler threads are stopped separately by
        // stopThreads, at the points where work ends.
        stopForeground(true);
        Log.d(tag, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Goes foreground before doing any work, so the notification is up even if handleIntent
     * throws.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();
        Log.d(tag, "onStartCommand()");
        // Called again here because stopThreads nulls the threads, and a later start on a
        // still-living instance does not run onCreate again.
        initHandlers();
        try {
            handleIntent(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from dispatching the intent ends the service instead of leaving it
            // running idle.
            stopSelf();
        }
        // After the process is killed the service is not recreated unless intents are pending. A
        // null intent would be ignored by handleIntent in any case.
        return START_NOT_STICKY;
    }

    /**
     * Builds the default session. logConfig's labels show what each generic field carries:
     * serverUrl is the startup mode, totalCount and doneCount are the collect and dump size
     * limits, offset is the dump timeout, retryCount is the collect timeout and chunkSize is the
     * temp-file amount.
     */
    private void initConfig() {
        config = new UploadSession();
        config.setServerUrl("All");
        // 512 * 1024 = 524288. refreshConfig later replaces this with the configured collect
        // limit.
        config.setTotalCount(512 * 1024);
        // 1024 * 1024 = 1048576. logConfig reports this as the dump size limit.
        config.setDoneCount(1024 * 1024);
        config.setOffset(5);
        // refreshConfig replaces this 180 with the configured timeout in minutes times 60, so a
        // 5-minute setting becomes 300.
        config.setRetryCount(180);
        config.setChunkSize(5);
        config.setBoundary("All");
        config.setMimeType("TMMS");
        config.setErrorMessage("*:V");
        config.setCompleted(false);
        // The label, note and title fields hold directory paths, for external storage, the collect
        // folder and the dump folder.
        config.setLabel("/mnt/sdcard/TMMS/supporttool/");
        config.setNote("/data/data/com.pelsavio.tmmssuite.consumer/files/" + "collect");
        config.setTitle("/data/data/com.pelsavio.tmmssuite.consumer/files/" + "dump");
        config.setBytesSent(1);
        // Must run before any LogCollectorSettings getter is used. handleIntent calls it again
        // before reading settings for an upload.
        LogCollectorSettings.init(this);
        UploadTask task = new UploadTask();
        // This local shadows the field. Up to the end of the method, config is the HttpInfo and
        // the session is reached only through this.config.
        HttpInfo config = new HttpInfo();
        config.setHttpMethod("post");
        config.setProtocol("https");
        config.setTargetUrl("support@mail.example");
        UploadResponse result = new UploadResponse();
        result.setFileUrl("465");
        result.setMessage("smtp.gmail.com");
        result.setCode(0);
        UploadItem item = new UploadItem();
        item.setName(getString(ResourceIds.uploadItemName));
        item.setRemotePath(getString(ResourceIds.uploadRemotePath));
        item.setBaseFolder(getString(ResourceIds.uploadBaseFolder));
        item.setMimeType(getString(ResourceIds.uploadMimeType));
        // Integer.valueOf throws NumberFormatException if the resource is not a decimal integer,
        // and that failure would escape onCreate.
        item.setSize(Integer.valueOf(getString(ResourceIds.uploadSize)));
        // The account id comes from license preferences, with a GUID as fallback. It can still be
        // null, and then only a log line records it.
        String mTCode = getAccount();
        if (StringUtil.isNullOrEmpty(mTCode)) {
            Log.d(tag, "get identity account is failed");
        }
        // status becomes the device id in buildUploadInfo, where null or empty is sent as "".
        this.config.setStatus(mTCode);
        this.config.setResumable(true);
        // Message 5 checks this token. If it is non-empty the collected log goes to
        // collectTask.sendFile; otherwise it is offered through a mail chooser.
        result.setToken(mTCode);
        task.setConfig(config);
        task.setResult(result);
        task.setItem(item);
        task.setPath("SFTP");
        // Ties the HttpInfo, the UploadResponse and the UploadItem to the session. The upload
        // worker later swaps the item's file for each file it sends.
        this.config.setTask(task);
    }

    /**
     * Creates each piece only when it is missing, so calling this repeatedly is harmless. The
     * three handlers are all ServiceHandler and differ only in the looper they run on.
     */
    private void initHandlers() {
        if (collectThread == null) {
            collectThread = new HandlerThread("HandlerThread1");
            // The thread must be started before getLooper, which waits until the thread's looper
            // is ready.
            collectThread.start();
            collectHandler = new ServiceHandler(collectThread.getLooper());
        }
        if (workThread == null) {
            workThread = new HandlerThread("HandlerThread2");
            workThread.start();
            dumpHandler = new ServiceHandler(workThread.getLooper());
        }
        if (mainHandler == null) {
            mainHandler = new ServiceHandler(getMainLooper());
        }
    }

    /**
     * A null intent does nothing. A null or unknown action stops the threads and the service.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action != null) {
            Log.d(tag, "get action " + action);
            if (action.equals("com.pelsavio.mobile.tool.STARTUP_TASK")) {
                // Manual start: completed=false, so a later stop (message 5) sends or mails the
                // log instead of starting a dump.
                config.setCompleted(false);
                startByStartupParams();
            } else if (action.equals("com.pelsavio.mobile.tool.STOP_TASK")) {
                config.setCompleted(false);
                stopCollect();
            } else if (action.equals("com.pelsavio.mobile.tool.AUTO_STARTUP_TASK")) {
                // Automatic start: completed=true, so message 5 starts a dump and only saves the
                // log locally.
                config.setCompleted(true);
                startCollect();
            } else if (action.equals("com.pelsavio.mobile.tool.AUTO_STOP_TASK")) {
                config.setCompleted(true);
                stopCollect();
            } else if (action.equals("com.pelsavio.tmmssuite.supporttool.TMMS_LOG_COLLECT_TASK")) {
                // Resets any earlier cancel so it cannot block this new request's results or its
                // upload.
                cancelled = false;
                config.setCompleted(false);
                collectCode = intent.getStringExtra(IntentExtras.EXTRA_TCODE);
                collectFileName = intent.getStringExtra(IntentExtras.EXTRA_FILE_NAME);
                if (collectCode != null) {
                    LogUtil.log(tag, "get collector tCode: " + collectCode);
                }
                if (!StringUtil.isNullOrEmpty(collectFileName)) {
                    LogUtil.log(tag, "get collector fName: " + collectFileName);
                    // The file name, if one is given, becomes the session description; otherwise
                    // the tCode does, which may be null.
                    config.setDescription(collectFileName);
                } else {
                    config.setDescription(collectCode);
                }
                // Loads the current settings into the session before message 6 builds the
                // collector from it.
                refreshConfig();
                if (!StringUtil.isNullOrEmpty(collectCode)) {
                    // Message 6 is handled on the collect thread. Without a tCode there is nothing
                    // to collect, so the service shuts down.
                    collectHandler.sendEmptyMessage(6);
                } else {
                    LogUtil.log(tag, "get collector tCode: is null, stop service ...");
                    stopThreads();
                    stopServices();
                }
            } else if (action.equals("com.pelsavio.tmmssuite.supporttool.STOP_LOG_COLLECT_TASK")) {
                // Message 8 saves the active collection and then either uploads or shuts down.
                collectHandler.sendEmptyMessage(8);
            } else if (action.equals("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK")) {
                config.setCompleted(false);
                LogCollectorSettings.init(this);
                // priority holds the upload retry count that the upload worker reads. The worker
                // reloads it anyway just before uploading.
                config.setPriority(LogCollectorSettings.getUploadRetryTime());
                config.getTask().setPath("SFTP");
                // Upload requests from an intent run their case on the work thread. Message 8
                // sends its own message 7 to the collect thread instead.
                dumpHandler.sendEmptyMessage(7);
            } else if (action.equals("com.pelsavio.tmmssuite.supporttool.CANCEL_LOG_COLLECT_TASK")) {
                // Message 11 cancels an "AuthError" collection and any upload in progress.
                collectHandler.sendEmptyMessage(11);
            } else {
                LogUtil.log(tag, "action not found");
                stopThreads();
                stopServices();
            }
        } else {
            stopThreads();
            stopServices();
        }
    }

    private void stopCollect() {
        // Handled as case 5 on the collect thread.
        collectHandler.sendEmptyMessage(5);
    }

    private void startCollect() {
        // Handled as case 1, which does nothing once a collectTask exists.
        if (config != null) {
            collectHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Starts collection (1), dump (2) or both, according to serverUrl. initConfig sets serverUrl
     * to "All", which selects both when it equals StartupFeature.All's string. Any other value
     * only writes a log line.
     */
    private void startByStartupParams() {
        if (config != null) {
            String defaultStartup = config.getServerUrl();
            if (defaultStartup.equals(StartupFeature.CollectLog.toString())) {
                collectHandler.sendEmptyMessage(1);
            } else if (defaultStartup.equals(StartupFeature.DumpInfo.toString())) {
                dumpHandler.sendEmptyMessage(2);
            } else if (defaultStartup.equals(StartupFeature.All.toString())) {
                collectHandler.sendEmptyMessage(1);
                dumpHandler.sendEmptyMessage(2);
            } else {
                LogUtil.log(tag, "no suit startup params");
            }
        } else {
            LogUtil.log(tag, "get params error");
        }
    }

    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Only on API 26 and above. 60001 is the notification id, and stopForeground(true)
            // removes the notification again.
            startForeground(60001, ProtectedNotification.buildProtectedNotification(this));
        }
    }

    /**
     * stopService with an explicit intent for this class stops the service whatever its start
     * count, and onDestroy runs afterwards.
     */
    private void stopServices() {
        LogUtil.log(tag, "stopServices");
        Intent intent = new Intent();
        intent.setClass(this, BackendService.class);
        stopService(intent);
        stopForeground(true);
    }

    /**
     * quit ends each looper without handling the messages still queued. The fields are nulled so
     * that initHandlers builds fresh threads, while collectHandler and dumpHandler keep pointing
     * at the dead loopers until then.
     */
    private void stopThreads() {
        LogUtil.log(tag, "stopThread");
        if (collectThread != null) {
            collectThread.quit();
            Thread tmp = collectThread;
            collectThread = null;
            tmp.interrupt();
        }
        if (workThread != null) {
            workThread.quit();
            Thread tmp = workThread;
            workThread = null;
            tmp.interrupt();
        }
    }

    /**
     * Message codes: 1 collect, 2 dump, 3 mark running, 4 finish, 5 stop collect, 6 tCode collect,
     * 7 upload, 8 stop and save, 10 token toast, 11 cancel.
     */
    public class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4: // show the result, if any, then shut down
                    // A cancelled "AuthError" run ends without a toast.
                    if (Objects.equals(collectCode, "AuthError") && cancelled) {
                        stopThreads();
                        stopServices();
                        break;
                    }
                    // Messages that this class sends empty carry no "RESULT", so only senders that
                    // put one in the data produce a toast.
                    String resultMsg = msg.getData().getString("RESULT");
                    if (resultMsg != null) {
                        showToast(resultMsg);
                    }
                    stopThreads();
                    stopServices();
                    break;
                case 2: // start dumping
                    if (dumpTask == null) {
                        // The dump reports back through collectHandler and runs on the executor,
                        // so this handler thread stays free for stop and cancel messages.
                        dumpTask = new DumpTask(collectHandler, config, BackendService.this);
                        cachedExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                dumpTask.start();
                            }
                        });
                    }
                    break;
                case 1: // start collecting
                    if (collectTask == null) {
                        // LogCollector reports to mainHandler and runs its collection on the
                        // executor.
                        collectTask = new LogCollector(mainHandler, BackendService.this, config);
                        cachedExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                collectTask.collectLog();
                            }
                        });
                    }
                    break;
                case 3:
                    // Marks the existing collectTask as running. No code in this class sends
                    // message 3.
                    if (collectTask != null) {
                        collectTask.setRunning(true);
                    }
                    break;
                case 5: // stop collecting
                    Log.d(tag, "STOP_COLLECT");
                    if (collectTask != null) {
                        // In automatic mode (completed=true) the dump is started first, and after
                        // saving nothing is sent.
                        if (config.isCompleted()) {
                            dumpHandler.sendEmptyMessage(2);
                        }
                        collectTask.stopCollecting();
                        collectTask.saveToLocal();
                        if (!config.isCompleted()) {
                            // The session token is the account id set in initConfig. If it is
                            // empty, the log goes to the mail chooser and message 4 finishes at
                            // once; the sendFile path does not send message 4 here.
                            String postUrl = config.getTask().getResult().getToken();
                            if (postUrl != null && !postUrl.equals("")) {
                                collectTask.sendFile();
                            } else {
                                Log.d(tag, "Send log by mail app");
                                sendLogByMail();
                                mainHandler.sendEmptyMessage(4);
                            }
                        }
                    }
                    break;
                case 7: // upload collected files
                    LogUtil.log(tag, "SEND_FILE_TO_CTIS");
                    // Returning here skips super.handleMessage, which has no effect because the
                    // base Handler method does nothing.
                    if (uploading) {
                        LogUtil.log(tag, "upload task already start");
                        return;
                    } else {
                        if (!isNetworkAvailable()) {
                            // No network: result "-1", code 36869, then finish.
                            sendCallback("-1", null, null,
                                    36869, "com.pelsavio.tmmssuite.supporttool.NOTIFY_NETWORK_NOT_AVAILABLE");
                            mainHandler.sendEmptyMessage(4);
                            return;
                        } else {
                            // The flag is set before the worker is submitted, so a second message
                            // 7 is rejected even before this worker starts.
                            uploading = true;
                            uploadFuture = cachedExecutor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    // Polls every 500 ms until message 8 nulls collector. If the
                                    // worker is interrupted here, for example by message 11, it
                                    // returns without sending message 4.
                                    while (collector != null) {
                                        Log.d(tag, "Compressing log files has NOT finished yet. Wait 500ms.");
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                            uploading = false;
                                            return;
                                        }
                                    }
                                    LogFileCollector fileCollector = new LogFileCollector(BackendService.this);
                                    // Reads the retry count fresh from settings, so changing the
                                    // setting affects the next upload.
                                    config.setPriority(LogCollectorSettings.getUploadRetryTime());
                                    config.getTask().setPath("SFTP");
                                    int retryTimes = config.getPriority();
                                    // uploading is set before this worker is submitted, and the
                                    // finally below or the end of the worker clears it.
                                    if(fileCollector.isCollected()) {
                                        uploading = true;
                                        File[] collectedFiles = fileCollector.getCollectedFiles();
                                        if(collectedFiles != null && collectedFiles.length > 0) {
                                            // With more than one file, they are compressed and
                                            // combined into a single file, so only that file is
                                            // uploaded. If this fails, callback 36866 is sent,
                                            // message 4 finishes, and the upload ends.
                                            if(collectedFiles.length > 1) {
                                                try {
                                                    fileCollector.compress(fileCollector.getCollectedFiles());
                                                    File combinedFile = fileCollector.combineFiles(collectedFiles);
                                                    if (combinedFile == null)
                                                        throw new Exception("Combined zip file failed");
                                                    else
                                                        collectedFiles = new File[]{combinedFile};
                                                } catch(Exception e) {
                                                    e.printStackTrace();
                                                    sendCallback("-1", null, null,
                                                            36866, "com.pelsavio.tmmssuite.supporttool.NOTIFY_LOG_COLLECTOR_INTERNAL_ERROR");
                                                    mainHandler.sendEmptyMessage(4);
                                                    uploading = false;
                                                    return;
                                                }
                                            }
                                            // Built once. folder and host are overwritten for each
                                            // file with its length in bytes and its name.
                                            UploadParams uploadInfo = buildUploadInfo();
                                            SupportUploader supportUploader = new SupportUploader();
                                            for (int i = 0; i < collectedFiles.length; i++) {
                                                UploadTask task = config.getTask();
                                                // The shared task's item receives each file in turn.
                                                // The failure branches delete whatever file the item
                                                // holds at that moment.
                                                task.getItem().setFile(collectedFiles[i]);
                                                supportUploader.setSession(task);
                                                supportUploader.setContext(BackendService.this);
                                                uploadInfo.setFolder(String.valueOf(collectedFiles[i].length()));
                                                uploadInfo.setHost(collectedFiles[i].getName());
                                                try {
                                                    UploadResult ctisResult = supportUploader.uploadLog(uploadInfo);
                                                    if (ctisResult == null)
                                                        throw new Exception("Upload to CTIS ctisResult object == null, do retry");
                                                    if (StringUtil.isNullOrEmpty(ctisResult.getUrl()))
                                                        throw new Exception("Upload to CTIS getUploadResult == null, do retry");
                                                    // Success means the returned url contains "true" or
                                                    // "TRUE". A mixed-case form such as "True" matches
                                                    // neither and is treated as a failure.
                                                    if (ctisResult.getUrl().contains("TRUE".toLowerCase()) ||
                                                            ctisResult.getUrl().contains("TRUE".toUpperCase())) {
                                                        sendCallback("1", null, ctisResult.getStatus(),
                                                                36865, "com.pelsavio.tmmssuite.supporttool.NOTIFY_UPLOAD_TO_CTIS_SUCCESSFUL");
                                                        // isTokenHidden is true when the TOKEN_HIDDEN
                                                        // preference is false. In that case the returned
                                                        // status is shown in a toast through message 10.
                                                        if (isTokenHidden())
                                                            sendToken(ctisResult.getStatus());
                                                        // Cache files are deleted only after a successful
                                                        // upload.
                                                        cleanCacheFiles(fileCollector.getCacheFiles());
                                                    } else {
                                                        throw new Exception("Upload to CTIS fail, do retry");
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    LogUtil.log(tag, "retry.. ctis_retry = " + retryTimes);
                                                    // retryTimes counts extra attempts after the first
                                                    // failure. With 3, the file is tried up to 4 times,
                                                    // with 300 ms before each retry. The failure
                                                    // callback fires on the last retry, or at once if there is none.
                                                    if (retryTimes >= 1) {
                                                        for (int x = 0; x < retryTimes; x++) {
                                                            LogUtil.log(tag, "x:" + x);
                                                            // Checked before each retry, so cancelling an
                                                            // "AuthError" run stops any further attempts.
                                                            if (Objects.equals(collectCode, "AuthError") && cancelled) {
                                                                LogUtil.log(tag, "Auth log collector cancelled, no more retry");
                                                                break;
                                                            }
                                                            try {
                                                                Thread.sleep(300);
                                                                UploadResult retUploadReuslts = supportUploader.uploadLog(uploadInfo);
                                                                if (retUploadReuslts == null || StringUtil.isNullOrEmpty(retUploadReuslts.getUrl())) {
                                                                    // A null or empty result on the last retry sends
                                                                    // 36868. The file being uploaded is deleted when
                                                                    // getCacheFiles is non-null.
                                                                    if (x == retryTimes - 1) {
                                                                        sendCallback("-1", null, null,
                                                                                36868, "com.pelsavio.tmmssuite.supporttool.NOTIFY_CONNECT_TO_CITS_WS_FAIL");
                                                                        if (fileCollector.getCacheFiles() != null) {
                                                                            Log.d(tag, "delete combine file");
                                                                            File deleteCacheFile = task.getItem().getFile();
                                                                            if (deleteCacheFile != null)
                                                                                deleteCacheFile.delete();
                                                                        }
                                                                    }
                                                                } else if (retUploadReuslts.getUrl().contains("TRUE".toLowerCase()) ||
                                                                        retUploadReuslts.getUrl().contains("TRUE".toUpperCase())) {
                                                                    // Success on a retry matches the first-try success
                                                                    // path and leaves the retry loop.
                                                                    sendCallback("1", null, retUploadReuslts.getStatus(),
                                                                            36865, "com.pelsavio.tmmssuite.supporttool.NOTIFY_UPLOAD_TO_CTIS_SUCCESSFUL");
                                                                    if (isTokenHidden())
                                                                        sendToken(retUploadReuslts.getStatus());
                                                                    cleanCacheFiles(fileCollector.getCacheFiles());
                                                                    break;
                                                                } else {
                                                                    if (x == retryTimes - 1) {
                                                                        // A result without "true" on the last retry sends
                                                                        // 36867 and deletes the file being uploaded.
                                                                        sendCallback("-1", null, null,
                                                                                36867, "com.pelsavio.tmmssuite.supporttool.NOTIFY_UPLOAD_TO_CTIS_FAIL");
                                                                        if (fileCollector.getCacheFiles() != null) {
                                                                            Log.d(tag, "delete combine file");
                                                                            File deleteCacheFile = task.getItem().getFile();
                                                                            if (deleteCacheFile != null)
                                                                                deleteCacheFile.delete();
                                                                        }
                                                                    }
                                                                }
                                                            } catch (Exception ex) {
                                                                ex.printStackTrace();
                                                                if (x == retryTimes - 1) {
                                                                    // An exception on the last retry is handled like a
                                                                    // failed result: 36867 is sent and the file is
                                                                    // deleted.
                                                                    sendCallback("-1", null, null,
                                                                            36867, "com.pelsavio.tmmssuite.supporttool.NOTIFY_UPLOAD_TO_CTIS_FAIL");
                                                                    if (fileCollector.getCacheFiles() != null) {
                                                                        Log.d(tag, "delete combine file");
                                                                        File deleteCacheFile = task.getItem().getFile();
                                                                        if (deleteCacheFile != null)
                                                                            deleteCacheFile.delete();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        // A retry count of 0 or less means the first failure
                                                        // sends 36867 at once.
                                                        sendCallback("-1", null, null,
                                                                36867, "com.pelsavio.tmmssuite.supporttool.NOTIFY_UPLOAD_TO_CTIS_FAIL");
                                                        if (fileCollector.getCacheFiles() != null) {
                                                            File deleteCacheFile = task.getItem().getFile();
                                                            if (deleteCacheFile != null)
                                                                deleteCacheFile.delete();
                                                        }
                                                    }
                                                } finally {
                                                    // Cleared after each file. The line after the loop
                                                    // clears it again in every path that does not return
                                                    // early.
                                                    uploading = false;
                                                }
                                            }
                                        }
                                    } else {
                                        // Nothing was collected: 36864 is sent, and the worker
                                        // still reaches message 4.
                                        sendCallback("-1", null, null,
                                                36864, "com.pelsavio.tmmssuite.supporttool.NOTIFY_NO_TEMP_FILE_NEED_TO_SEND");
                                    }
                                    uploading = false;
                                    // Every upload that is not interrupted ends the service
                                    // through message 4, whatever its outcome.
                                    mainHandler.sendEmptyMessage(4);
                                }
                            });
                        }
                    }
                    break;
                case 8: // stop collecting and save the result
                    LogUtil.log(tag,"TMMS_LOG_COLLECT_STOP_AND_SAVE");
                    if( collector != null ) {
                        // Waits for the dump, pauses 500 ms, then saves with code 103 for
                        // "SimLock" and 100 for any other tCode. Nulling collector afterwards lets
                        // a waiting upload worker continue.
                        collector.awaitDump();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        int resultCode = collectCode.equals("SimLock") ? 103 : 100;
                        collector.saveResult(resultCode);
                        collector = null;
                    }
                    // An "AuthError" run that was not cancelled goes on to upload (7, on the
                    // collect thread). Every other case ends here.
                    if( Objects.equals(collectCode, "AuthError")
                            && !cancelled) {
                        collectHandler.sendEmptyMessage(7);
                    } else {
                        stopThreads();
                        stopServices();
                    }
                    break;
                case 11: // cancel the auth log collection
                    // Set before the tCode check, so the flag is raised even when the cancel is
                    // refused; only checks that also test for "AuthError" act on it.
                    cancelled = true;
                    LogUtil.log(tag,"CANCEL_LOG_COLLECT");
                    if( !Objects.equals(collectCode, "AuthError") ) {
                        LogUtil.log(tag, "Cancel is supported only for auth log collector");
                        break;
                    }
                    if( collector != null ) {
                        collector.cancelDump();
                    }
                    // cancel(true) interrupts the worker, which ends the 500 ms wait loop or a
                    // retry sleep.
                    if( uploadFuture != null
                            && !uploadFuture.isDone()) {
                        LogUtil.log(tag, "Upload task is running, cancel it");
                        uploadFuture.cancel(true);
                    }
                    stopThreads();
                    stopServices();
                    break;
                case 6: // start collecting for the received tCode
                    LogUtil.log(tag, "TMMS_LOG_COLLECT for tCode: " + collectCode);
                    // A repeated request while collecting is ignored, except for "SimLock". That
                    // restarts the collector and changes the code to "General", so the delayed
                    // message 8 then saves with 100 rather than 103.
                    if( collector != null ) {
                        LogUtil.log(tag, "log collection already start");
                        if( collectCode.equals("SimLock") ) {
                            collector.restart();
                            collectCode = "General";
                        }
                        return;
                    }
                    // "AuthError" uses LogDumpCollector; every other code uses Collector. prepare
                    // runs after the config, service and handler are set.
                    collector = collectCode.equals("AuthError") ? new LogDumpCollector() : new Collector();
                    collector.setConfig(config);
                    collector.setService(BackendService.this);
                    collector.setHandler(mainHandler);
                    collector.prepare();
                    // "SimLock" and "AuthError" turn auto-save off, because message 8 saves them.
                    // Other codes save on their own, and message 8 arrives only from a stop
                    // action.
                    if( collectCode.equals("SimLock")
                            || collectCode.equals("AuthError"))
                        collector.setAutoSave(false);
                    else
                        collector.setAutoSave(true);
                    cachedExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            collector.collectLogs();
                            // For "AuthError" the worker waits for the dump and then requests save
                            // and upload (8), unless the run was cancelled in the meantime.
                            if(collectCode.equals("AuthError")) {
                                collector.awaitDump();
                                if ( cancelled ) {
                                    LogUtil.log(tag,"Auth log collector cancelled, return before save");
                                    stopThreads();
                                    stopServices();
                                } else {
                                    collectHandler.sendEmptyMessage(8);
                                }
                            }
                        }
                    });
                    if( collectCode.equals("SimLock") ) {
                        // "SimLock" collects for 1500 ms, after which message 8 saves the result
                        // and ends the service.
                        collectHandler.sendEmptyMessageDelayed(8, 1500);
                    }
                    break;
                case 10: // show the received token
                    try {
                        // The token from sendToken is formatted into the toast text from a string
                        // resource; any exception only prints a stack trace.
                        String gotToken = msg.getData().getString("token");
                        Toast.makeText(BackendService.this,
                                String.format(getString(ResourceIds.tokenToastFormat), gotToken), Toast.LENGTH_LONG).show();
                    } catch( Exception e ) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    public boolean isNetworkAvailable() {
        // Reports NetworkStatus.isConnected() and logs the result.
        NetworkStatus networkStatus = new NetworkStatus(this);
        boolean hasConnected = networkStatus.isConnected();
        LogUtil.log(tag, "Netowrk status is " + hasConnected);
        return hasConnected;
    }

    /**
     * The bundle holds only the arguments that are non-null or non-zero. For example ("-1", null,
     * null, 36869, action) puts result "-1" and what 36869 into it. The intent is sent to
     * LogCollectionCallbackReceiver and nothing is sent for a cancelled "AuthError" run.
     */
    private void sendCallback(String resultCode, String url, String token, int errorCode, String actionCode) {
        Bundle b = new Bundle();
        if (resultCode != null)
            b.putString("CALLBACK_BUNDLE_RESULT_KEY", resultCode);
        if (url != null)
            b.putString("CALLBACK_BUNDLE_RESULT_REASON_KEY", url);
        if (token != null)
            b.putString("CALLBACK_BUNDLE_TOKEN_KEY", token);
        if (errorCode != 0)
            b.putInt("CALLBACK_BUNDLE_WHAT_KEY", errorCode);

        Intent pcCallbackIntent = new Intent();
        pcCallbackIntent.putExtra("CALLBACK_BUNDLE_KEY", b);
        pcCallbackIntent.setAction(actionCode);
        pcCallbackIntent.setClass(getApplicationContext(), LogCollectionCallbackReceiver.class);

        if( Objects.equals(collectCode, "AuthError") && cancelled ){
            Log.d(tag,"Auth log collector cancelled, do not send result");
            return;
        }
        broadcast(pcCallbackIntent);
    }

    private UploadParams buildUploadInfo() {
        // Sends the account id as device id, a resource string as account id, the app version name
        // as session token, and the OS release as version. A null version name or account becomes
        // "".
        UploadParams uploadParam = new UploadParams();
        String imei = config.getStatus();
        String pkgName = getString(ResourceIds.uploadAccountId);
        String versionName = getVersionName();
        String osVersion = android.os.Build.VERSION.RELEASE;
        versionName = StringUtil.isNullOrEmpty(versionName) ? "" : versionName;
        imei = StringUtil.isNullOrEmpty(imei) ? "" : imei;
        uploadParam.setDeviceId(imei);
        uploadParam.setAccountId(pkgName);
        uploadParam.setSessionToken(versionName);
        uploadParam.setChecksum("nope");
        uploadParam.setMode("Android");
        uploadParam.setVersion(osVersion);
        return uploadParam;
    }

    private void deleteFiles(File[] deleteFiles) {
        // The caller must pass a non-null array. The result of delete is ignored.
        for( int i=0; i < deleteFiles.length; i++ ) {
            deleteFiles[i].delete();
        }
    }

    private void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1. Closing the streams is left to the
        // caller.
        byte[] b = new byte[1024];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }

    /**
     * This creates or overwrites a copy under SupportToolMail on external storage. It returns the
     * target path, or null if the copy failed.
     */
    private String copyToMailDir(String dest_file, File temp) {
        String root_sd = Environment.getExternalStorageDirectory().toString();
        String dir = root_sd + File.separator + "SupportToolMail";
        String s_file = dir + File.separator + dest_file;
        File f = new File(dir);
        if (!f.exists()) {
            try {
                // mkdirs returns false rather than throwing, and that result is ignored; a missing
                // folder then makes the FileOutputStream below throw, and the method returns null.
                f.mkdirs();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        FileOutputStream os = null;
        FileInputStream in = null;
        try {
            os = new FileOutputStream(new File(s_file));
            in = new FileInputStream(temp);
            copyStream(in, os);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return s_file;
    }

    /**
     * A null or empty file list, or a failed copy, means nothing is mailed. The originals are deleted right after the chooser
     * opens, and the copies in the mail folder remain as the attachments.
     */
    private void sendLogByMail() {
        // One file goes out as ACTION_SEND with a single stream extra; more files use
        // ACTION_SEND_MULTIPLE with a list of file URIs to the copies.
        LogFileCollector logCollector = new LogFileCollector(BackendService.this);
        File[] collectedFiles = logCollector.getCollectedFiles();
        if(collectedFiles != null && collectedFiles.length > 0) {
            Intent emailIntent;
            if(collectedFiles.length > 1) {
                emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            } else {
                emailIntent = new Intent(Intent.ACTION_SEND);
            }
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "replace_it@gmail.com" });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Collect log by Support Tool");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "As attachment");
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (int i = 0; i < collectedFiles.length; i++) {
                String file4Mail = copyToMailDir(collectedFiles[i].getName(), collectedFiles[i]);
                // A failed copy stops the whole send. Copies already made stay in the mail folder
                // and the originals are kept.
                if (file4Mail == null)
                    return;
                Uri uri = Uri.fromFile(new File(file4Mail));
                uris.add(uri);
            }
            if (collectedFiles.length > 1)
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            else
                emailIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            Intent _Intent = Intent.createChooser(emailIntent, "Send mail...");
            // FLAG_ACTIVITY_NEW_TASK is needed because the chooser is started from the application
            // context rather than from an activity.
            _Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(_Intent);
            deleteFiles(collectedFiles);
        }
    }

    private void cleanCacheFiles(File[] cacheFiles) {
        // Skips null entries and entries that are not regular files. Any exception is only
        // printed, so cleanup never breaks the upload flow.
        try {
            if (cacheFiles != null && cacheFiles.length > 0) {
                for (int i = 0; i < cacheFiles.length; i++) {
                    File f = cacheFiles[i];
                    if (f == null || !f.isFile()) {
                        continue;
                    }
                    cacheFiles[i].delete();
                    Log.d(tag, "delCachefile... " + cacheFiles[i].getName());
                }
            }else{
                Log.d(tag, "no cache file need to delete");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String getVersionName() {
        // Returns the version name of this package, or null if the lookup throws.
        String packageName = getPackageName();
        PackageManager pm = getPackageManager();
        String versionName = null;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
    *get identify account
    */
    private String getAccount() {
        // Uses the license-preference account and falls back to a GUID when it is empty. Returns
        // null if reading throws before a value is set.
        String mTCode = null;
        try {
            mTCode = readAccount();
            if (StringUtil.isNullOrEmpty(mTCode)) {
                GuidManager.init(this);
                mTCode = GuidManager.getGuid();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(tag, "get getIdentifyAccount failed");
        }
        return mTCode;
    }

    private String readAccount() {
        // The account stored in LicensePreferences for the application context.
        return LicensePreferences.getInstance(this.getApplicationContext()).getAccount();
    }

    public boolean isTokenHidden() {
        // Returns the inverse of the TOKEN_HIDDEN preference, so true means the token is shown.
        return !BaseApplication.getInstance().getDispatcher().getBoolean(PrefKeys.TOKEN_HIDDEN).booleanValue();
    }

    private void logConfig() {
        // Writes the session fields to the log under their settings meanings, which explains what
        // the generic field names carry.
        if (config != null) {
            LogUtil.log(tag, "getDefaultStartup:" + config.getServerUrl());
            LogUtil.log(tag, "getDumpDataSource:" + config.getBoundary());
            LogUtil.log(tag, "getCollectTimeout:" + String.valueOf(config.getRetryCount()));
            LogUtil.log(tag, "getcSizeLimit:" + String.valueOf(config.getTotalCount()));
            LogUtil.log(tag, "getdSizeLimit:" + String.valueOf(config.getDoneCount()));
            LogUtil.log(tag, "getDumpTimeout:" + String.valueOf(config.getOffset()));
            LogUtil.log(tag, "getTempFileAmount:" + String.valueOf(config.getChunkSize()));
            LogUtil.log(tag, "getCommDataObject().getDefaultStartup:" + config.getTask().getPath());
            LogUtil.log(tag, "getHttpMethod:" + config.getTask().getConfig().getHttpMethod());
            LogUtil.log(tag, "getProtocol:" + config.getTask().getConfig().getProtocol());
            LogUtil.log(tag, "getTargetUrl:" + config.getTask().getConfig().getTargetUrl());
            LogUtil.log(tag, "getMailServerPort:" + String.valueOf(config.getTask().getResult().getCode()));
            LogUtil.log(tag, "getMailAddress:" + config.getTask().getResult().getFileUrl());
            LogUtil.log(tag, "getMailServerAddress:" + config.getTask().getResult().getMessage());
            LogUtil.log(tag, "getDefaultLogFilter:" + config.getMimeType());
            LogUtil.log(tag, "getIsAutomation:" + config.isCompleted());
            LogUtil.log(tag, "getCollectTimeout:" + config.getRetryCount());
        }
    }

    private void refreshConfig() {
        if (config != null) {
            // Re-initialises the settings so the getters below return current values.
            LogCollectorSettings.init(this);
            // The collect timeout (minutes) goes to bytesSent, which Collector reads, and in
            // seconds to retryCount, which LogCollector reads. totalCount is the collect size
            // limit. These replace the initConfig defaults.
            config.setPriority(LogCollectorSettings.getUploadRetryTime());
            config.setBytesSent(LogCollectorSettings.getCollectTimeout());
            config.setRetryCount(LogCollectorSettings.getCollectTimeout() * 60);
            config.setTotalCount(LogCollectorSettings.getCollectLimit());
            config.setMimeType(LogCollectorSettings.getLogFilter());
            config.setErrorMessage(LogCollectorSettings.getLogLevel());
            config.setChunkSize(LogCollectorSettings.getTempAmount());
            // paused carries the log-filter switch and cancelled carries the debug switch for the
            // collector to read.
            config.setPaused(LogCollectorSettings.isLogFilterEnabled());
            config.setCancelled(LogCollectorSettings.isDebugEnabled());
        }
    }

    private void showToast(String result) {
        // Only called from message 4, which runs on the main handler.
        LogUtil.log(tag, "showResultToast");
        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
    }

    private void sendToken(String token) {
        // Hands the token to the main thread as message 10 under the key "token" that case 10
        // reads.
        Message retMsg;
        retMsg = Message.obtain();
        retMsg.what = 10;
        Bundle b = new Bundle();
        b.putString("token", token);
        retMsg.setData(b);
        mainHandler.sendMessage(retMsg);
    }

    private void broadcast(Intent intent) {
        // Sends the intent as an ordinary broadcast; sendCallback routes all its results through
        // here.
        sendBroadcast(intent);
    }

}
