package com.calravel.pra.player;

import android.app.Application;
import android.view.ViewGroup;

import com.calravel.commons.lang.ListContainter;
import com.calravel.component.OnSegmentChangedListener;
import com.calravel.player.PlayerState;
import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtPlayer;
import com.calravel.player.stream.icy.IcyReader;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.Stream;

import java.util.Collection;

public interface Player {

    /**
     * Each call builds a new PlayerImpl, so callers that need a single shared player must keep the
     * returned instance.
     */
    static Player create(Application application) {
        return new PlayerImpl(application);
    }

    /**
     * @param station Station to be played
     */
    default void playLive(Station station, boolean mayPlayIfOnDemand) {
        // The live station must be set before playLive(), which takes no arguments and starts
        // whatever live data is current.
        setLiveData(station, mayPlayIfOnDemand);
        playLive();
    }

    /**
     * Prepare an on-demand program to be played. Segments are only kept when the program is auto-segue.
     * To start playback call {@link #playOnDemand(Segment, String)}
     *
     * @param program          Program to be played
     */
    default void setOnDemandProgram(Program program, Collection<Segment> segmentList, String parentCollectionArt) {
        // Segments survive only for a non-null auto-segue program; a null program or any other
        // program clears them by passing null to setSegments.
        boolean hasSegmentList = program != null && program.isAutoSegue();

        if (hasSegmentList) {
             // Only a null list falls back to the program's own segments; an empty non-null
             // collection is kept as given.
             if (segmentList == null)
                segmentList = program.getSegments();
        } else {
            segmentList = null;
        }

        setSegments(segmentList, parentCollectionArt);
    }

    /**
     * Load an on Demand program into Player, and start playing it.
     */
    default void playOnDemandProgram(Program program, Segment segmentToStart, String
            parentCollectionArt) {
        // Passing null makes an auto-segue program supply its own segment list before playback
        // starts at segmentToStart.
        setOnDemandProgram(program, null, parentCollectionArt);
        playOnDemand(segmentToStart, parentCollectionArt);
    }

    /**
     * Plays provided video data
     */
    void playVideo(SbtMediaSource video);

    /**
     * @param segmentList list of segments to be played by player
     */
    @Deprecated
    void setSegments(Collection<Segment> segmentList, String parentArt);

    /**
     * @param image View to be added to.
     */
    void setVisualOutContainer(ViewGroup image);

    /**
     * Plays segment which was set by setSegments(...)
     */
    void playOnDemand(Segment segment, String parentCollectionArt);

    /**
     * A paused player resumes instead of restarting through play(); any other state goes through
     * play().
     */
    default void playOrResume() {
        if (isPaused()) {
            resume();
        } else {
            play();
        }
    }

    void playLive();

    void play();

    void resume();

    void pause();

    void disconnectRemote();

    void stop();

    void setLiveData(Station station, boolean mayPlayIfOnDemand);

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    boolean isStarted();

    boolean isPlayWhenReady();

    void setOnSegmentChangeListener(OnSegmentChangedListener listener);

    /**
     * On-demand is defined as simply "not live", so there is no third mode and the two checks
     * always disagree.
     */
    default boolean isOnDemandMode() {
        return !isLiveMode();
    }

    /**
     * @param position - position in milliseconds to seek to.
     */
    void seekTo(long position);

    /**
     * Seek <b>position</b> relative to the current position.
     *
     * @param position - position in milliseconds to seek to.
     */
    void seekRelative(long position);

    /**
     * @return duration of playing segment.
     */
    long getDuration();

    /**
     * @return current position.
     */
    long getPosition();

    /**
     * The returned value is in the range [0,100].
     *
     * @return buffered media data percentage.
     */
    int getBufferedPercentage();

    boolean isRemoteSessionEnabled();

    void registerOnTimelineChangeListener(OnTimelineChangeListener listener);

    void unregisterOnTimelineChangeListener(OnTimelineChangeListener listener);

    /**
     * Pauses only while actually playing; every other state, paused or stopped, is handled by
     * playOrResume().
     */
    default void togglePlayPause() {
        if (isPlaying()) {
            pause();
        } else {
            playOrResume();
        }
    }

    void addIcyMetadataListener(IcyReader.OnMetadataListener listener);

    void removeIcyMetadataListener(IcyReader.OnMetadataListener listener);

    void setStationAudioStarted(int stationId);

    boolean wasStationAudioStarted(int stationId);

    /**
     * @return Current player state.
     */
    int getPlaybackState();

    boolean isLiveMode();

    Station getStation();

    Segment getSegment();

    Station getCurrentlyPlayingStation();

    Stream getStream();

    long getTimeToLive();

    boolean isPlaying();

    /**
     * Distinct from !isPlaying(): a stopped or never-started player is neither playing nor paused.
     */
    boolean isPaused();

    interface OnTimelineChangeListener {
        /**
         * Each position is paired with a flag that says whether that position is available.
         */
        void onTimelineChange(long currentSegPosition, boolean isSegmentPositionAvailable, long streamPosition, boolean isStreamPositionAvailable, long currentPlayingTime, boolean isPlayingPositionAvailable);
    }

    /**
     * The methods declared here have empty defaults, so an implementation overrides only the
     * events it cares about.
     */
    interface Callback extends SbtPlayer.PlayerListener {
        /**
         * First preroll started. Playback did not start yet so this may be used to e.g. temporary mute other players
         * before playback starts.
         */
        default void onPrerollStarted() {
            // optional override
        }

        @Override
        default void onStateUpdated(PlayerState state) {
            // optional override
        }

        @Override
        default void onLoadingChanged(boolean isLoading) {
            // Optional override
        }

        @Override
        default void onError(Object e) {
            // Optional override
        }

        @Override
        default void onCompletion() {
            // Optional override
        }

        /**
         * Switching from On Demand mode to Live mode.
         */
        default void onSwitchToLive(Station liveStation) {
            // Optional override.
        }

        /**
         * Switching from Live mode to On Demand mode.
         */
        default void onSwitchToOnDemand(Segment segment){
            // Optional override.
        }

        /**
         * Forwards every event to each registered callback in list order; an exception thrown by
         * one callback stops delivery to the ones after it.
         */
        class Composite extends ListContainter<Callback> implements Callback {

            @Override
            public void onStart() {
                for (Callback c : list) {
                    c.onStart();
                }
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                for (Callback c : list) {
                    c.onLoadingChanged(isLoading);
                }
            }

            @Override
            public void onStateUpdated(PlayerState state) {
                for (Callback c : list) {
                    c.onStateUpdated(state);
                }
            }

            @Override
            public void onError(Object e) {
                for (Callback c : list) {
                    c.onError(e);
                }
            }

            @Override
            public void onCompletion() {
                for (Callback c : list) {
                    c.onCompletion();
                }
            }

            @Override
            public void onSwitchToLive(Station liveStation) {
                for (Callback c : list) {
                    c.onSwitchToLive(liveStation);
                }
            }

            @Override
            public void onSwitchToOnDemand(Segment segment) {
                for (Callback c : list) {
                    c.onSwitchToOnDemand(segment);
                }
            }

            @Override
            public void onPrerollStarted() {
                for (Callback c : list) {
                    c.onPrerollStarted();
                }
            }
        }

    }

    // presenter / view / model of a minimal player view with just play/pause button
    interface SimpleControlView {
        void goPlay();

        void goPause();

        void goResume();

        void goStop();

        default void goStart() {
            // optional override
        }

        void showDisabledPause();
    }

    interface FullControlView extends SimpleControlView {
        void setSeekFrwdButtonEnabled(boolean enabled);

        void setSeekBkwdButtonEnabled(boolean enabled);
    }


    interface SeekBarControlView {
        void showRemainingTime(long time);

        void showPassedTime(long time);

        void setSeekCurrentPos(long position);

        void setSeekMaxPos(long max);

        void setSeekAvailablePos(long position);
    }

    interface PlayerBufferView {
        void setBufferProgress(boolean isActive);
    }

    interface Presenter {
        void onViewLifecycleStart();

        void onViewLifecycleStop();

        void doTogglePlayPause();

        void doStop();

        void doForward();

        void doBackward();

        void doSwitchToLive();

        void listenToTimelineChange(boolean listen);
    }

    interface View extends FullControlView, SeekBarControlView, PlayerBufferView {
        void goLive(Station station);

        void goOnDemand(Segment segment);
    }
}
