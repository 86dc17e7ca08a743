/*
 * Robolectric tests of the application object: that startup starts the media service, that
 * creating an activity marks the app as running, the formats of the user agent and the
 * installation id, and that closing the app stops live playback and clears the running flag.
 */
package com.calravel;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.calravel.activity.MainActivity;
import com.calravel.pra.player.service.MediaService;
import com.calravel.rbm.data.Station;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AppTest extends AppTestBase {

    @Test
    public void startsMediaService() {
        // The first service the app started must be the media service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MediaService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void activityCreationMarksAppRunning() {
        // Cleared first, so the assertion below shows that creating the activity set the flag.
        App.setApplicationRunning(false);
        Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(App.isApplicationRunning());
    }

    @Test
    public void userAgentAndInstallationId() {
        String agent = System.getProperty("http.agent", "");
        // Expected form: the system http.agent, a space, flavor/version, then the device model and
        // Android release in parentheses.
        assertEquals(agent + " " + BuildConfig.FLAVOR + "/" + BuildConfig.VERSION_NAME + " (" + Build.MODEL
                + "; Android " + Build.VERSION.RELEASE + ")", App.getUserAgent());
        String id = app.getDeviceInstallationId();
        // Two runs of lowercase hex joined by an underscore; the second call must return the same
        // string, so the id stays stable across calls.
        assertTrue(id, id.matches("[0-9a-f]+_[0-9a-f]+"));
        assertEquals(id, app.getDeviceInstallationId());
    }

    @Test
    public void closeStopsPlayer() {
        Station station = app.model().getLiveStations().get(0);
        app.player().playLive(station, true);
        idle();
        assertTrue(app.player().isPlaying());
        App.close(false);
        // Runs a minute of main-looper time so posted or delayed close work has run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(app.player().isPlaying());
        assertFalse(App.isApplicationRunning());
    }
}
