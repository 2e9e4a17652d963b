/*
 * Gates Android logging behind one static switch: each helper writes only when isDebugEnvironment
 * is true and the message is non-null. Until some caller sets the flag, nothing is logged. d, i
 * and v all write through Log.i. e and w write at error and warning level, and their overloads
 * pass a Throwable through.
 */
package com.solmeria.solmeria.realm.utilities;

import android.util.Log;

public class LogHelperRealm {

    /**
     * Public and mutable, and false by default, so every helper below stays silent until it is
     * set.
     */
    public static boolean isDebugEnvironment = false;

    private LogHelperRealm() {
    }

    public static void d(String tag, String message) {

        if(isDebugEnvironment && message != null)
            Log.i(tag, message);
    }

    public static void e(String tag, String message) {

        if(isDebugEnvironment && message != null)
            Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable t) {

        if(isDebugEnvironment && message != null)
            Log.e(tag, message, t);
    }

    public static void i(String tag, String message) {

        if(isDebugEnvironment && message != null)
            Log.i(tag, message);
    }

    public static void v(String tag, String message) {

        if(isDebugEnvironment && message != null)
            Log.i(tag, message);
    }

    public static void w(String tag, String message) {

        if(isDebugEnvironment && message != null)
            Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable t) {

        if(isDebugEnvironment && message != null)
            Log.w(tag, message, t);
    }
}
