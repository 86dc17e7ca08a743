package com.calravel.pra.player.preroll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.calravel.App;
import com.calravel.commons.lang.LangUtils;
import com.calravel.component.UnderwritingManager;
import com.calravel.player.SbtMediaInfo;
import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtPlayer;
import com.calravel.player.SbtPlayers;
import com.calravel.pra.player.Player;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.Underwriting;

/**
 * Plays an underwriting's video or audio preroll in its own player, then starts the live station.
 */
public class PrerollHandler {

    private SbtPlayer player;

    public PrerollHandler() {
        // Closing the app stops a playing preroll too, so it does not go on to start the station.
        App.ctx().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                release();
            }
        }, new IntentFilter(App.CLOSE_APPLICATION_EVENT));
    }

    /**
     * Plays the video preroll, else the audio one, and records the preroll as shown. An
     * underwriting without either is only recorded as shown.
     */
    public synchronized void showPreroll(Station station, Underwriting underwriting) {
        release();

        String url;
        SbtMediaSource.ContentType type;
        if (LangUtils.isNotEmpty(underwriting.getVideoPrerollUrl())) {
            url = underwriting.getVideoPrerollUrl();
            type = SbtMediaSource.ContentType.VIDEO;
        } else if (LangUtils.isNotEmpty(underwriting.getAudioPrerollUrl())) {
            url = underwriting.getAudioPrerollUrl();
            type = SbtMediaSource.ContentType.ON_DEMAND;
        } else {
            UnderwritingManager.markPrerollShown(station);
            return;
        }

        SbtPlayer preroll = SbtPlayers.create();
        player = preroll;
        // Player.Callback gives the events this listener leaves out empty bodies.
        preroll.addPlayerListener(new Player.Callback() {
            @Override
            public void onError(Object error) {
                finish(preroll);
            }

            @Override
            public void onCompletion() {
                finish(preroll);
            }
        });
        preroll.prepare(new SbtMediaSource(Uri.parse(url), type, new SbtMediaInfo()));
        preroll.setPlayWhenReady(true);
        UnderwritingManager.markPrerollShown(station);
    }

    /**
     * Stops and drops the preroll player, if any.
     */
    public synchronized void release() {
        SbtPlayer preroll = player;
        player = null;
        if (preroll != null) {
            preroll.stop();
        }
    }

    public synchronized boolean isAudioPlaying() {
        return player != null && player.isPlayWhenReady() && player.getPlaybackState() > 1;
    }

    private void finish(SbtPlayer preroll) {
        synchronized (this) {
            if (player != preroll) {
                return;
            }
            release();
        }
        App.ctx().player().playLive();
    }
}
