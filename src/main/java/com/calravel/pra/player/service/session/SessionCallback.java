/*
 * Translates media session controller commands into Player calls. Transport commands go straight
 * to the player. Play-from-media-ID is resolved by MediaUriDispatcher, which runs the matched
 * method off the main thread and executes the Runnable it returns. Skip next and previous, and the
 * two custom actions, reuse fixed seeks: 30 s forward and 10 s back.
 */
package com.calravel.pra.player.service.session;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.common.base.MoreObjects;
import com.calravel.pra.player.Player;
import com.calravel.pra.player.service.dispatcher.MediaUriDispatcher;

public class SessionCallback extends MediaSessionCompat.Callback {

    private static final String TAG = "SessionCallback";

    private final Player player;
    private final MediaUriDispatcher uriResolver;

    public SessionCallback(Player player, MediaUriDispatcher uriResolver) {
        this.player = player;
        this.uriResolver = uriResolver;
    }

    @Override
    public void onPlay() {
        player.playOrResume();
    }

    @Override
    public void onPlayFromSearch(String query, Bundle extras) {
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        // If the ID matches no route or the call fails, the dispatcher logs it and nothing starts
        // playing.
        uriResolver.requestPlaybackForId(mediaId);
    }

    @Override
    public void onPlayFromUri(Uri uri, Bundle extras) {
    }

    @Override
    public void onPrepare() {
    }

    @Override
    public void onPrepareFromMediaId(String mediaId, Bundle extras) {
    }

    @Override
    public void onPrepareFromSearch(String query, Bundle extras) {
    }

    @Override
    public void onPrepareFromUri(Uri uri, Bundle extras) {
    }

    @Override
    public void onPause() {
        player.pause();
    }

    @Override
    public void onStop() {
        player.stop();
    }

    @Override
    public void onSeekTo(long pos) {
        player.seekTo(pos);
    }

    @Override
    public void onFastForward() {
        // Seek offsets are in milliseconds, so fast-forward moves 30 s ahead while rewind moves
        // only 10 s back.
        player.seekRelative(30000L);
    }

    @Override
    public void onRewind() {
        player.seekRelative(-10000L);
    }

    /**
     * Skip buttons seek within the current stream instead of changing items.
     */
    @Override
    public void onSkipToNext() {
        onFastForward();
    }

    @Override
    public void onSkipToPrevious() {
        onRewind();
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
        // The action names match those PlayerCallback advertises; any other action is ignored.
        switch (action) {
            case PlayerCallback.ACTION_FF: {onFastForward(); break;}
            case PlayerCallback.ACTION_REWIND: {onRewind(); break;}
        }
    }

    @Override
    public String toString() {
        // The hex identity hash tells apart callbacks that wrap the same player.
        return MoreObjects.toStringHelper(this)
                .add("@", Integer.toHexString(hashCode()))
                .add("player", player)
                .toString();
    }
}
