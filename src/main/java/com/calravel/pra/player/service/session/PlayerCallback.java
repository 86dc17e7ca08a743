/*
 * Mirrors player events into the media session's playback state. Every handled event builds a new
 * state through stateBuilder. That builder always advertises the same transport actions, two
 * custom rewind and fast-forward actions, and a speed of 1. The state code comes either from the
 * player's numeric playback state plus playWhenReady (playerState) or from a PlayerState enum
 * (from). The custom action names are public so that SessionCallback can route taps on them back
 * to seeking.
 */
package com.calravel.pra.player.service.session;

import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.calravel.R;
import com.calravel.player.PlayerState;
import com.calravel.pra.player.Player;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;

public class PlayerCallback implements Player.Callback, Player.OnTimelineChangeListener {

    public static final String ACTION_REWIND = "action_rewind";
    public static final String ACTION_FF = "action_ff";

    private final MediaSessionCompat session;
    private final Player player;

    public PlayerCallback(MediaSessionCompat session, Player player) {
        this.session = session;
        this.player = player;
    }

    @Override
    public void onPrerollStarted() {

    }

    @Override
    public void onLoadingChanged(boolean loading) {
        // While loading, the session reports buffering regardless of play intent; once loading
        // ends, the state is derived again from the player.
        int state = loading ? PlaybackStateCompat.STATE_BUFFERING : playerState(player);
        session.setPlaybackState(stateBuilder(state, player.getPosition()).build());
    }

    @Override
    public void onStateUpdated(PlayerState state) {
        session.setPlaybackState(
                stateBuilder(
                        from(state),
                        player.getPosition()
                ).build());
    }

    @Override
    public void onError(Object error) {
        // The error code is 0, and the message is the error's toString text.
        session.setPlaybackState(
                stateBuilder(
                        PlaybackStateCompat.STATE_ERROR,
                        player.getPosition()
                )
                        .setErrorMessage(0, error.toString())
                        .build()
        );
    }

    @Override
    public void onCompletion() {
        session.setPlaybackState(
                stateBuilder(
                        PlaybackStateCompat.STATE_STOPPED,
                        player.getPosition()
                ).build()
        );
    }

    @Override
    public void onSwitchToLive(Station station) {

    }

    @Override
    public void onSwitchToOnDemand(Segment segment) {

    }

    @Override
    public void onTimelineChange(long position, boolean changedPosition, long duration, boolean changedDuration, long livePosition, boolean changedLivePosition) {
        // Ticks that change only the duration are ignored, so the session is not republished with
        // an unchanged position.
        if (!changedPosition && !changedLivePosition) {
            return;
        }
        // In live mode the live position is reported instead of the on-demand position.
        long currentPosition = player.isLiveMode() ? livePosition : position;
        int playerState = playerState(player);
        session.setPlaybackState(
                stateBuilder(
                        playerState,
                        currentPosition
                ).build()
        );
    }

    /**
     * Maps the player's numeric state together with playWhenReady to a session state. 1 gives
     * connecting or stopped and 3 gives playing or paused, depending on playWhenReady. 2 gives
     * buffering, 4 gives stopped and anything else gives none. Example: state 3 with playWhenReady
     * false yields STATE_PAUSED.
     */
    private static int playerState(Player player) {
        int playbackState = player.getPlaybackState();
        boolean playWhenReady = player.isPlayWhenReady();
        switch (playbackState) {
            case 1: {
                return playWhenReady
                        ? PlaybackStateCompat.STATE_CONNECTING
                        : PlaybackStateCompat.STATE_STOPPED;
            }
            case 2: {
                return PlaybackStateCompat.STATE_BUFFERING;
            }
            case 3: {
                return playWhenReady
                        ? PlaybackStateCompat.STATE_PLAYING
                        : PlaybackStateCompat.STATE_PAUSED;
            }
            case 4: {
                return PlaybackStateCompat.STATE_STOPPED;
            }
            default: {
                return PlaybackStateCompat.STATE_NONE;
            }
        }
    }

    /**
     * START_PLAYING and RESUMED both report playing. Any enum value not listed falls to
     * STATE_NONE.
     */
    private static int from(PlayerState state) {
        switch (state) {
            case START_PLAYING:
            case RESUMED:
                return PlaybackStateCompat.STATE_PLAYING;
            case PAUSED:
                return PlaybackStateCompat.STATE_PAUSED;
            case STOPPED:
                return PlaybackStateCompat.STATE_STOPPED;
            default:
                return PlaybackStateCompat.STATE_NONE;
        }
    }

    /**
     * A new builder is made each time, so every update repeats the full action set. The fixed 1.0
     * speed with the given position lets controllers extrapolate progress between updates.
     */
    private PlaybackStateCompat.Builder stateBuilder(int state, long position) {
        return new PlaybackStateCompat.Builder()
                .addCustomAction(ACTION_REWIND, "Rewind", R.drawable.ic_action_rewind_new)
                .addCustomAction(ACTION_FF, "Fast Forward", R.drawable.ic_action_fast_forward_new)
                .setActions(PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_FAST_FORWARD |
                        PlaybackStateCompat.ACTION_REWIND |
                        PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(state, position, 1.0F);
    }
}
