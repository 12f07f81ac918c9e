/*
 * Every logging method has an empty body, so each call does nothing, and isLoggable always returns
 * true.
 */
package logging;

public class LogUtil2
{
	public LogUtil2()
	{
	}

	public static void logDebug(String s)
	{
	}

	public static void logError(String s)
	{
	}

	public static void logInfo(String s)
	{
	}

	public static boolean isLoggable(String s)
	{
		return true;
	}

	public static void logExit(String s)
	{
	}

	public static void logEntry(String s)
	{
	}

	public static void logException(Throwable throwable)
	{
	}

	public static void logWarning(String s)
	{
	}
}
