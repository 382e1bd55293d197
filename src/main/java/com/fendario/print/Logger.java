/*
 * A thin front on LogUtils.log: each method passes the matching android.util.Log priority, and the
 * Throwable variant appends the stack trace to the message.
 */
package com.fendario.print;

import android.util.Log;

import com.fendario.print.utils.LogUtils;

/**
 * The library's log: each line goes to logcat and, while LogUtils has file logging on, to the
 * log file.
 */
public class Logger {

    public static void i(String tag, String msg) {
        LogUtils.log(Log.INFO, tag, msg);
    }

    public static void d(String tag, String msg) {
        LogUtils.log(Log.DEBUG, tag, msg);
    }

    public static void e(String tag, String msg) {
        LogUtils.log(Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        LogUtils.log(Log.ERROR, tag, msg + '\n' + Log.getStackTraceString(tr));
    }
}
