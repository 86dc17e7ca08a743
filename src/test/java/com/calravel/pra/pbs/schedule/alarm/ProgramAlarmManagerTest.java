/*
 * Tests the program-alarm manager with Robolectric's alarm and notification shadows and a
 * Joda-Time clock fixed for each test. An alarm is set ten minutes before a listing starts and
 * kept in a file named "alarms", so a new manager instance sees it; when fired it posts a
 * notification with the program and station. Stored alarms are registered again on reload and on
 * boot, passed ones are dropped, and listings that start within ten minutes, null listings and a
 * corrupt file lead to no alarm.
 */
package com.calravel.pra.pbs.schedule.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.calravel.AppTestBase;
import com.calravel.pra.pbs.schedule.alarm.ProgramAlarmManager.AlarmNotification;
import com.calravel.pra.pbs.schedule.model.Listing;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ProgramAlarmManagerTest extends AppTestBase {

    private static final String STATION = "Calravel Public Radio";
    /**
     * Fixed current time; every listing below is placed relative to it.
     */
    private final DateTime now = new DateTime(2030, 5, 1, 19, 0);
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // Joda-Time reports this fixed instant as now, so alarm times are exact; resetClock
        // restores the system clock after each test.
        DateTimeUtils.setCurrentMillisFixed(now.getMillis());
        // Loads the live stations before each test; the notification text checked below is the
        // first station's name.
        app.model().getLiveStations();
        alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    @After
    public void resetClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void alarmTenMinutesBeforeProgramNotifies() {
        ProgramAlarmManager manager = app.getProgramAlarmManager();
        Listing news = new Listing("News", now.plusHours(1));
        assertTrue(manager.setAlarmEnabled(news, true));
        assertTrue(manager.hasAlarm(news));
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // A listing an hour ahead gets an alarm 50 minutes ahead, its start minus ten minutes, as
        // a wakeup alarm on wall-clock time.
        assertEquals(now.plusMinutes(50).getMillis(), alarm.triggerAtTime);
        assertTrue(app.getFileStreamPath("alarms").exists());

        // The pending intent's saved intent is what the system would deliver; sending it and
        // idling runs the receiver that posts the notification.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        app.sendBroadcast(fired);
        idle();
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("News"));
        assertEquals(STATION, shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The intent's data URI carries the title and the alarm time, which fromUri reads back.
        AlarmNotification parsed = AlarmNotification.fromUri(fired.getData());
        assertEquals("News", parsed.title);
        assertEquals(now.plusMinutes(50).getMillis(), parsed.dateTime.getMillis());

        assertTrue(manager.setAlarmEnabled(news, false));
        assertFalse(manager.hasAlarm(news));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // A fresh manager reads the file, so disabling must also have rewritten it.
        assertFalse(new ProgramAlarmManager(app).hasAlarm(news));
    }

    @Test
    public void tooSoonOrNullChangesNothing() {
        ProgramAlarmManager manager = app.getProgramAlarmManager();
        // Ten minutes ahead is the earliest accepted start, with an alarm at exactly now; nine
        // minutes ahead would need an alarm one minute in the past and is refused.
        Listing edge = new Listing("Edge", now.plusMinutes(10));
        Listing soon = new Listing("Soon", now.plusMinutes(9));
        assertFalse(manager.setAlarmEnabled(soon, true));
        assertFalse(manager.setAlarmEnabled(null, true));
        assertFalse(manager.hasAlarm(soon));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // A refused request writes no file.
        assertFalse(app.getFileStreamPath("alarms").exists());
        assertTrue(manager.setAlarmEnabled(edge, true));
        assertEquals(now.getMillis(), alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void reloadDropsPassedAlarmsAndSetsTheRest() {
        Listing early = new Listing("Early", now.plusMinutes(30));
        Listing late = new Listing("Late", now.plusDays(2));
        app.getProgramAlarmManager().setAlarmEnabled(early, true);
        app.getProgramAlarmManager().setAlarmEnabled(late, true);
        while (alarms.getNextScheduledAlarm() != null) ;

        // With the shadow's alarm list drained, the clock moves one day on: Early, 30 minutes
        // after the old time, has passed, while Late, two days after, has not.
        DateTimeUtils.setCurrentMillisFixed(now.plusDays(1).getMillis());
        // A new manager loads the file and drops listings whose alarm time has passed.
        ProgramAlarmManager reloaded = new ProgramAlarmManager(app);
        assertTrue(reloaded.hasAlarm(late));
        assertFalse(reloaded.hasAlarm(early));
        reloaded.setAllAlarms();
        List<ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(1, set.size());
        // Only Late is set again, ten minutes before its start.
        assertEquals(late.dateTime.minusMinutes(10).getMillis(), set.get(0).triggerAtTime);

        DateTimeUtils.setCurrentMillisFixed(now.getMillis());
        // At the old time Early would still be valid, so its absence shows the reload rewrote the
        // file without it.
        assertFalse("file not rewritten", new ProgramAlarmManager(app).hasAlarm(early));
    }

    @Test
    public void bootRegistersStoredAlarmsAgain() {
        Listing news = new Listing("News", now.plusHours(1));
        app.getProgramAlarmManager().setAlarmEnabled(news, true);
        while (alarms.getNextScheduledAlarm() != null) ; // a reboot drops the system's alarms
        // The earlier loop emptied the alarm list as a reboot would; the boot broadcast makes the
        // app register the stored alarm again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(now.plusMinutes(50).getMillis(), alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void corruptFileIsDeleted() throws IOException {
        // Mode 0 is MODE_PRIVATE; the bytes are not a serialized alarm list.
        try (FileOutputStream out = app.openFileOutput("alarms", 0)) {
            out.write("not serialized".getBytes());
        }
        ProgramAlarmManager manager = new ProgramAlarmManager(app);
        // Reading the corrupt file sets no alarms and deletes it.
        manager.setAllAlarms();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(app.getFileStreamPath("alarms").exists());
    }

    @Test
    public void fromUriRejectsBadUris() {
        // Each URI misses one requirement: null, wrong scheme, no title, no time, or a non-numeric
        // time; fromUri must throw IllegalArgumentException for every one.
        Uri[] bad = {null,
                new Uri.Builder().scheme("http").appendQueryParameter("title", "A").appendQueryParameter("time", "1").build(),
                new Uri.Builder().scheme("alarm").appendQueryParameter("time", "1").build(),
                new Uri.Builder().scheme("alarm").appendQueryParameter("title", "A").build(),
                new Uri.Builder().scheme("alarm").appendQueryParameter("title", "A").appendQueryParameter("time", "x").build()};
        for (Uri uri : bad) {
            try {
                AlarmNotification.fromUri(uri);
                fail(String.valueOf(uri));
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
