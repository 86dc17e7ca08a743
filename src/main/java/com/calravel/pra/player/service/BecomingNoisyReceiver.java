/*
 * Registers itself on the given context only while it is asked to. When the noisy-audio broadcast
 * arrives, it pauses playback through the media controller's transport controls.
 */
package com.calravel.pra.player.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.media.session.MediaControllerCompat;

/**
 * Pauses playback when the audio output is about to become noisy (e.g. headphones unplugged).
 */
public class BecomingNoisyReceiver extends BroadcastReceiver {

    private final Context context;
    private final MediaControllerCompat controller;
    /**
     * Tracks registration so a second register adds no duplicate. It also stops unregister from
     * being called on a receiver that is not registered, which makes Android throw
     * IllegalArgumentException.
     */
    private boolean registered;

    public BecomingNoisyReceiver(Context context, MediaControllerCompat controller) {
        this.context = context;
        this.controller = controller;
    }

    /**
     * Synchronized so that concurrent callers register the receiver at most once.
     */
    public synchronized void register() {
        if (!registered) {
            context.registerReceiver(this, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            registered = true;
        }
    }

    public synchronized void unregister() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            controller.getTransportControls().pause();
        }
    }
}
