// Stand-in for the maker's utility library.
package com.calravel.commons.android.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.calravel.commons.android.app.BaseApp;

public final class Device {

    /** The device's ANDROID_ID (Build.SERIAL when there is none). */
    public static final String SERIAL = serial();

    private static String serial() {
        Context c = BaseApp.getInstance();
        String id = c == null ? null : Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null && !id.isEmpty() ? id : Build.SERIAL;
    }
}
