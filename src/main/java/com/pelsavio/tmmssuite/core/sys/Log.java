/*
 * Static logging wrapper over android.util.Log that drops every message when enabled is false.
 * Depending on mode, it extends the tag with the caller's class, or with the class and method. In
 * the two caller modes, buildTag reads the current thread's stack on each call, and findCaller
 * picks the first frame outside Log.
 */
package com.pelsavio.tmmssuite.core.sys;

public class Log {
    private static boolean enabled = true;
    private static String tag = "TMMS";
    /**
     * Default mode: the tag becomes TMMS plus the calling class's simple name.
     */
    private static Mode mode = Mode.AppNameWithClass;

    public enum Mode {
        AppName,
        AppNameWithClass,
        AppNameWithMethod
    }

    public static void info(String message) {
	if( enabled ) {
	    android.util.Log.i(buildTag(), message);
	}
    }

    public static void warn(String message) {
	if( enabled ) {
	    android.util.Log.w(buildTag(), message);
	}
    }

    public static void debug(String message) {
	if( enabled ) {
	    android.util.Log.d(buildTag(), message);
	}
    }

    public static void error(String message) {
	if( enabled ) {
	    android.util.Log.e(buildTag(), message);
	}
    }
    
    public static void errorWithException(String message, Throwable t) {
	if( enabled ) {
	    android.util.Log.e(buildTag(), message, t);
	}
    }

    /**
     * Skips frames until the first Log frame, then returns the first non-Log frame after it.
     * Frames from getStackTrace itself and from the Log call chain are passed over; if no Log
     * frame is found, both entries stay Unknown.
     */
    private static String[] findCaller(StackTraceElement[] elements) {
        String[] result = {
            "Unknown",    // class name
            "Unknown"     // method name
        };

        boolean found = false;
        for( StackTraceElement item : elements ) {
            String className = item.getClassName();
            if( found == false ) {
                if( className.equals(Log.class.getName()) ) {
                    found = true;
                }                
            }
            else {
                if( !className.equals(Log.class.getName()) ) {
                    String [] splits = className.split("\\.");
                    // Keeps only the part after the last dot, e.g.
                    // com.pelsavio.tmmssuite.core.app.BaseApplication gives BaseApplication; a
                    // nested class keeps its $ suffix.
                    result[0] = splits[splits.length-1];
                    result[1] = item.getMethodName();
                    break;
                }
            }
        }
        
        return result;
    }

    private static String buildTag() {
        switch( mode ) {
            case AppNameWithClass: {
                // BUGBUG: will slow down current thread
                StackTraceElement [] ste = Thread.currentThread().getStackTrace();
                // A stack shorter than four frames falls through to the plain tag.
                if( ste != null && ste.length >= 4 ) {
                    String [] caller = findCaller(ste);
                    return tag + "." + caller[0];
                }
                break;
            }
            case AppNameWithMethod: {
                // BUGBUG: will slow down current thread
                StackTraceElement [] ste2 = Thread.currentThread().getStackTrace();
                if( ste2 != null && ste2.length >= 4 ) {
                    String [] caller = findCaller(ste2);
                    // E.g. a call from BaseApplication.onCreate gives
                    // TMMS.BaseApplication:onCreate.
                    return tag + "." + caller[0] + ":" + caller[1];
                }
                break;
            }
            default:
                break;
        }
        return tag;
    }
}
