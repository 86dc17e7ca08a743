/*
 * Schedules an RTC wake-up alarm at an exact wall-clock time. It picks the call that also fires in
 * idle mode on API 23 and up, and plain setExact below that.
 */
package com.calravel.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

/**
 * Exact wake-up alarms across API levels.
 */
public final class AlarmManagers {

    private AlarmManagers() {
    }

    public static void set(AlarmManager alarmManager, long triggerAtMillis, PendingIntent operation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setExactAndAllowWhileIdle exists only from API 23, hence the version check.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        }
    }
}
