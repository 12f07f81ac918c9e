/*
 * Runs logcat with the "-v time" format plus one extra argument taken from the upload settings,
 * and keeps the lines that match a case-insensitive pattern in an in-memory buffer. Settings are
 * read once in the constructor. collectLog blocks its thread reading lines until stopCollecting is
 * called or the timeout passes. On timeout, finishCollecting writes the buffer through
 * LogFileCollector and then uploads it through the protocol handler built for the task path. Both
 * steps post their outcome to the handler as a Message with what 4 and a "RESULT" string. The
 * buffer is shared between the reading loop and saveToLocal by synchronizing on the list itself.
 */
package app.support;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.checker.BaseChecker;
import app.upload.UploadSession;
import protocols.ProtocolFactory;
import support.tool.AppStateStore;
import support.tool.LogFileCollector;
import support.tool.LogTag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Log collector
 *
 * 1) Collect device app's log
 * 2) Filter with configurable filters
 * 3) Save filtered log
 * 4) Collector could be stopped automatically because of timeout
 * 5) Collector could be stopped by calling stop method
 *
 */
public class LogCollector{

	private final Handler handler;
	private final Context context;

	private BufferedReader reader = null;
	/**
	 * Written by stopCollecting and finishCollecting, and read by the loop only after each
	 * readLine returns.
	 */
	private boolean collecting = false;

	/**
	 * Holds matched lines, each with "\r\n" appended; it is also the lock object for every access.
	 */
	private final ArrayList<String> mBuffer;
	private Process logcatProcess;
	private final int bufferSize = 1024;

	private final LogFileCollector fileUtil;

	private final String tag = LogTag.getTag(LogCollector.class);
    private final UploadSession config;

    /**
     * Copied from the settings in the constructor; with null settings limitSize stays 0, so
     * collectLog returns at once.
     */
    private int limitSize = 0;
    private int delaySeconds = 0;
    private int timeoutSeconds = 0;
    private String filterPattern;
    private String logcatFilter;
    /**
     * Set from outside; when false, saveToLocal first waits delaySeconds before writing.
     */
    private boolean running = false;

    /**
	 * constructor
	 *
	 * @param runtimeHandler
	 */

	public LogCollector(Handler runtimeHandler, Context context, UploadSession setting) {
		this.mBuffer = new ArrayList<String>();

        this.handler = runtimeHandler;
		this.context = context;
        this.config = setting;

		fileUtil = new LogFileCollector(context);

		if (config != null) {
			this.limitSize = config.getTotalCount();
			this.delaySeconds = config.getOffset();
			this.timeoutSeconds = config.getRetryCount();
            this.filterPattern = config.getMimeType();
            this.logcatFilter = config.getErrorMessage();
		} else {
			Log.d(tag, "get mConfigure error");
		}
	}

	/**
	 * check if log line need to be collected
	 *
	 * @return
	 */
	private boolean matchesFilter(String line, String pattern) {
		final Pattern filterPattern;

		// The pattern is compiled again for every line, and find() accepts a match anywhere in the
		// line, in any letter case.
		filterPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		Matcher matcher = null;
		if (filterPattern != null) {
			matcher = filterPattern.matcher(line);
			return matcher.find();
		}
		return false;
	}

	private boolean saveLogs(List<String> lines) {
        // When this flag is false, saves still happen but no result message is posted.
        boolean autoFlag = config.isCompleted();
        Log.d(tag, "autoFlag = " + autoFlag);

        if (null == fileUtil) {
            return false;
        }

        if (autoFlag) {
            fileUtil.setAutoFlag(true);
        }
        if (fileUtil.writeLogs(lines)) {
            Log.d(tag, "mFUtil.save successful");
            fileUtil.setProgress(100);
            if (autoFlag) {
                Message message = createResultMessage("Result is OK, the report was sent");
                handler.sendMessage(message);
            }
            return true;
        } else {
            if (autoFlag) {
                Log.d(tag, "mFUtil.save failed");
                Message message = createResultMessage("Result is fail, please contact support");
                handler.sendMessage(message);
            }
        }
        return false;
    }

    public boolean getRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void saveToLocal() {
        Log.d(tag, String.valueOf(getRunning()));
        // While running is true the buffer is written immediately; otherwise the write waits
        // delaySeconds, for example 5 gives 5000 ms.
        if (getRunning()) {
            Log.d(tag, "save2Local");
            synchronized (mBuffer) {
                if (mBuffer.size() > 0) {
                    Log.d(tag, "save2Local2");
                    // The live buffer is passed while its lock is held, so the reading loop cannot
                    // add lines during the write.
                    saveLogs(mBuffer);
                }
            }
        } else {
            try {
                Thread.sleep(delaySeconds * 1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(tag, "save2Local");
            synchronized (mBuffer) {
                if (mBuffer.size() > 0) {
                    Log.d(tag, "save2Local2");
                    saveLogs(mBuffer);
                }
            }
        }
    }

	private Message createResultMessage(String resultMessage) {
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("RESULT", resultMessage);
        message.setData(bundle);
        message.what = 4;
        return message;
    }

    private void finishCollecting() {
        collecting = false;
        // The flag is cleared before saving, so the reading loop breaks on the next line it reads.
        // Save and upload run on the reading thread and block it until they finish.
        new AppStateStore(context).setRunning(false);
        saveToLocal();
        sendFile();
    }

    public void sendFile() {
        // This local shadows the handler field, which is why the message below is sent through
        // this.handler; a null protocol sends no message at all.
        BaseChecker handler = ProtocolFactory.createProtocol(config.getTask().getPath());
        if (handler != null) {
            handler.setCache(config.getTask());
            String uploadResult;

            if (handler.isBlocked()) {
                Log.d(tag, "send file ok");
                uploadResult = "Result is OK, the report was sent";
            } else {
                Log.d(tag, "send file failure");
                //check log file limit
                boolean blocked = fileUtil.checkFileLimit(config.getChunkSize());
                Log.d(tag, "do check file limit is" + blocked);
                uploadResult = "Result is fail, please contact support";
            }
            Message message = createResultMessage(uploadResult);
            this.handler.sendMessage(message);
        }
    }

	/**
	 * Collect log
	 */
	public void collectLog() {
		if (limitSize <= 0) {
			Log.d(tag, "Limit Size setting error");
			return;
		}
		Log.d(tag, "I'm going collect log......limit size is:" + this.limitSize);

		List<String> params = new ArrayList<>();
		params.add("logcat");
		params.add("-v");
        params.add("time");
        // logcatFilter becomes one extra logcat argument after the format option.
        params.add(logcatFilter);
		
		String line = null;
		
		try {
			logcatProcess = Runtime.getRuntime().exec(params.toArray(new String[0]));
			reader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()), bufferSize);

			String[] cmdStr = params.toArray(new String[0]);
			for (int i=0; i<cmdStr.length; i++){
				Log.d(tag, cmdStr[i]);
			}
			
			// collect logcat
			int size = 0;
			long sTime = 0;
			long eTime = 0;
			
			collecting = true;
			sTime = System.currentTimeMillis();
	        
			// With timeoutSeconds 0 the limit is 0 ms, so any line read 1 ms or more after the
			// start triggers finishing.
			long timeout = this.timeoutSeconds * 1000L;
			
			while ((line = reader.readLine()) != null) {
				if (false == collecting) break;
				if (false == collecting) break;
				
				// size counts the characters of every line read, matched or not, and is never
				// reset.
				size += line.length();

                eTime = System.currentTimeMillis();
				long duration = eTime - sTime;
				if(duration > timeout) {
					Log.d(tag, "now is timeout, stop by myself");
                    // The loop does not break here; the current line is still filtered and
                    // buffered, and the loop exits at the next read.
                    finishCollecting();
				}
				
				if (line.length() == 0) {
					continue;
				}
				
				if (matchesFilter(line, filterPattern)) {
					Log.d(tag, "match filter");
	    			synchronized (mBuffer) {
	    				// Once the total passes the limit, each match removes one old line before
	    				// adding one. For example, with a limit of 1000 and 40 lines buffered when
	    				// the total first exceeds 1000, the buffer stays at 40 lines.
	    				if (size > limitSize) {
							Log.d(tag, "over size limit");
							// drop the oldest line
							if (!mBuffer.isEmpty()) {
								mBuffer.remove(0);
							}
	    				}
						// save line
						mBuffer.add(line + "\r\n");
	    			}
					continue;
				}

				continue;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			// Runs on every exit path, so the logcat process is destroyed and the fields are
			// cleared for a later collectLog.
			if (logcatProcess != null) {
				logcatProcess.destroy();
				logcatProcess = null;
			}
			if (reader != null) {
				try {
					reader.close();
					reader = null;
				} catch (IOException e) {
					Log.e("Collector", "error closing stream", e);
				}
			}
		}
	}

	/**
	 * stop
	 */
	public void stopCollecting() {
        Log.d(tag, "stop");
        // Only the flag is cleared; if logcat produces no further output, the loop stays blocked
        // in readLine.
        collecting = false;
	}
}
