/*
 * Every level method hands its priority to one println, which formats the message and writes it
 * under the tag. With no args the format is written as given, so a literal % is safe.
 */
package com.galtenor.lbsdk.util;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log. The message is a format for its args; a Throwable among
 * the args is logged with its stack trace.
 */
public class Logger {

    public static void verbose(String tag, String format, Object... args) {
        println(Log.VERBOSE, tag, format, args);
    }

    public static void debug(String tag, String format, Object... args) {
        println(Log.DEBUG, tag, format, args);
    }

    public static void info(String tag, String format, Object... args) {
        println(Log.INFO, tag, format, args);
    }

    public static void warn(String tag, String format, Object... args) {
        println(Log.WARN, tag, format, args);
    }

    public static void error(String tag, String format, Object... args) {
        println(Log.ERROR, tag, format, args);
    }

    /**
     * Writes at DEBUG, the same as debug.
     */
    public static void log(String tag, String msg, Object... args) {
        println(Log.DEBUG, tag, msg, args);
    }

    /**
     * Example: error(tag, "load %s failed", path, e) formats to "load <path> failed", since
     * String.format ignores the surplus e, then appends e's trace on a new line. A null format
     * prints as "null".
     */
    private static void println(int priority, String tag, String format, Object... args) {
        String msg = String.valueOf(format);
        if (args != null && args.length > 0) {
            msg = String.format(msg, args);
            for (Object arg : args) {
                if (arg instanceof Throwable) {
                    msg += '\n' + Log.getStackTraceString((Throwable) arg);
                }
            }
        }
        Log.println(priority, tag, msg);
    }
}
