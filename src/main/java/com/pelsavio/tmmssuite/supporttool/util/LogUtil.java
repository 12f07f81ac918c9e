/*
 * Writes log lines to Android's log at one shared level, and only while the enabled flag is true;
 * that flag is read from the collector settings when the class loads.
 */
package com.pelsavio.tmmssuite.supporttool.util;

import android.util.Log;

import support.tool.LogCollectorSettings;

public class LogUtil {
	public enum LogLevel {
		Verbose,
		Info,
		Debug,
		Warn,
		Error
	}
	public static LogLevel level = LogLevel.Debug;
	public static boolean enabled = LogCollectorSettings.isDebugEnabled();

	public synchronized static void log(String tag, String message) {
		if (enabled) {
			switch (level) {
			case Info:
				Log.i(tag, message);
				break;
			case Debug:
				Log.d(tag, message);
				break;
			case Warn:
				Log.w(tag, message);
				break;
			case Error:
				Log.e(tag, message);
				break;
			// Verbose has no case, so at that level nothing is written.
			default:
				break;
			}
		}
	}

}
