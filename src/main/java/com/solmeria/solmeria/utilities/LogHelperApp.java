/*
 * Passes a message to android.util.Log at the matching level only while isDebugEnvironment is true
 * and the message is non-null; otherwise the call does nothing. The three-argument e also logs the
 * Throwable's stack trace.
 */
package com.solmeria.solmeria.utilities;

import android.util.Log;

/**
 * class to be used for logging
 */
public class LogHelperApp {

    /**
     * Starts false, so nothing is logged until some code sets it to true; one flag is shared by
     * every caller in the process.
     */
    public static boolean isDebugEnvironment;

    private LogHelperApp() {
    }

    public static void d(String tag, String msg) {
        // A null message is dropped here instead of being passed to Log.
        if (isDebugEnvironment && msg != null) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isDebugEnvironment && msg != null) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        if (isDebugEnvironment && msg != null) {
            Log.e(tag, msg, t);
        }
    }

    public static void i(String tag, String msg) {
        if (isDebugEnvironment && msg != null) {
            Log.i(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (isDebugEnvironment && msg != null) {
            Log.v(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isDebugEnvironment && msg != null) {
            Log.w(tag, msg);
        }
    }
}
