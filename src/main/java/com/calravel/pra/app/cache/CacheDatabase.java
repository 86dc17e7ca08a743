/*
 * Lazily creates one instance on the first get() and returns it afterwards; later contexts are
 * ignored.
 */
package com.calravel.pra.app.cache;

import android.content.Context;

/**
 * The app's cache store, one per process.
 */
public final class CacheDatabase {

    private static CacheDatabase sInstance;

    private final Context mContext;

    private CacheDatabase(Context context) {
        mContext = context;
    }

    public static synchronized CacheDatabase get(Context context) {
        if (sInstance == null) {
            // Holding the application context keeps a passed activity from being retained.
            Context app = context.getApplicationContext();
            sInstance = new CacheDatabase(app != null ? app : context);
        }
        return sInstance;
    }
}
