// Stand-in for the maker's utility library.
package com.calravel.commons.android.app;

import android.app.Application;

public class BaseApp extends Application {

    private static BaseApp instance;

    public BaseApp() {
        instance = this;
    }

    public static BaseApp getInstance() {
        return instance;
    }

    /** A stable id of this device, for ids derived from it. */
    public String getDeviceId_2() {
        return com.calravel.commons.android.util.Device.SERIAL;
    }

    /** True only in a leak analyser's process; none ships with this app, so never. */
    protected boolean installingLeakCanary() {
        return false;
    }
}
