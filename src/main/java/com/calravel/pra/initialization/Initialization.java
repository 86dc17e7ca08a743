/*
 * Registers activity lifecycle callbacks on the app so that the creation of any activity sets the
 * application-running flag; the other lifecycle events do nothing.
 */
package com.calravel.pra.initialization;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.calravel.App;

/**
 * App start-up hooks: marks the application running once an activity is created.
 */
public class Initialization {

    public void registerActivityOnCreateListener(App app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Runs on every activity creation, not only the first, and nothing here ever sets
                // the flag back to false.
                App.setApplicationRunning(true);
            }

            // Empty overrides are needed because the interface declares these methods without
            // default bodies.
            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }
}
