/*
 * Schedules reminder broadcasts ten minutes before program listings and keeps the pending
 * reminders in a private app file. The constructor loads that file, drops reminders whose time has
 * passed, and rewrites the file if it dropped any; setAllAlarms then hands the set back to the
 * system AlarmManager. setAlarmEnabled turns a listing into an AlarmNotification keyed by title,
 * alarm time and current station. Enabling or disabling changes the system alarm, the in-memory
 * set and the file together. The broadcast intent carries title and time in an alarm: URI.
 */
package com.calravel.pra.pbs.schedule.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.google.common.io.Closeables;
import com.calravel.App;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.pbs.schedule.model.Listing;
import com.calravel.rbm.data.Station;
import com.calravel.service.AlarmManagers;
import com.calravel.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;

public class ProgramAlarmManager {

    private static final String TAG = ProgramAlarmManager.class.getSimpleName();

    public static final String EXTRA_STATION_NAME = App.keys.extra("STATION_NAME");

    public static final String EXTRA_PROGRAM_TITLE = "PROGRAM_TITLE";

    public static final String ACTION_PROGRAM_ALARM = "com.calravel.intent.action.PROGRAM_ALARM";

    /**
     * Lead time: each alarm is set this many minutes before the listing starts.
     */
    private static final int TIME_TO_ALARM_MINUTES = 10;

    private static final String ALARMS_FILE_NAME = "alarms";

    private final Context mContext;

    private final AlarmManager mAlarmManager;

    /**
     * In-memory list of scheduled alarms. Every change is followed by updateFile, so the file
     * mirrors this set.
     */
    private final Set<AlarmNotification> mAlarms = new HashSet<>();

    public ProgramAlarmManager(Context context) {
        mContext = context;
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        initAlarms();
    }


    private void initAlarms() {

        File file = getFile();

        if (!file.exists()) {
            return;
        }

        Set<AlarmNotification> alarms = readFromFile();
        // Sets.filter gives a view over the loaded set, and addAll copies its members into
        // mAlarms.
        Collection<AlarmNotification> remainAlarms =
                Sets.filter(alarms, AlarmNotification.STILL_ACTUAL);
        mAlarms.clear();
        mAlarms.addAll(remainAlarms);

        LogUtils.d(TAG, "remained alarm notifications: " + remainAlarms);

        // Rewrites the file only when expired entries were dropped. For example, three stored
        // alarms with one in the past leave two and trigger a rewrite.
        if (!remainAlarms.equals(alarms)) {
            updateFile();
        }

    }

    /**
     * Deletes the file and writes the whole current set again. The cast holds because mAlarms is a
     * HashSet. If opening the output fails, nothing is written.
     */
    private void updateFile() {
        try {
            File file = getFile();
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            FileOutputStream out = mContext.openFileOutput(ALARMS_FILE_NAME, Context.MODE_PRIVATE);
            serialize((Serializable) mAlarms, out);
            LogUtils.d(TAG, "saved: " + mAlarms);
        } catch (FileNotFoundException e) {
            // do nothing
        }
    }

    @SuppressWarnings("unchecked")
    private Set<AlarmNotification> readFromFile() {
        try {
            Set<AlarmNotification> alarms = deserialize(mContext.openFileInput(ALARMS_FILE_NAME));
            LogUtils.d(TAG, "read: " + alarms);
            return alarms;
        } catch(FileNotFoundException e) {
            return Collections.emptySet();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            LogUtils.e(TAG, "File corrupted or outdated.");
            LogUtils.d(TAG, "Delete file.");
            boolean result = getFile().delete();
            LogUtils.d(TAG, result ? "File was deleted." : "File was NOT deleted.");
            return Collections.emptySet();
        }
    }

    private static void serialize(Serializable object, FileOutputStream out) {
        try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(out)) {
            objectOutputStream.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Closes the raw stream again in case the ObjectOutputStream constructor failed before
        // taking it over. Errors on this second close are swallowed.
        try {
            Closeables.close(out, true);
        } catch (IOException ignored) {}
    }

    @SuppressWarnings("unchecked")
    private static <T> T deserialize(FileInputStream in) throws IOException, ClassNotFoundException {
        try (ObjectInputStream objectInputStream = new ObjectInputStream(in)) {
            return (T) objectInputStream.readObject();
        } finally {
            Closeables.closeQuietly(in);
        }
    }

    private File getFile() {
        return mContext.getFileStreamPath(ALARMS_FILE_NAME);
    }

    public void setAllAlarms() {
        for (AlarmNotification alarm : mAlarms) {
            setAlarm(alarm);
        }
    }

    /**
     * Builds the same key that setAlarmEnabled stores. Because equals also compares the station, a
     * station change makes an earlier alarm not match.
     */
    public boolean hasAlarm(Listing listing) {
        AlarmNotification alarmNotification = new AlarmNotification(listing.title,
                listing.dateTime.minusMinutes(TIME_TO_ALARM_MINUTES), getStationName());
        return mAlarms.contains(alarmNotification);
    }

    public boolean setAlarmEnabled(Listing listing, boolean alarmEnabled) {
        if (listing == null) {
            return false;
        }

        // Refuses listings whose alarm time would already be past. With now at 19:55 the cutoff is
        // 20:05, so a listing at 20:00 returns false.
        DateTime expectedAlarmDate = DateTime.now().plusMinutes(TIME_TO_ALARM_MINUTES);
        if (listing.dateTime.isBefore(expectedAlarmDate)) {
            return false;
        }

        AlarmNotification alarmNotification = new AlarmNotification(listing.title,
                listing.dateTime.minusMinutes(TIME_TO_ALARM_MINUTES), getStationName());
        if (alarmEnabled) {
            enableAlarm(alarmNotification);
        } else {
            disableAlarm(alarmNotification);
        }
        return true;
    }

    /**
     * Prefers the station the audio service is playing and falls back to the model's primary
     * station.
     */
    private String getStationName() {
        Station station = App.getAudioService().getStation();
        if (station == null) {
            station = App.ctx().model().getPrimaryStation();
        }
        return station.getName();
    }

    /**
     * Sets the system alarm first, then the set and the file. Enabling an equal notification again
     * reschedules the same PendingIntent and leaves the set unchanged.
     */
    public void enableAlarm(AlarmNotification alarm) {
        setAlarm(alarm);
        mAlarms.add(alarm);
        updateFile();
    }

    /**
     * Cancel matches the PendingIntent built from the same fields, so the notification must equal
     * the one that was enabled.
     */
    public void disableAlarm(AlarmNotification alarm) {
        mAlarmManager.cancel(createIntent(alarm));
        mAlarms.remove(alarm);
        updateFile();
    }

    private void setAlarm(AlarmNotification alarm) {
        AlarmManagers.set(mAlarmManager, alarm.dateTime.getMillis(), createIntent(alarm));
    }

    /**
     * Every alarm uses request code 0. Alarms still get distinct PendingIntents because the data
     * URI, which holds title and time, counts in intent matching and extras do not.
     */
    private PendingIntent createIntent(AlarmNotification alarm) {
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        intent.setAction(ACTION_PROGRAM_ALARM);
        intent.setData(alarm.toUri());
        intent.putExtra(EXTRA_PROGRAM_TITLE, alarm.title);
        intent.putExtra(EXTRA_STATION_NAME, alarm.station);

        return PendingIntent.getBroadcast(mContext, 0, intent, 0);
    }

    public static class AlarmNotification implements Serializable {
        
        /**
         * Used at load time to keep only notifications whose alarm time is still in the future.
         */
        public static final Predicate<AlarmNotification> STILL_ACTUAL
                = notification -> notification.dateTime.isAfterNow();
        
        public final String title;

        public final DateTime dateTime;

        public final String station;

        private AlarmNotification(String title, DateTime dateTime, String station) {
            this.title = title;
            this.dateTime = dateTime;
            this.station = station;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AlarmNotification that = (AlarmNotification) o;
            return Objects.equal(title, that.title) && Objects.equal(dateTime, that.dateTime)
                    && Objects.equal(station, that.station);

        }

        /**
         * Hashes only title and dateTime, which is consistent with equals because equals also
         * compares both.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(title, dateTime);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("title", title)
                    .add("dateTime", dateTime)
                    .add("stationName", station)
                    .toString();
        }

        public Uri toUri() {
            return new Uri.Builder()
                    .scheme("alarm")
                    .appendQueryParameter("title", title)
                    .appendQueryParameter("time", String.valueOf(dateTime.getMillis()))
                    .build();
        }

        /**
         * Each missing or malformed part fails its own LangUtils.require check. The station comes
         * back empty because toUri does not carry it.
         */
        public static AlarmNotification fromUri(Uri uri) {
            LangUtils.require(uri != null, "data uri is null");

            String scheme = uri.getScheme();
            LangUtils.require("alarm".equals(scheme), "data uri has invalid scheme \"" + scheme + "\"");

            String title = uri.getQueryParameter("title");
            LangUtils.require(title != null, "title is absent");

            String timeStr = uri.getQueryParameter("time");
            LangUtils.require(timeStr != null, "time is absent");

            Long timeLong = LangUtils.parseLongQuietly(timeStr);
            LangUtils.require(timeLong != null, "Illegal time format \"" + timeStr + "\"");

            return new AlarmNotification(title, new DateTime(timeLong), "");
        }

    }

}
