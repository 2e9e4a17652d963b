package com.solmeria.passepartout.utils;

public class PPLLogger {

    public enum LogLevel { LogLevelInfo, LogLevelDebug, LogLevelVerbose }

    public static LogLevel level = LogLevel.LogLevelInfo;

    public static void log(LogLevel l, String tag, String s) {
        if (level.ordinal() >= l.ordinal())
            switch (l) {
                case LogLevelInfo:
                    LogHelperLib.i(tag, s);
                    break;
                case LogLevelDebug:
                    LogHelperLib.d(tag, s);
                    break;
                case LogLevelVerbose:
                    LogHelperLib.v(tag, s);
                    break;
            }
    }
}
