/*
 * Forwards debug, info, warning and error messages with their tag to android.util.Log unchanged,
 * adding no formatting or filtering; one warning overload takes only a Throwable and logs it
 * without a message.
 */
package com.calravel.utils;

import android.util.Log;

/**
 * Thin logging helpers over android.util.Log.
 */
public final class LogUtils {

    private LogUtils() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable t) {
        Log.i(tag, msg, t);
    }

    public static void w(String tag, Throwable t) {
        Log.w(tag, t);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
