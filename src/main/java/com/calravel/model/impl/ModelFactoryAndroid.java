/*
 * Creates a new ModelImpl bound to the application on each create() call; the result is not cached
 * here.
 */
package com.calravel.model.impl;

import com.calravel.App;
import com.calravel.model.Model;

/**
 * Builds the app's model.
 */
public class ModelFactoryAndroid {

    private final App mApp;

    public ModelFactoryAndroid(App app) {
        mApp = app;
    }

    public Model create() {
        return new ModelImpl(mApp);
    }
}
