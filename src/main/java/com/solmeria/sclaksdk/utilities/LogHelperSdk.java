package com.solmeria.sclaksdk.utilities;

import android.util.Log;

/**
 * class to be used for logging
 */
public class LogHelperSdk {

    /**
     * This is false by default, so every method drops its output until it is set to true.
     */
    public static boolean isDebugEnvironment;

    /**
     * private constructor.
     */
    private LogHelperSdk() {

    }

    /**
     * Send a DEBUG log message.
     *
     * @param tag the tag
     * @param msg the message
     */
    public static void d(String tag, String msg) {
        // Null messages are skipped, because android.util.Log throws on a null message.
        if (isDebugEnvironment && msg != null) {
            Log.d(tag, msg);
        }
    }

    /**
     * Send an ERROR log message.
     *
     * @param tag the tag
     * @param msg the message
     */
    public static void e(String tag, String msg) {
        if (isDebugEnvironment && msg != null) {
            Log.e(tag, msg);
        }
    }

    /**
     * Send an ERROR log message.
     *
     * @param tag the tag
     * @param msg the message
     * @param t throwable wrapper
     */
    public static void e(String tag, String msg, Throwable t) {
        // The throwable is only logged when debug output is on and msg is non-null; a null msg
        // drops the throwable too.
        if (isDebugEnvironment && msg != null) {
            Log.e(tag, msg, t);
        }
    }

    /**
     * Send an INFO log message.
     *
     * @param tag the tag
     * @param msg the message
     */
    public static void i(String tag, String msg) {
        if (isDebugEnvironment && msg != null) {
            Log.i(tag, msg);
        }
    }

    /**
     * Send a VERBOSE log message.
     *
     * @param tag the tag
     * @param msg the message
     */
    public static void v(String tag, String msg) {
        if (isDebugEnvironment && msg != null) {
            Log.v(tag, msg);
        }
    }

    /**
     * Send a WARNING log message.
     *
     * @param tag the tag
     * @param msg the message
     */
    public static void w(String tag, String msg) {
        if (isDebugEnvironment && msg != null) {
            Log.w(tag, msg);
        }
    }

    /**
     * Send a Warning log message.
     *
     * @param tag the tag
     * @param msg the message
     * @param t throwable wrapper
     */
    public static void w(String tag, String msg, Throwable t) {
        if (isDebugEnvironment && msg != null) {
            Log.w(tag, msg, t);
        }
    }


}
