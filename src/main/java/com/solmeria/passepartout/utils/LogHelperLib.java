/*
 * Thin wrappers around android.util.Log, one per level, all gated by a single switch.
 */
package com.solmeria.passepartout.utils;

import android.util.Log;

public class LogHelperLib {
    /**
     * This is a compile-time constant false, so every wrapper below does nothing until it is
     * changed and the code is rebuilt.
     */
    public static final boolean isLogEnabled = false;

    private LogHelperLib() {
    }

    public static void d(String tag, String message) {
        if (isLogEnabled)
            Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        if (isLogEnabled)
            Log.i(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (isLogEnabled)
            Log.e(tag, message, throwable);
    }

    public static void e(String tag, String message) {
        if (isLogEnabled)
            Log.e(tag, message);
    }

    public static void v(String tag, String message) {
        if (isLogEnabled)
            Log.v(tag, message);
    }

    public static void w(String tag, String message) {
        if (isLogEnabled)
            Log.w(tag, message);
    }
}
