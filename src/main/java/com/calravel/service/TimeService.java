package com.calravel.service;

import com.calravel.App;

/**
 * App-wide time service; holds the app, has no behaviour yet.
 */
public class TimeService {

    private final App mApp;

    public TimeService(App app) {
        mApp = app;
    }
}
