/*
 * Connects a media controller to the media notification and the noisy-audio receiver. Every
 * playback state or metadata change rebuilds the notification from the session token. The noisy
 * receiver is registered only on entering the playing state.
 */
package com.calravel.pra.player.service.session;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.calravel.pra.player.service.BecomingNoisyReceiver;
import com.calravel.pra.player.service.PmaMediaNotificationManager;

/**
 * Rebuilds the media notification whenever the session's playback state or metadata changes, and
 * listens for noisy audio only while playing.
 */
public class ControllerCallback extends MediaControllerCompat.Callback {

    private final PmaMediaNotificationManager notificationManager;
    private final MediaSessionCompat.Token token;
    private final BecomingNoisyReceiver noisyReceiver;

    public ControllerCallback(PmaMediaNotificationManager notificationManager,
                              MediaSessionCompat.Token token,
                              BecomingNoisyReceiver noisyReceiver) {
        this.notificationManager = notificationManager;
        this.token = token;
        this.noisyReceiver = noisyReceiver;
    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
        // Paused, buffering, stopped or a null state all unregister. Because register and
        // unregister are idempotent, repeated STATE_PLAYING updates add no second registration.
        if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
            noisyReceiver.register();
        } else {
            noisyReceiver.unregister();
        }
        // Runs on every state change, not only on entering or leaving play, so the notification
        // follows each state.
        notificationManager.buildAndNotify(token);
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
        // The new metadata is not passed on; only the token is.
        notificationManager.buildAndNotify(token);
    }
}
