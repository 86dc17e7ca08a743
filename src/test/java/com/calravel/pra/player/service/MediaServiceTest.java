/*
 * Exercises the media browser service under Robolectric: browsing the catalogue tree, playing from
 * media ids, routing transport controls to the player, and keeping session state, metadata and the
 * foreground notification in step with the player. Three shadows connect the platform MediaSession
 * to its controllers: transport-control calls go straight into the session callback, and
 * controller metadata reads whatever the session last set. Both links pass through static fields
 * on Relay. Each test gets a fresh service from create(), drives playback through the session's
 * controller, advances the main looper with idle() or tick(), and then asserts on the app's player
 * and the session. The helpers browse(), state() and posted() reduce browse results, playback
 * state and the posted notification to values that are easy to compare.
 */
package com.calravel.pra.player.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.BrowseResults;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.calravel.AppTestBase;
import com.calravel.R;
import com.calravel.component.SingleSegmentAdapter;
import com.calravel.player.SbtMediaInfo;
import com.calravel.player.SbtMediaSource;
import com.calravel.pra.player.Player;
import com.calravel.pra.player.service.session.PlayerCallback;
import com.calravel.rbm.api.OnDemandOverview;
import com.calravel.rbm.data.Json;
import com.calravel.rbm.data.Segment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static android.os.Looper.getMainLooper;
import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = {MediaServiceTest.Relay.class, MediaServiceTest.Ctrl.class, MediaServiceTest.Controls.class})
public class MediaServiceTest extends AppTestBase {

    /** The system's relay, missing in Robolectric: controllers read the session's metadata and reach its callback. */
    @Implements(MediaSession.class)
    public static class Relay extends ShadowMediaSession {
        /**
         * Static so that Ctrl, which shadows a different object, can read what the session set; it
         * outlives each service, which is why create() clears it.
         */
        static MediaMetadata metadata;
        /**
         * The callback of whichever MediaSession last called setCallback; every Controls method
         * dereferences it, so a transport call made before any session registers a callback throws
         * NullPointerException.
         */
        static MediaSession.Callback cb;

        @Implementation
        protected void setMetadata(MediaMetadata m) { metadata = m; }

        /**
         * The handler is ignored, so Controls invokes the callback directly on the caller's thread
         * instead of posting to that handler.
         */
        @Implementation
        protected void setCallback(MediaSession.Callback c, Handler h) { cb = c; }
    }

    @Implements(MediaController.class)
    public static class Ctrl extends ShadowMediaController {
        /**
         * Every controller returns the shared metadata, whichever session it belongs to.
         */
        @Implementation
        @Override
        protected MediaMetadata getMetadata() { return Relay.metadata; }
    }

    // Not a shadow subclass: each method forwards to the same-named callback method with its
    // arguments unchanged, so seekTo(60000) becomes cb.onSeekTo(60000).
    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @Implementation protected void play() { Relay.cb.onPlay(); }
        @Implementation protected void pause() { Relay.cb.onPause(); }
        @Implementation protected void stop() { Relay.cb.onStop(); }
        @Implementation protected void seekTo(long p) { Relay.cb.onSeekTo(p); }
        @Implementation protected void fastForward() { Relay.cb.onFastForward(); }
        @Implementation protected void rewind() { Relay.cb.onRewind(); }
        @Implementation protected void skipToNext() { Relay.cb.onSkipToNext(); }
        @Implementation protected void skipToPrevious() { Relay.cb.onSkipToPrevious(); }
        /**
         * Action name and extras pass through as given, which lets tests trigger PlayerCallback's
         * own custom actions.
         */
        @Implementation protected void sendCustomAction(String a, Bundle b) { Relay.cb.onCustomAction(a, b); }
        @Implementation protected void playFromMediaId(String id, Bundle b) { Relay.cb.onPlayFromMediaId(id, b); }
    }

    // OD is station 101's on-demand node; the tests reach program 11 and segments 111 and 112
    // under it.
    static final String ROOT = BrowserUriRequestMapping.URI_ROOT, OD = ROOT + "/ondemand/101";
    MediaService service;
    MediaControllerCompat controller;
    MediaControllerCompat.TransportControls tc;
    // The app-wide player that the service drives, so tests assert on it directly.
    Player p;

    @Before
    public void create() {
        // Without this, metadata left by an earlier test's session would satisfy waits on
        // controller.getMetadata() before the new service sets any.
        Relay.metadata = null;
        // create() runs the service's onCreate, which must already have made the session that
        // getSession() returns on the next line.
        service = Robolectric.buildService(MediaService.class).create().get();
        controller = service.getSession().getController();
        tc = controller.getTransportControls();
        p = app.player();
    }

    // Returns the holder before the result arrives; delivery can be asynchronous, so callers must
    // wait on it rather than read it immediately.
    AtomicReference<List<MediaItem>> load(String id) {
        AtomicReference<List<MediaItem>> sent = new AtomicReference<>();
        service.onLoadChildren(id, BrowseResults.into(sent));
        return sent;
    }

    /** Ids below the root, "!" marking playable items. */
    String browse(String id) {
        // Waits on the results with a 15_000 limit, then strips ROOT from each id and marks
        // playable ones: a playable item ROOT + "/live/101" yields "/live/101!". Items are joined
        // by single spaces in delivery order, so assertions also check order.
        return Stream.of(BrowseResults.await(load(id), 15_000, null))
                .map(i -> i.getMediaId().substring(ROOT.length()) + (i.isPlayable() ? "!" : ""))
                .collect(Collectors.joining(" "));
    }

    // Waits until the player is playing in non-live mode, then advances one second so the position
    // reads 1000 ms, as state() checks afterwards.
    void playSegment() {
        tc.playFromMediaId(OD + "/11/112", null);
        waitFor(() -> p.isPlaying() && !p.isLiveMode());
        tick(1);
    }

    static void tick(int s) {
        // Moves Robolectric's main-looper clock forward and runs the tasks due in that span;
        // player positions in these tests advance with this clock.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    // Both values must match exactly; position is in milliseconds.
    void state(int state, long position) {
        PlaybackStateCompat s = controller.getPlaybackState();
        assertEquals(state, s.getState());
        assertEquals(position, s.getPosition());
    }

    Notification posted() {
        // Reads the shadow NotificationManager by the service's notification id; the result is
        // null once that notification is cancelled.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(PmaMediaNotificationManager.NOTIFICATION_ID);
    }

    @Test
    public void browseTree() {
        // The package name and uid given are not used to pick a different root.
        assertEquals(ROOT, service.onGetRoot("any", 1, null).getRootId());
        assertEquals("/live /ondemand", browse(ROOT));
        assertEquals("/live/101! /live/102! /live/103!", browse(ROOT + "/live"));
        assertEquals("/ondemand/101 /ondemand/103", browse(ROOT + "/ondemand"));
        assertEquals("/ondemand/101/12 /ondemand/101/11", browse(OD));
        assertEquals("/ondemand/101/11/111! /ondemand/101/11/112!", browse(OD + "/11"));
        CharSequence sub = BrowseResults.await(load(OD + "/11"), 15_000, null).get(0).getDescription().getSubtitle();
        // The first segment's subtitle is its length followed by its air date; the pattern accepts
        // any month word and day number.
        assertTrue(sub.toString().matches("02:05 - \\w+ \\d+, 2001"));
    }

    @Test
    public void dispatcherSendsNullForUnknownIds() {
        // Covers a station without on-demand data, an unknown program, a non-numeric live id and
        // an unknown top-level branch.
        for (String id : new String[]{ROOT + "/ondemand/102", OD + "/99", ROOT + "/live/x", ROOT + "/no"}) {
            // Starts non-null so the wait can tell "null was sent" apart from "nothing sent yet";
            // a fresh AtomicReference would already hold null.
            AtomicReference<List<MediaItem>> sent = new AtomicReference<>(List.of()); // null once sent
            service.onLoadChildren(id, BrowseResults.into(sent));
            waitFor(() -> sent.get() == null);
        }
    }

    @Test
    public void playFromMediaIdPlaysLiveStationOrProgramFromSegment() {
        tc.playFromMediaId(ROOT + "/live/102", null);
        waitFor(p::isPlaying);
        tick(3); // the station's audio preroll comes first
        waitFor(() -> p.getCurrentlyPlayingStation() != null);
        assertEquals(102, p.getCurrentlyPlayingStation().getId());
        assertEquals(1021, p.getStream().getId());
        assertTrue(p.isPlaying());

        playSegment();
        assertEquals(112, p.getSegment().getId());
    }

    @Test
    public void transportControlsReachPlayerAndPlayerSetsSessionState() {
        playSegment();
        // One second in, from playSegment's tick.
        state(STATE_PLAYING, 1000);
        tc.pause();
        idle();
        assertTrue(p.isPaused());
        state(STATE_PAUSED, 1000);
        tc.play();
        idle();
        assertTrue(p.isPlaying());
        // Moves and expected seconds pair by index, and each move starts from the previous
        // position: seek to 60, fast forward +30 to 90, rewind −10 to 80, skip next 110, skip
        // previous 100, custom FF 130, custom rewind 120. Skip next/previous and the custom
        // actions therefore move by the same steps as fast forward and rewind.
        Runnable[] moves = {() -> tc.seekTo(60_000), tc::fastForward, tc::rewind, tc::skipToNext,
                tc::skipToPrevious, () -> tc.sendCustomAction(PlayerCallback.ACTION_FF, new Bundle()),
                () -> tc.sendCustomAction(PlayerCallback.ACTION_REWIND, new Bundle())};
        long[] seconds = {60, 90, 80, 110, 100, 130, 120};
        for (int i = 0; i < moves.length; i++) {
            moves[i].run();
            // Runs pending main-looper work before the position is read.
            idle();
            assertEquals(seconds[i] * 1000, p.getPosition());
        }
        tick(1);
        // 120 s from the last move plus the one-second tick.
        state(STATE_PLAYING, 121_000);
        tc.stop();
        idle();
        assertFalse(p.isStarted());
        // After stop, the session reports position 0.
        state(STATE_STOPPED, 0);
        // The callback MediaService attaches, told that the engine buffers (a state it leaves at once).
        new PlayerCallback(service.getSession(), p).onLoadingChanged(true);
        state(STATE_BUFFERING, 0);
    }

    @Test
    public void deadPrerollHandsOverToLiveAndDeadStreamEndsInError() {
        AtomicBoolean preroll = new AtomicBoolean();
        p.addCallback(new Player.Callback() {
            public void onPrerollStarted() { preroll.set(true); }
        });
        tc.playFromMediaId(ROOT + "/live/103", null); // the server answers 404 for both of 103's links
        // Checks for null first, because the session has no playback state until the player
        // publishes one.
        waitFor(() -> controller.getPlaybackState() != null && controller.getPlaybackState().getState() == STATE_ERROR);
        assertTrue(preroll.get());
        // The error names the live stream's path, so the reported failure is the stream's and not
        // the preroll's.
        assertTrue(controller.getPlaybackState().getErrorMessage().toString().contains("/gone/live103-96.mp3"));
        assertFalse(p.isPlaying());
    }

    @Test
    public void loadedStreamPlaysInSessionAndUnpluggingPauses() {
        tc.playFromMediaId(OD + "/11/112", null);
        // Waits on the player's own state value and then checks that the session shows it as
        // playing.
        waitFor(() -> p.getPlaybackState() == 3);
        assertEquals(STATE_PLAYING, controller.getPlaybackState().getState());
        // The platform sends this broadcast when audio output is about to leave headphones; the
        // service reacts by pausing.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertTrue(p.isPaused());
    }

    @Test
    public void notificationShowsEachItemsOwnArt() {
        tc.playFromMediaId(OD + "/11/111", null);
        // A display-icon bitmap shows the item's art has been fetched into the metadata.
        waitFor(() -> controller.getMetadata() != null && controller.getMetadata().getBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON) != null);
        tick(1);
        // The tick lets the notification be rebuilt from the new metadata.
        assertNotNull(shadowOf(service).getLastForegroundNotification().getLargeIcon());
        p.playVideo(new SbtMediaSource(Uri.parse(server.root() + "/media/v.mp4"), SbtMediaSource.ContentType.VIDEO,
                new SbtMediaInfo().title("Clip")));
        idle();
        // A video with only a title has no art URI, so the previous item's art must not carry over
        // into the metadata, and after the tick it must not carry over into the notification
        // either.
        assertNull(controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
        tick(1);
        assertNull(shadowOf(service).getLastForegroundNotification().getLargeIcon());
        // Calling update with all-null arguments leaves the video's title in the session metadata.
        app.notification().update(null, null, null, null);
        assertEquals("Clip", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    @Test
    public void notificationFollowsSessionAndLeavesForegroundWhenPaused() {
        playSegment();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals("Farm report", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bo Ruiz", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Three actions show in compact view; action 1 is the play/pause toggle, labelled pause
        // while playing.
        assertArrayEquals(new int[]{0, 1, 2}, n.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        assertEquals(app.getString(R.string.cast_pause), n.actions[1].title);

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertTrue(p.isPaused());
        // Pausing leaves the foreground while the notification stays posted, now labelled play.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(app.getString(R.string.cast_play), posted().actions[1].title);

        tc.play();
        idle();
        assertFalse(shadowOf(service).isForegroundStopped());
        tc.stop();
        idle();
        // Stop also leaves the foreground and keeps the notification posted.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(app.getString(R.string.cast_play), posted().actions[1].title);
    }

    @Test
    public void destroyDeactivatesSession() {
        service.onDestroy();
        assertFalse(service.getSession().isActive());
    }

    @Test
    public void taskRemovedStopsCancelsNotificationAndClosesApp() {
        playSegment();
        assertNotNull(posted());
        service.onTaskRemoved(null);
        // App.close() exits the process one second later: the clock is not advanced here.
        assertFalse(p.isStarted());
        assertNull(posted());
        // The service stops itself, and the process is marked as no longer running.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(app.isApplicationRunning());
    }

    @Test
    public void subtitleShowsPaddedLengthAndDate() throws Exception {
        // subtitle is a private static method, so it is invoked reflectively with a null target.
        Method subtitle = BrowserUriRequestHandler.class.getDeclaredMethod("subtitle", Segment.class);
        subtitle.setAccessible(true);
        Date may1 = SingleSegmentAdapter.DATE_FORMAT.parse("May 1, 2001");
        // Each row is {length in seconds, air date, expected}. Length 0 shows only the date; 60
        // gives "01:00"; 3735 is 62 min 15 s, so minutes are not capped at 59; no length and no
        // date give null.
        Object[][] cases = {{0, may1, "May 1, 2001"}, {5, null, "00:05"}, {60, may1, "01:00 - May 1, 2001"},
                {3735, null, "62:15"}, {null, null, null}};
        for (Object[] c : cases) {
            Segment s = new Segment();
            // For a null length the setter is skipped, so the segment's unset default is tested.
            if (c[0] != null) s.setOriginalLength((Integer) c[0]);
            s.setAirDate((Date) c[1]);
            assertEquals(c[2], subtitle.invoke(null, s));
        }
    }

    @Test
    public void programsSortByDisplayOrderDescendingThenTitle() throws Exception {
        // OnDemandOverview's List constructor is not accessible here, so it is opened by
        // reflection.
        Constructor<OnDemandOverview> overview = OnDemandOverview.class.getDeclaredConstructor(List.class);
        overview.setAccessible(true);
        // Programs 1 and 3 share display_order 5, and 2 has 1. Higher order comes first, and the
        // tie goes to title A (3) before B (1), giving "3 1 2".
        BrowserUriRequestHandler.OnDemandData data = new BrowserUriRequestHandler.OnDemandData().add(
                Json.station(new JSONObject("{id:7}")), overview.newInstance(Json.programs(new JSONObject(
                        "{programs:[{id:1,title:B,display_order:5},{id:2,title:A,display_order:1},{id:3,title:A,display_order:5}]}"))));
        assertEquals("3 1 2", Stream.of(data.programs(7)).map(pr -> "" + pr.getId()).collect(Collectors.joining(" ")));
    }
}
