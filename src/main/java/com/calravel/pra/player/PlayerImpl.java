/*
 * Plays live station streams and on-demand audio or video segments, sending every command to the
 * remote player while it is connected and to the local player otherwise. setLiveData, playOnDemand
 * and playVideo set the current station, stream, segment and mode; play dispatches to playLive or
 * playOnDemand, and stop resets the player and ends the metrics session. The shared fields
 * mStation, mStream, mSegment, mMediaUri and mOnDemandMode decide whether a new play call restarts
 * playback or is skipped. Player events fan out through a composite callback, while receivers, a
 * call-state listener and the remote connect and disconnect hooks react to outside events. An
 * inner scanner polls position, duration and buffer on the main looper while timeline listeners
 * are registered.
 */
package com.calravel.pra.player;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;

import com.annimon.stream.Optional;
import com.flurry.android.FlurryAgent;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.lang.LangUtils;
import com.calravel.component.OnSegmentChangedListener;
import com.calravel.component.PlayerControl;
import com.calravel.component.UnderwritingManager;
import com.calravel.fragments.MenuFragment;
import com.calravel.player.PlayerState;
import com.calravel.player.SbtMediaInfo;
import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtPlayer;
import com.calravel.player.SbtPlayers;
import com.calravel.player.remote.SbtPlayerRemote;
import com.calravel.player.stream.icy.IcyReader;
import com.calravel.pra.nowplaying.model.NowPlayingService;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.pra.player.preroll.PrerollHandler;
import com.calravel.rbm.data.Codec;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.Stream;
import com.calravel.rbm.data.Underwriting;
import com.calravel.utils.LogUtils;
import com.calravel.utils.PlaylistDatasource;
import com.calravel.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements Player and is also one of its own callbacks: the constructor adds this instance to
 * mCallbacks, so onStateUpdated and onCompletion receive the same player events as external
 * callbacks.
 */
class PlayerImpl implements Player, Player.Callback, IcyAdWizzListener.OnAdWizzFoundListener {

    private static final String TAG = "PlayerImpl";

    /**
     * Ordered playlist filled by setSegments; onCompletion looks up mSegment here to find the next
     * segment to play.
     */
    private final List<Segment> mSegments = new ArrayList<>();
    private final SbtPlayer playerLocal = SbtPlayers.create();
    /**
     * Whether this player reports itself connected decides, at each call, which player receives
     * commands.
     */
    private final SbtPlayerRemote playerRemote = SbtPlayers.castOrEmpty();
    private final TimelineScanner mTimelineScanner = new TimelineScanner();
    /**
     * mCallbacks is attached to the local player in the constructor, and to the remote player only
     * while a remote session is connected.
     */
    private final Callback.Composite mCallbacks = new Callback.Composite();
    private final BroadcastReceiver mCloseApplicationReceiver = new CloseApplicationReceiver();
    private final BroadcastReceiver mBluetoothConnReceiver = new BluetoothConnReceiver();
    private final PhoneStateListener mCallStateListener = new CallStateListener();
    private final PrerollHandler mPreroll = new PrerollHandler();
    private final IcyReader.OnMetadataListener.Composite icyMetadataListeners = new IcyReader.OnMetadataListener.Composite();
    /**
     * Flags keyed by station id; in this class they are only ever set to true, never cleared.
     */
    private final SparseBooleanArray alreadyStartedStations = new SparseBooleanArray();

    private Station mStation;
    private Stream mStream;
    private Segment mSegment;
    /**
     * Raw URL last handed to a player, either the stream URL before any ad-id rewrite or the
     * segment URL; playLive and setLiveData compare it with the stream URL to avoid needless
     * restarts.
     */
    private String mMediaUri;
    /**
     * True while a segment or video is the current media; isLiveMode returns its negation.
     */
    private boolean mOnDemandMode;
    /**
     * Station whose live stream playLive last started; stop clears it after comparing it with
     * mStation to detect a station change during playback.
     */
    private Station mCurrentlyPlayingStation;
    private OnSegmentChangedListener mOnSegmentChangedListener;
    private String parentCollectionArt;

    /**
     * Wires the listeners before anything can play: the local player's events go to mCallbacks,
     * ICY metadata goes to the composite, and the call-state listener and both receivers are
     * registered on the application context.
     */
    PlayerImpl(Application app) {
        mCallbacks.add(this);
        playerLocal.addPlayerListener(mCallbacks);
        playerLocal.setIcyMetaDataListener(icyMetadataListeners);

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(mCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        app.registerReceiver(mCloseApplicationReceiver, new IntentFilter(App.CLOSE_APPLICATION_EVENT));
        app.registerReceiver(mBluetoothConnReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));

        App.ctx().nowPlaying().onAudioServiceCreated(this);
        // The AdWizz listener is attached only when the resource flag is set; it reports back
        // through onAdWizzFound.
        if (Res.bool(R.bool.streamMetadataAdWizz)) {
            icyMetadataListeners.add(new IcyAdWizzListener(this));
        }

        playerRemote.setOnConnected(this::onRemoteConnected);
        playerRemote.setOnDisconnected(this::onRemoteDisconnected);
    }

    @Override
    public void setLiveData(Station station, boolean mayPlayIfOnDemand) {

        // Station can't be shown while something is already started: only update local data
        if (station != null && !PlayerControl.isStationCanBeShown(station) && isStarted() && !mayPlayIfOnDemand) {
            mStation = station;
            return;
        }

        // Objects.equal uses Station.equals, so an equal but distinct instance counts as the same
        // station.
        boolean isSameStation = mStation != null && Objects.equal(mStation, station);
        mStation = station;
        mStream = station == null ? null : station.getDefaultStream();

        boolean onDemandWasOn = mOnDemandMode;
        // Passing mayPlayIfOnDemand leaves on-demand mode. Passing false keeps the current mode.
        mOnDemandMode = !mayPlayIfOnDemand && mOnDemandMode;
        // In on-demand mode a switch happens only when the caller allows leaving it; in live mode
        // it happens only when the station changed. For example, live on station A and called with
        // A again does nothing, while called with B it switches.
        if (onDemandWasOn ? mayPlayIfOnDemand : !isSameStation) {
            mCallbacks.onSwitchToLive(station);
            // When playing, play() now reaches playLive because the mode has been cleared, so the
            // new stream replaces the old one; with no stream, playback stops.
            if (isPlaying()) {
                if (mStream == null) {
                    stop();
                } else {
                    play();
                }
            } else {
                // When not playing, stop only if the last media differs from the new stream, so a
                // paused player already on this stream is kept.
                String currentUrl = mStream == null ? null : mStream.getUrl();
                if (!Objects.equal(mMediaUri, currentUrl)) {
                    stop();
                }
            }

            // If already playing - call reset
            // otherwise mediaUrl <> station.url - stop
        }
    }

    @Override
    public void playVideo(SbtMediaSource mediaSource) {

        // Builds a synthetic segment with only a video URL, so playOnDemand takes its video
        // branch.
        Segment video = new Segment();
        video.setVideoUrl(mediaSource.getOriginalUri().toString());

        SbtMediaInfo info = mediaSource.getSbtMediaInfo();
        // The media info duration is in milliseconds and the segment length in seconds, e.g.
        // 125000 ms becomes 125.
        video.setOriginalLength((int) (LangUtils.longValue(info.duration()) / 1000L));
        video.setTitle(Strings.nullToEmpty(info.title()));

        Uri imgUri = info.imageUri();
        video.setImageUrl(imgUri == null ? "" : imgUri.toString());
        video.addAuthor(Strings.nullToEmpty(info.subtitle()));

        // Passes no collection art, so the notification and cast info use the segment image built
        // above.
        playOnDemand(video, null);
    }

    @Override
    public synchronized void playOnDemand(Segment segment, String parentCollectionArt) {

        Log.d(TAG, "playOnDemand() called");

        boolean isDifferent = false;
        // A null segment means replay the current mSegment; this is how play() resumes on-demand
        // mode, and isDifferent then stays false.
        if (segment != null) {
            isDifferent = !Objects.equal(mSegment, segment);
            mSegment = segment;
        }

        if (mSegment == null) {
            Log.i(TAG, "Nothing to play");
            return;
        }

        boolean hasVideo = LangUtils.isNotEmpty(mSegment.getVideoUrl());
        boolean hasAudio = LangUtils.isNotEmpty(mSegment.getAudioUrl());

        String url;
        // A video URL takes precedence, so a segment with both URLs plays as video.
        if (hasVideo) {
            url = mSegment.getVideoUrl();
        } else {
            url = hasAudio ? mSegment.getAudioUrl() : null;
        }

        if (LangUtils.isEmpty(url)) {
            Log.i(TAG, "Nothing to play");
            return;
        }

        // Skips a restart when the same segment is already started in on-demand mode, so a
        // repeated play() never interrupts it.
        if (mOnDemandMode && isStarted() && !isDifferent) {
            Log.i(TAG, "Seems like we already started onDemand media");
            return;
        }

        // Stops the active player first, which also ends the current metrics session, before a new
        // source is prepared.
        stop();

        // Lets stop and release preroll(just incase)
        mPreroll.release();

        // Switch onDemand
        if (!mOnDemandMode || isDifferent) {
            mCallbacks.onSwitchToOnDemand(mSegment);
        }
        mOnDemandMode = true;
        mMediaUri = url;

        // The segment's own image takes precedence over the collection art
        if (LangUtils.isNotEmpty(mSegment.getImageUrl())) {
            parentCollectionArt = mSegment.getImageUrl();
        }

        SbtMediaSource source = new SbtMediaSource(Uri.parse(mMediaUri),
                hasVideo ? SbtMediaSource.ContentType.VIDEO : SbtMediaSource.ContentType.ON_DEMAND,
                new SbtMediaInfo().title(mSegment.getTitle()).subtitle(mSegment.formatAuthors()).imageUrl(parentCollectionArt));

        playLocalOrRemote(source);
        App.ctx().notification().update(mSegment.getTitle(), mSegment.formatAuthors(), parentCollectionArt, true);

        // Record
        if (hasAudio) {
            App.ctx().metrics().sessions().playOnDemand(this, mSegment);
        } else if (hasVideo) {
            App.ctx().metrics().sessions().playVideo(this, mSegment.getTitle(), this::getPosition);
        }
    }

    @Override
    public void playLive() {

        Log.d(TAG, "playLive() called.");

        if (mStation == null || mStream == null) {
            Log.i(TAG, "Nothing to play");
            return;
        }

        // An audio or video preroll takes over instead of the stream: mMediaUri is cleared so the
        // next playLive call is not mistaken for the same stream and skipped.
        if (ensureAdvertisementUseAudio()) {
            stop();
            mMediaUri = null;
            mCallbacks.onPrerollStarted();
            return;
        }

        mPreroll.release();

        if (mOnDemandMode) {
            mCallbacks.onSwitchToLive(mStation);
        }
        mOnDemandMode = false;

        // Skip operation to prevent start playing live audio several times.
        if ((isPlaying() || isStarted()) && Objects.equal(mMediaUri, mStream.getUrl())) {
            App.ctx().metrics().sessions().stop(this);
            App.ctx().metrics().sessions().playLive(this, mStream.getId());
            return;
        }

        stop();
        mMediaUri = mStream.getUrl();

        // The model may rewrite the URL, for example to add an ads id; the source uses the
        // rewritten URL.
        String url = getStreamUrl(mStream);
        SbtMediaSource source = new SbtMediaSource(Uri.parse(url), SbtMediaSource.ContentType.LIVE,
                new SbtMediaInfo().title(mStation.getName()).subtitle(App.ctx().nowPlaying().programName.getValue()).imageUrl(logoForChromecast()));
        playLocalOrRemote(source);

        // Play
        mCurrentlyPlayingStation = mStation;
        App.ctx().metrics().sessions().playLive(this, mStream.getId());

        // Update notification
        if (LangUtils.isNotEmpty(PlaylistDatasource.getPlaylist(mStation.getId()))) {
            String artist = "";
            String album = "";
            String art = "";
            Optional<SongInfo> songInfo = NowPlayingService.getPlayingSong();
            if (songInfo.isPresent()) {
                artist = songInfo.get().trackName;
                album = songInfo.get().conductor;
                art = songInfo.get().thumbnailUrl;
            }

            App.ctx().notification().update(artist, album, art, true);
        } else {
            String station = mStation.getName();
            String description = LangUtils.check(App.ctx().nowPlaying().programName.getValue(), "");
            App.ctx().notification().update(station, description, "", true);
        }
    }

    @Override
    public void play() {
        // Dispatches on the stored mode; on-demand replays mSegment through the null-segment path.
        if (mOnDemandMode) {
            playOnDemand(null, null);
        } else {
            playLive();
        }
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause() called");
        // Only clears play-when-ready, so the player keeps its state and isPaused can detect the
        // pause.
        getPlayerLocalOrRemote().setPlayWhenReady(false);
        App.ctx().metrics().sessions().pause(this);
    }

    @Override
    public void resume() {
        Log.d(TAG, "resume() called");
        getPlayerLocalOrRemote().setPlayWhenReady(true);
        App.ctx().metrics().sessions().resume(this);
    }

    @Override
    public synchronized void stop() {
        Log.v(TAG, "stop() called");

        // Live station changed since playback started - notify about the current one
        boolean needRevertStation = isLiveMode() && mCurrentlyPlayingStation != mStation;
        mCurrentlyPlayingStation = null;

        getPlayerLocalOrRemote().stop();
        // The local player is reset to the empty source even when the remote one is active, so a
        // later remote disconnect does not bring back stale local media.
        playerLocal.prepare(SbtMediaSource.EMPTY);

        if (needRevertStation) {
            mCallbacks.onSwitchToLive(mStation);
        }

        // This causes menu fragments to immediately sync their state
        MenuFragment.updateNowPlayingNone();
        App.ctx().metrics().sessions().stop(this);
    }

    /**
     * Seeks the active player; seeks in live mode are logged as rewinds
     */
    @Override
    public synchronized void seekTo(long milliseconds) {
        // Seeks go to whichever player is active; in live mode every seek is also logged as a
        // stream rewind.
        getPlayerLocalOrRemote().seekTo(milliseconds);
        if (isLiveMode()) {
            FlurryAgent.logEvent("StreamRewind");
        }
    }

    @Override
    public synchronized void seekRelative(long millis) {
        // No clamping happens here; for example, a position of 60000 ms with -15000 seeks to
        // 45000, and the range is left to the player.
        seekTo(getPosition() + millis);
    }

    @Override
    public boolean isStarted() {
        // Started when loading occurred
        return isStarted(getPlayerLocalOrRemote()) || mPreroll.isAudioPlaying();
    }

    @Override
    public boolean isPlaying() {
        return isPlaying(getPlayerLocalOrRemote()) || mPreroll.isAudioPlaying();
    }

    @Override
    public boolean isPaused() {
        return isPaused(getPlayerLocalOrRemote());
    }

    @Override
    public int getPlaybackState() {
        return isRemoteSessionEnabled() ? playerRemote.getPlaybackState() : playerLocal.getPlaybackState();
    }

    @Override
    public boolean isPlayWhenReady() {
        return isRemoteSessionEnabled() ? playerRemote.isPlayWhenReady() : playerLocal.isPlayWhenReady();
    }

    @Override
    public long getPosition() {
        return getPlayerLocalOrRemote().getPosition();
    }

    @Override
    public long getDuration() {
        return getPlayerLocalOrRemote().getDuration();
    }

    @Override
    public long getTimeToLive() {
        // On-demand media has no live edge, so callers must check the mode first; in live mode
        // negative values are reported as 0.
        if (isOnDemandMode()) {
            throw new IllegalStateException("On Demand doesn't have live edge");
        }

        return Math.max(0L, getPlayerLocalOrRemote().getTimeToLive());
    }

    /**
     * Scans timeline with predefined interval and update, in case of change, it'l notify listeners
     * A listener which is already registered is not added again
     */
    @Override
    public void registerOnTimelineChangeListener(OnTimelineChangeListener listener) {
        Collection<OnTimelineChangeListener> listeners = mTimelineScanner.listeners;
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        mTimelineScanner.ensureWorkingState();
    }

    @Override
    public void unregisterOnTimelineChangeListener(OnTimelineChangeListener listener) {
        // The scanner stops its polling once the last listener is removed.
        mTimelineScanner.listeners.remove(listener);
        mTimelineScanner.ensureWorkingState();
    }

    @Override
    public void addCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    @Override
    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    @Override
    public Station getStation() {
        return mStation;
    }

    @Override
    public Station getCurrentlyPlayingStation() {
        return mCurrentlyPlayingStation;
    }

    @Override
    public boolean isRemoteSessionEnabled() {
        return playerRemote.isConnected();
    }

    @Override
    public void disconnectRemote() {
        playerRemote.disconnect();
    }

    @Override
    public void setVisualOutContainer(ViewGroup container) {
        playerLocal.setVisualOutContainer(container);
    }

    @Override
    public int getBufferedPercentage() {
        return getPlayerLocalOrRemote().getLoadingPercentage();
    }

    @Override
    public Stream getStream() {
        return mStream;
    }

    @Override
    public Segment getSegment() {
        return mSegment;
    }

    @Override
    public boolean wasStationAudioStarted(int stationId) {
        // An unknown id yields false.
        return alreadyStartedStations.get(stationId);
    }

    @Override
    public void setStationAudioStarted(int stationId) {
        // Once set, the flag stays true for the life of this object.
        alreadyStartedStations.put(stationId, true);
    }

    // Player listeners

    @Override
    public void onStateUpdated(PlayerState state) {
        // When resumed during a remote session, hand playback over from the local player to the remote one
        if (state == PlayerState.RESUMED && isRemoteSessionEnabled()) {
            // The local source is handed to the remote player and the local player is held, so
            // only one of them plays.
            playerLocal.setPlayWhenReady(false);
            playerRemote.prepare(playerLocal.getMediaSource());
            playerRemote.setPlayWhenReady(true);
        }
    }

    @Override
    public void onCompletion() {
        // indexOf uses Segment equality and yields -1 when mSegment is not in the list, which
        // falls through to stop.
        int indexOfSegment = mSegments.indexOf(mSegment);
        int count = mSegments.size();

        // Current segment found and it's not the last one: play the next
        if (count > 1 && indexOfSegment >= 0 && indexOfSegment < count - 1) {
            Segment segment = mSegments.get(indexOfSegment + 1);
            if (mOnSegmentChangedListener != null) {
                // The listener learns of the new segment before playback of it starts.
                mOnSegmentChangedListener.onSegmentChanged(segment);
            }

            playOnDemand(segment, parentCollectionArt);
        } else {
            stop();
        }
    }

    @Override
    public void onError(Object error) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * Local listeners
     */
    @Override
    public void onAdWizzFound(int adWizzType, String iAm) {
        // Without a station no underwriting can be built, so the AdWizz data is dropped.
        Station station = mStation;
        if (station == null) {
            Log.w(TAG, "AdWizz for null station received");
            return;
        }

        Underwriting underwriting = UnderwritingManager.createAdWizzUnderwriting(adWizzType, iAm, station, Ctx.res());
        App.ctx().getUnderwritingManager().setAdwizzUnderwriting(mStation, underwriting);

        // The underwriting is always stored, but the preroll is shown only when the manager says
        // it must be replayed.
        if (UnderwritingManager.isNeedToReplayUnderwriting(mStation)) {
            mPreroll.showPreroll(mStation, underwriting);
        }
    }

    private void playLocalOrRemote(SbtMediaSource source) {
        // The player is chosen once, so prepare and play-when-ready both go to the same player.
        SbtPlayer player = getPlayerLocalOrRemote();
        player.prepare(source);
        player.setPlayWhenReady(true);
    }

    private SbtPlayer getPlayerLocalOrRemote() {
        // Checked at each call; moving media between players when the connection changes is done
        // in onRemoteConnected and onRemoteDisconnected.
        return playerRemote.isConnected() ? playerRemote : playerLocal;
    }

    /**
     * Shows the next preroll when one is due and returns true only when it has audio or video,
     * i.e. when it takes over playback; a full visual ad alone is shown but returns false, so the
     * live stream still starts.
     */
    private boolean ensureAdvertisementUseAudio() {
        LangUtils.assertion(mStation != null, "Station can't be null at this moment");
        Underwriting underwriting = UnderwritingManager.getNextPrerollUnderwriting(mStation);
        if (underwriting == null || !UnderwritingManager.isNeedToReplayUnderwriting(mStation)) {
            return false;
        }

        boolean playAudio = underwriting.hasAudioPreroll();
        boolean webView = underwriting.hasFullVisualAd();
        boolean playVideo = underwriting.hasVideoPreroll();

        if (playAudio || webView || playVideo) {
            mPreroll.showPreroll(mStation, underwriting);
        }

        return playAudio || playVideo;
    }

    @Override
    public void setOnSegmentChangeListener(OnSegmentChangedListener listener) {
        mOnSegmentChangedListener = listener;
    }

    @Override
    public void setSegments(final Collection<Segment> segments, String parentArt) {
        // A null collection empties the playlist, so onCompletion then stops after the current
        // segment.
        mSegments.clear();
        if (segments != null) {
            mSegments.addAll(segments);
        }

        parentCollectionArt = parentArt;
    }

    public static boolean isStarted(SbtPlayer player) {
        // States above 1 count as started; playing and paused below both need state 3 and differ
        // only by play-when-ready, so they never hold at the same time.
        return player.getPlaybackState() > 1;
    }

    public static boolean isPaused(SbtPlayer player) {
        return player.getPlaybackState() == 3 && !player.isPlayWhenReady();
    }

    public static boolean isPlaying(SbtPlayer player) {
        return player.getPlaybackState() == 3 && player.isPlayWhenReady();
    }

    @Override
    public boolean isLiveMode() {
        return !mOnDemandMode;
    }

    public int getBufferDuration() {
        // The buffer duration is narrowed to int by a plain cast.
        return (int) getPlayerLocalOrRemote().getBufferDuration();
    }

    private String getStreamUrl(Stream stream) {
        String streamUrl = stream.getUrl();
        // Uses the raw URL when the model supplies no rewrite function.
        return App.ctx().model().getTritonAdsIdUrlFunc().map(func -> func.apply(streamUrl)).orElse(streamUrl);
    }

    private String logoForChromecast() {
        return getLogoForChromeCast(mStation);
    }

    private static String getLogoForChromeCast(Station station) {
        // Takes the first non-empty of the station's cast logo, the primary station's cast logo
        // and the primary station's full large logo, or an empty string when all are empty.
        return com.annimon.stream.Stream.of(station.getLogoChromecastUrl(), App.ctx().model().getPrimaryStation().getLogoChromecastUrl(), App.ctx().model().getPrimaryStation().getFullLargeLogoUrl())
                .filter(LangUtils::isNotEmpty).findFirst().orElse("");
    }

    @Override
    public void addIcyMetadataListener(IcyReader.OnMetadataListener listener) {
        icyMetadataListeners.add(listener);
    }

    @Override
    public void removeIcyMetadataListener(IcyReader.OnMetadataListener listener) {
        icyMetadataListeners.remove(listener);
    }

    private void onRemoteConnected() {
        // Remote events reach the callbacks only while connected; they are removed again on
        // disconnect.
        playerRemote.addPlayerListener(mCallbacks);
        // An idle local player has nothing to hand over; otherwise the remote player takes its
        // source and play-when-ready, and the local one is held.
        if (playerLocal.getPlaybackState() == 1) {
            return;
        }

        playerRemote.prepare(playerLocal.getMediaSource());
        playerRemote.setPlayWhenReady(playerLocal.isPlayWhenReady());
        playerLocal.setPlayWhenReady(false);
    }

    private void onRemoteDisconnected(int reason) {
        App.ctx().notification().cancel();
        playerRemote.removePlayerListener(mCallbacks);
        // Local playback resumes the remote source only if the remote player was set to play, so a
        // paused cast session stays paused locally.
        if (playerRemote.isPlayWhenReady()) {
            playerLocal.prepare(playerRemote.getMediaSource());
            playerLocal.setPlayWhenReady(true);
        }

        // Notify metadata changes
        if (mOnDemandMode) {
            mCallbacks.onSwitchToOnDemand(mSegment);
        } else {
            mCallbacks.onSwitchToLive(mStation);
        }
    }

    class LiveSpeedListener implements SbtPlayer.OnLowPlayingSpeedListener {

        @Override
        public void onLowPlayingSpeed() {
            LogUtils.i(TAG, "onLowPlayingSpeed");

            int curBitrate = getStream().getBitrate();

            // Looks for the best MP3 stream with a lower bitrate
            Stream nextStream = null;
            for (Stream stream : getStation().getStreams()) {
                if (stream.getBitrate() < curBitrate && Codec.MP3 == stream.getCodec()) {
                    if (nextStream == null || nextStream.getBitrate() < stream.getBitrate()) {
                        nextStream = stream;
                    }
                }
            }
        }
    }

    class CloseApplicationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops playback and ends the cast session when the app-close broadcast arrives; a
            // ClassCastException during this is logged and ignored.
            try {
                stop();
                disconnectRemote();
            } catch (ClassCastException e) {
                Log.w(TAG, "Ignored exception during app close", e);
            }
        }
    }

    class BluetoothConnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When a Bluetooth device connects during playback, the notification is refreshed with
            // null values.
            if (isPlaying()) {
                App.ctx().notification().update(null, null, null, null);
            }
        }
    }

    class CallStateListener extends PhoneStateListener {

        /**
         * Remembers that this listener paused playback, so an idle state resumes only playback
         * that a call interrupted.
         */
        private boolean mCallPause;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (mCallPause) {
                        mCallPause = false;
                        // On-demand uses resume and pause, which also record metrics; live mode
                        // only toggles play-when-ready on the active player.
                        if (isOnDemandMode()) {
                            resume();
                        } else {
                            // Live mode toggles the player in use, local or remote.
                            getPlayerLocalOrRemote().setPlayWhenReady(true);
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    // isPlaying also counts a preroll audio, but only the active player is paused
                    // here.
                    if (isPlaying()) {
                        if (isOnDemandMode()) {
                            pause();
                        } else {
                            getPlayerLocalOrRemote().setPlayWhenReady(false);
                        }
                        mCallPause = true;
                    }
                    break;
                default:
                    Log.i(TAG, "Unexpected call state:" + state);
                    break;
            }
        }
    }

    /**
     * Polls the active player on the main looper and notifies listeners only when position,
     * duration or buffer duration changed since the last poll.
     */
    class TimelineScanner implements Runnable {

        public final Collection<OnTimelineChangeListener> listeners = new ArrayList<>();

        private final Handler mUi = new Handler(Looper.getMainLooper());
        private final long mRefreshInterval = TimeUtils.seconds(1);

        private boolean mStarted = false;
        /**
         * -1 cannot match a real position or duration, so the first poll reports them as changed.
         */
        private long mPosition = -1;
        private long mDuration = -1;
        private long mAvailablePos = 1;

        @Override
        public void run() {
            long position = getPosition();
            long duration = getDuration();
            long bufferDuration = getBufferDuration();

            // For example, with the position moving from 5000 to 6000 and the duration unchanged,
            // only positionChanged is true, and listeners get the new values with those flags.
            boolean positionChanged = (position != mPosition);
            boolean durationChanged = (duration != mDuration);
            boolean availablePosChanged = (bufferDuration != mAvailablePos);

            // Update
            if (positionChanged) mPosition = position;
            if (durationChanged) mDuration = duration;
            if (availablePosChanged) mAvailablePos = bufferDuration;

            if (positionChanged || durationChanged || availablePosChanged) {
                for (OnTimelineChangeListener listener : listeners) {
                    listener.onTimelineChange(
                            position, positionChanged,
                            duration, durationChanged,
                            bufferDuration, availablePosChanged
                    );
                }
            }

            // Each run schedules the next one, so polling continues until stop removes the pending
            // run.
            scheduleNextRun();
        }

        public void stop() {
            // Is already stopped
            if (!mStarted) {
                return;
            }

            mStarted = false;
            mUi.removeCallbacks(this);
        }

        /**
         * The first poll runs one interval after start, not at once; calling start again while
         * running has no effect.
         */
        public void start() {
            // Is already run
            if (mStarted) {
                return;
            }

            mStarted = true;
            scheduleNextRun();
        }

        private void scheduleNextRun() {
            mUi.postDelayed(this, mRefreshInterval);
        }


        /**
         * Called after each listener change, so the scanner runs exactly while it has at least one
         * listener.
         */
        public void ensureWorkingState() {
            if (listeners.isEmpty()) {
                stop();
            } else {
                start();
            }
        }
    }
}
