package com.solmeria.passepartout.utils;

/**
 * Filters messages by a global verbosity before passing them to LogHelperLib.
 */
public class PPLLogger {

    public enum LogLevel { LogLevelInfo, LogLevelDebug, LogLevelVerbose }

    public static LogLevel level = LogLevel.LogLevelInfo;

    public static void log(LogLevel logLevel, String tag, String message) {
        // The ordinals are Info 0, Debug 1 and Verbose 2. With level set to Debug, Info and Debug
        // messages pass and Verbose ones are dropped.
        if (level.ordinal() >= logLevel.ordinal())
            switch (logLevel) {
                case LogLevelInfo:
                    LogHelperLib.i(tag, message);
                    break;
                case LogLevelDebug:
                    LogHelperLib.d(tag, message);
                    break;
                case LogLevelVerbose:
                    LogHelperLib.v(tag, message);
                    break;
            }
    }
}
