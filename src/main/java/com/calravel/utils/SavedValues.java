/*
 * Stores the station-API login and password as two strings in a private SharedPreferences file,
 * read and written through static calls. The context given to setContext is used; until one is
 * set, the application instance from App.ctx() serves. Writes use apply(), so other reads see the
 * new value at once while the disk write happens later.
 */
package com.calravel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.calravel.App;

/**
 * The stored station-API login and password (SharedPreferences "saved_values").
 */
public final class SavedValues {

    private static final String PREFS = "saved_values";
    private static final String KEY_LOGIN = "user_login";
    private static final String KEY_PASSWORD = "user_password";

    private static volatile Context sContext;

    private SavedValues() {
    }

    public static void setContext(Context context) {
        // The application context is kept when there is one, so that an activity passed here is
        // not held by this static field.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static String getUserLogin() {
        // Null when no login has been stored.
        return prefs().getString(KEY_LOGIN, null);
    }

    public static void setUserLogin(String login) {
        prefs().edit().putString(KEY_LOGIN, login).apply();
    }

    public static String getUserPassword() {
        return prefs().getString(KEY_PASSWORD, null);
    }

    public static void setUserPassword(String password) {
        prefs().edit().putString(KEY_PASSWORD, password).apply();
    }

    private static SharedPreferences prefs() {
        // Before App.onCreate sets the context, the application instance serves.
        Context context = sContext != null ? sContext : App.ctx();
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
