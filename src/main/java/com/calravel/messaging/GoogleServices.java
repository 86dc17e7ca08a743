/*
 * Reports a crash by writing it with its stack trace to the Android error log under the tag
 * GoogleServices.
 */
package com.calravel.messaging;

import android.util.Log;

/**
 * Crash reporting: the crash is logged.
 */
public final class GoogleServices {

    private static final String TAG = "GoogleServices";

    private GoogleServices() {
    }

    public static void reportCrash(Throwable t) {
        Log.e(TAG, "Reported crash", t);
    }
}
