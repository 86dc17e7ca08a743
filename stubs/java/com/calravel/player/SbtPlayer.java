// Stand-in for the maker's player library (com.calravel.player): the player API.
package com.calravel.player;

import android.view.ViewGroup;

import com.calravel.player.stream.icy.IcyReader;

public interface SbtPlayer {

    Config CONFIG = new Config();

    void addPlayerListener(PlayerListener listener);

    void removePlayerListener(PlayerListener listener);

    void setIcyMetaDataListener(IcyReader.OnMetadataListener listener);

    void prepare(SbtMediaSource source);

    SbtMediaSource getMediaSource();

    void setPlayWhenReady(boolean playWhenReady);

    boolean isPlayWhenReady();

    int getPlaybackState();

    void stop();

    void seekTo(long positionMs);

    long getPosition();

    long getDuration();

    long getTimeToLive();

    int getLoadingPercentage();

    long getBufferDuration();

    void setVisualOutContainer(ViewGroup container);

    final class Config {
        public boolean useCastRemoteFlag;
        private String youtubeDevKey;
        private String userAgent;

        public void setYoutubeDevKey(String key) {
            youtubeDevKey = key;
        }

        public void setUserAgent(String agent) {
            userAgent = agent;
        }
    }

    interface PlayerListener {
        default void onStart() {
            // optional override
        }

        void onStateUpdated(PlayerState state);

        void onLoadingChanged(boolean isLoading);

        void onError(Object error);

        void onCompletion();
    }

    interface OnLowPlayingSpeedListener {
        void onLowPlayingSpeed();
    }
}
