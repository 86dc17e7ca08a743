/*
 * Robolectric tests of the app's player against the stub server: live play with and without a due
 * preroll, on-demand programs that move on to the next segment, video, transport controls and live
 * rewind, pausing for phone calls, Bluetooth and cast hand-over, ICY metadata with the now-playing
 * playlist, and switching live stations. A shadow records analytics event names and a callback
 * records each mode change; reflection reads the private local player, the preroll and the media
 * session's metadata. Each check follows running the main looper with idle, tick or waitFor.
 */
package com.calravel.pra.player;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.telephony.TelephonyManager;

import com.calravel.AppTestBase;
import com.calravel.component.UnderwritingManager;
import com.calravel.player.SbtMediaInfo;
import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtPlayer;
import com.calravel.player.remote.CastPlayer;
import com.calravel.pra.nowplaying.model.NowPlayingService;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.pra.player.service.MediaService;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.utils.PlaylistDatasource;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static android.support.v4.media.MediaMetadataCompat.*;
import static android.telephony.TelephonyManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = PlayerTest.Flurry.class)
public class PlayerTest extends AppTestBase {

    /**
     * Replaces the analytics agent's logEvent so that each event name is kept in EV instead of
     * being sent; setUp clears the list.
     */
    @Implements(FlurryAgent.class)
    public static class Flurry {
        static final List<String> EV = new ArrayList<>();

        @Implementation
        protected static FlurryEventRecordStatus logEvent(String e) {
            EV.add(e);
            return null;
        }

        @Implementation
        protected static FlurryEventRecordStatus logEvent(String e, Map<String, String> m) {
            // The overload with parameters records only the event name.
            return logEvent(e);
        }
    }

    Player p;
    Station s1, s2;
    MediaService svc;
    List<String> rec;

    @Before
    public void setUp() {
        Flurry.EV.clear();
        s1 = app.model().getLiveStations().get(0);
        s2 = app.model().getLiveStations().get(1);
        p = app.player();
        // The recorder is attached to the shared player before each test, so rec holds only this
        // test's mode changes.
        rec = rec(p);
        // Creating the media service provides the session whose metadata meta() reads.
        svc = Robolectric.buildService(MediaService.class).create().get();
    }

    static List<String> rec(Player p) {
        List<String> r = new ArrayList<>();
        p.addCallback(new Player.Callback() {
            public void onPrerollStarted() { add("preroll"); }
            public void onSwitchToLive(Station s) { add("live" + s.getId()); }
            public void onSwitchToOnDemand(Segment s) { add("od " + s.getTitle()); }

            void add(String e) { // repeated news of the same mode is not a change
                // Only a change is kept: two live101 events in a row give one entry.
                if (r.isEmpty() || !r.get(r.size() - 1).equals(e)) r.add(e);
            }
        });
        return r;
    }

    static Object get(Object o, String f) {
        // Walks up the class hierarchy, so fields declared in a superclass are found too.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field x = c.getDeclaredField(f);
                x.setAccessible(true);
                return x.get(o);
            } catch (NoSuchFieldException e) {
                // declared in a superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static SbtPlayer local(Player p) {
        return (SbtPlayer) get(p, "playerLocal");
    }

    static String uri(SbtPlayer p) {
        return p.getMediaSource().getOriginalUri().toString();
    }

    /** What the session holds (Robolectric's framework controller does not see session metadata). */
    String meta(String key) throws Exception {
        // Reads the session's internal implementation object and then its metadata field, both by
        // reflection.
        return ((MediaMetadataCompat) get(get(svc.getSession(), "mImpl"), "mMetadata")).getString(key);
    }

    static void tick(int s) {
        // Advances the main looper's clock by s seconds, running everything that falls due, so
        // playback positions move on.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    String url(Station s) {
        return s.getDefaultStream().getUrl();
    }

    void noPreroll() {
        // With both stations' prerolls marked shown, playLive starts their streams at once.
        UnderwritingManager.markPrerollShown(s1);
        UnderwritingManager.markPrerollShown(s2);
    }

    Segment seg(String audio, String video) {
        // A minimal segment titled "S"; when it has a video URL, the video is what plays.
        Segment s = new Segment();
        s.setTitle("S");
        s.setAudioUrl(audio);
        s.setVideoUrl(video);
        return s;
    }

    @Test
    public void playLiveStartsStationStreamOnce() throws Exception {
        // The stream URL only gets its uuid once the model's id function is present, hence the
        // wait.
        waitFor(() -> app.model().getTritonAdsIdUrlFunc().isPresent());
        noPreroll();
        app.nowPlaying().programName.setValue("Morning Edition");
        p.playLive(s1, true);
        idle();
        assertTrue(p.isPlaying());
        assertEquals(asList("live101"), rec);
        assertTrue(uri(local(p)).startsWith(url(s1) + "?uuid="));
        assertEquals(s1.getName(), meta(METADATA_KEY_TITLE));
        assertEquals("Morning Edition", meta(METADATA_KEY_ARTIST));
        assertTrue(Flurry.EV.contains("PlayLive"));
        tick(5);
        // A second playLive on the playing station keeps going instead of restarting: the position
        // stays at 5 s or more.
        p.playLive(s1, true);
        assertTrue(local(p).getPosition() >= 5000);
    }

    @Test
    public void duePrerollPlaysFirstThenLive() throws Exception {
        SbtPlayer l = local(p);
        p.playLive(s1, true);
        // Without noPreroll the preroll is due: the callback reports live101 and then preroll.
        assertEquals(asList("live101", "preroll"), rec);
        tick(1);
        assertTrue(p.isPlaying());
        // While the preroll plays, the local player reports state 1, the value the stopped player
        // reports in other tests.
        assertEquals(1, l.getPlaybackState());
        tick(1); // past the preroll's 2 s: it ends once the engine has its length from the media
        waitFor(() -> PlayerImpl.isPlaying(l));
        assertTrue(uri(l).startsWith(url(s1)));
        p.stop();
        p.playLive();
        idle();
        assertTrue(PlayerImpl.isPlaying(local(p)));
        // Thirty minutes later the preroll is due again, so the next playLive starts with it.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        p.stop();
        p.playLive();
        assertEquals(asList("live101", "preroll", "live101", "preroll"), rec);
        assertEquals(1, local(p).getPlaybackState());
    }

    @Test
    public void onDemandProgramAutoSegues() throws Exception {
        // Fetches the first program of station 101's on-demand overview from the stub server,
        // blocking until it arrives.
        Program prog = app.model().rbmWebApi().getOnDemandOverview(101).blockingGet().programs().get(0);
        Segment a = prog.getSegments().get(0), b = prog.getSegments().get(1);
        // Records the next segment and whether the player still held a at that moment; the
        // expected entry ends in true.
        p.setOnSegmentChangeListener(s -> rec.add("next " + s.getTitle() + (p.getSegment() == a)));
        p.playOnDemandProgram(prog, a, "art");
        idle();
        assertEquals(a.getAudioUrl(), uri(local(p)));
        assertEquals(a.getTitle(), meta(METADATA_KEY_TITLE));
        assertEquals(a.getImageUrl(), meta(METADATA_KEY_ALBUM_ART_URI));
        waitFor(() -> p.getDuration() > 0); // the engine learns the length from the media
        tick(3);
        // Replaying the same segment keeps its position rather than starting over.
        p.playOnDemand(a, "art");
        assertTrue(local(p).getPosition() >= 3000);
        // Running a to its end moves on to b, whose album art is the "art" passed to the program
        // call rather than a segment image.
        tick(a.getOriginalLength() - 3);
        assertEquals(b.getAudioUrl(), uri(local(p)));
        assertEquals("art", meta(METADATA_KEY_ALBUM_ART_URI));
        waitFor(() -> p.getDuration() > 0);
        tick(b.getOriginalLength());
        // When the last segment ends the player reports state 1, as after stop.
        assertEquals(1, p.getPlaybackState());
        assertEquals(asList("od " + a.getTitle(), "next " + b.getTitle() + "true", "od " + b.getTitle()), rec);
    }

    @Test
    public void playVideoPlaysSegmentFromSource() throws Exception {
        p.playVideo(new SbtMediaSource(Uri.parse("http://h/v.mp4"), SbtMediaSource.ContentType.VIDEO,
                new SbtMediaInfo().title("Clip").subtitle("Ann").imageUrl("http://h/i.png").duration(125900L)));
        // 125900 ms becomes 125 s: the length is kept in whole seconds, truncated.
        assertEquals(125, (int) p.getSegment().getOriginalLength());
        assertEquals("http://h/v.mp4", uri(local(p)));
        assertEquals("Ann", meta(METADATA_KEY_ARTIST));
        assertEquals("http://h/i.png", meta(METADATA_KEY_ALBUM_ART_URI));
        assertEquals(asList("od Clip"), rec);
        assertTrue(Flurry.EV.contains("PlayVideo"));
        // A segment with both an audio and a video URL plays the video one.
        p.playOnDemand(seg("http://h/a.mp3", "http://h/b.mp4"), null);
        assertEquals("http://h/b.mp4", uri(local(p)));
    }

    @Test
    public void controls() throws Exception {
        noPreroll();
        p.playLive(s1, true);
        idle();
        p.togglePlayPause();
        assertTrue(p.isPaused());
        p.togglePlayPause();
        assertTrue(p.isPlaying());
        tick(10);
        // After 10 s of live play, seeking 4 s back leaves the position 4000 ms behind live and
        // logs a rewind event.
        p.seekRelative(-4000);
        assertEquals(4000, p.getTimeToLive());
        assertTrue(Flurry.EV.contains("StreamRewind"));
        p.pause();
        p.playOrResume();
        assertTrue(p.isPlaying());
        // Pausing and resuming keeps the position: 10 s played minus 4 s rewound is at least 6000
        // ms.
        assertTrue(p.getPosition() >= 6000);
        int[] n = {0};
        // Counts timeline callbacks: 3 s while registered give 3 calls, one per second, and none
        // come after unregistering.
        Player.OnTimelineChangeListener l = (a, b, c, d, e, f) -> n[0]++;
        p.registerOnTimelineChangeListener(l);
        tick(3);
        p.unregisterOnTimelineChangeListener(l);
        tick(3);
        assertEquals(3, n[0]);
        p.stop();
        assertEquals(1, p.getPlaybackState());
        p.playOnDemand(seg(server.root() + "/media/a.mp3", null), null);
        idle();
        Flurry.EV.clear();
        p.seekTo(1000);
        assertEquals(1000, p.getPosition());
        // Seeking in on-demand play is not a stream rewind, so no rewind event is logged.
        assertFalse(Flurry.EV.contains("StreamRewind"));
        // Time to live exists only in live mode; on demand it throws IllegalStateException.
        assertThrows(IllegalStateException.class, p::getTimeToLive);
    }

    @Test
    public void callPausesAndResumesOnlyWhatItPaused() throws Exception {
        noPreroll();
        ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
        p.playLive(s1, true);
        idle();
        // Ringing pauses live play, and the call ending resumes it because the call caused the
        // pause.
        tm.setCallState(CALL_STATE_RINGING);
        assertTrue(p.isPaused());
        tm.setCallState(CALL_STATE_IDLE);
        assertTrue(p.isPlaying());
        p.pause();
        tm.setCallState(CALL_STATE_OFFHOOK);
        tm.setCallState(CALL_STATE_IDLE);
        // A pause the user made is not undone when a call ends.
        assertTrue(p.isPaused());
        p.playOnDemand(seg(server.root() + "/media/a.mp3", null), null);
        idle();
        // Off-hook pauses on-demand play too, and idle resumes it.
        tm.setCallState(CALL_STATE_OFFHOOK);
        assertTrue(p.isPaused());
        tm.setCallState(CALL_STATE_IDLE);
        assertTrue(p.isPlaying());
    }

    @Test
    public void bluetoothConnectionRepostsNotification() throws Exception {
        noPreroll();
        p.playLive(s1, true);
        idle();
        // Clearing the session metadata first shows that the Bluetooth broadcast put it back.
        svc.getSession().setMetadata(null);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        idle();
        assertEquals(s1.getName(), meta(METADATA_KEY_TITLE));
    }

    @Test
    public void castTakesOverHandsBackAndCloseEventStops() throws Exception {
        Player c;
        // The cast flag is on only while this player is built and is reset in finally, so other
        // tests build players without cast.
        SbtPlayer.CONFIG.useCastRemoteFlag = true;
        try {
            c = Player.create(app);
        } finally {
            SbtPlayer.CONFIG.useCastRemoteFlag = false;
        }
        List<String> r = rec(c);
        noPreroll();
        c.playLive(s1, true);
        idle();
        SbtPlayer l = local(c);
        String u = uri(l);
        CastPlayer d = CastPlayer.device();
        d.connect();
        idle();
        // On connect the cast device gets the same URL, and the local player no longer wants to
        // play.
        assertEquals(u, uri(d));
        assertTrue(c.isPlaying() && c.isRemoteSessionEnabled());
        assertFalse(l.isPlayWhenReady());
        // Cleared so that the hand-back's events are seen alone: a single live101.
        r.clear();
        d.disconnect();
        idle();
        assertEquals(u, uri(l));
        assertTrue(PlayerImpl.isPlaying(l));
        assertEquals(asList("live101"), r);
        d.connect();
        // The close event ends the remote session and stops the player, leaving state 1.
        app.sendBroadcast(new Intent("close-application-event"));
        idle();
        assertFalse(c.isRemoteSessionEnabled());
        assertEquals(1, c.getPlaybackState());
    }

    @Test
    public void icyMetadataGivesProgramSongAndAdWizzPreroll() throws Exception {
        SbtPlayer l = local(p);
        // The preroll helper is private; its player field is non-null only while an ad plays.
        Object preroll = get(p, "mPreroll");
        p.playLive(s2, true); // the station's preroll first, then its stream and the stream's ICY metadata
        tick(2);
        waitFor(() -> PlayerImpl.isPlaying(l));
        // 60 s give three metadata blocks at one per 20 s.
        tick(60); // a metadata block every 20 s of the stream
        waitFor(() -> get(preroll, "player") != null);
        assertEquals("Evening Concert", app.nowPlaying().programName.getValue());
        List<SongInfo> playlist = PlaylistDatasource.getPlaylist(s2.getId());
        // The playing song is the latest entry of the station's playlist, as the same object.
        assertSame(NowPlayingService.getPlayingSong().get(), playlist.get(playlist.size() - 1));
        assertEquals(server.root() + "/media/adwizz102.mp3", uri((SbtPlayer) get(preroll, "player")));
        tick(2);
        waitFor(() -> get(preroll, "player") == null); // the AdWizz preroll ends by itself
        p.stop();
        p.playLive(); // the song heard last heads the notification
        idle();
        assertTrue(PlayerImpl.isPlaying(l));
        // Title and artist come from the last song heard, not from the station name.
        assertEquals("Air", meta(METADATA_KEY_TITLE));
        assertEquals("Bach", meta(METADATA_KEY_ARTIST));
    }

    @Test
    public void setLiveDataSwitchesStopsOrKeeps() throws Exception {
        noPreroll();
        p.playLive(s1, true);
        idle();
        p.setLiveData(s1, true);
        // While playing, moving to s2 switches to its stream and play continues.
        p.setLiveData(s2, false);
        idle();
        assertTrue(uri(local(p)).startsWith(url(s2)));
        assertTrue(p.isPlaying());
        p.pause();
        p.setLiveData(s1, false);
        // While paused, a change of live station stops the player (state 1), though the mode event
        // still reports live101.
        assertEquals(1, p.getPlaybackState());
        p.playOnDemand(seg(url(s1), null), null);
        idle();
        p.pause();
        p.setLiveData(s1, true);
        // From paused on-demand play, the call with true switches to live mode but stays paused.
        assertTrue(p.isPaused() && p.isLiveMode());
        assertEquals(asList("live101", "live102", "live101", "od S", "live101"), rec);
    }
}
