/*
 * Handles two broadcasts and ignores every other action. After boot it asks the app's program
 * alarm manager to set all alarms again. For a program alarm it builds a notification from the
 * intent's title and station extras. On API 26 and up the channel is created on every alarm before
 * posting; creating an existing channel again does not reset the user's settings for it. Tapping
 * the notification opens the app's launch activity and dismisses the notification.
 */
package com.calravel.pra.pbs.schedule.alarm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.calravel.App;
import com.calravel.R;

/**
 * Shows the "program starts soon" notification when a program alarm fires, and registers the
 * stored alarms again after a reboot.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "program_alarms";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms set with AlarmManager do not survive a reboot, so they are registered again here.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            App.ctx().getProgramAlarmManager().setAllAlarms();
            return;
        }
        if (!ProgramAlarmManager.ACTION_PROGRAM_ALARM.equals(intent.getAction())) {
            return;
        }
        String title = intent.getStringExtra(ProgramAlarmManager.EXTRA_PROGRAM_TITLE);
        String station = intent.getStringExtra(ProgramAlarmManager.EXTRA_STATION_NAME);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Program alarms",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_radio_white_24dp)
                .setContentTitle(context.getString(R.string.program_alarm__title, title))
                .setContentText(station)
                .setAutoCancel(true);
        // Null when the package has no launcher activity; the notification then has no tap action.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // FLAG_IMMUTABLE exists only from API 23, so earlier versions pass no flags.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, flags));
        }

        // The alarm URI holds title and time, so each alarm gets its own notification.
        int id = intent.getData() != null ? intent.getData().hashCode() : title == null ? 0 : title.hashCode();
        // The same alarm URI gives the same id, so a repeat replaces the earlier notification.
        // Without a URI, alarms with the same title share an id, and a null title gives id 0.
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}
