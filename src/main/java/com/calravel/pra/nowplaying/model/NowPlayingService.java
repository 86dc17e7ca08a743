/*
 * Turns ICY metadata from the player into now-playing state. onAudioServiceCreated must run first:
 * it registers this service as a metadata listener and keeps the player whose station is used
 * later. Each new StreamTitle is handled in one of two ways. An "Artist - Track" title is stored
 * as the playing song, added to the station's playlist and posted to the app's now-playing
 * LiveData. Any other title is posted whole as the program name.
 */
package com.calravel.pra.nowplaying.model;

import androidx.lifecycle.MutableLiveData;

import com.annimon.stream.Optional;
import com.calravel.App;
import com.calravel.player.stream.icy.IcyReader;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.pra.player.Player;
import com.calravel.rbm.data.Station;
import com.calravel.utils.PlaylistDatasource;

import java.util.Map;

/**
 * Reads the live stream's ICY metadata: a StreamTitle "Artist - Track" is the song playing now
 * (kept in the station's playlist), any other StreamTitle is the program's name.
 */
public class NowPlayingService implements IcyReader.OnMetadataListener {

    private static final String STREAM_TITLE = "StreamTitle";
    private static final String SEPARATOR = " - ";

    /**
     * Volatile because onMetadata writes it under its lock, while the static getPlayingSong reads
     * it without one.
     */
    private volatile SongInfo playingSong;

    public final MutableLiveData<String> programName = new MutableLiveData<>();

    private Player player;
    /**
     * The last StreamTitle handled, so a repeated title is skipped and the same song is not added
     * to the playlist twice in a row.
     */
    private String lastTitle;

    public NowPlayingService(App app) {
    }

    public static Optional<SongInfo> getPlayingSong() {
        return Optional.ofNullable(App.ctx().nowPlaying().playingSong);
    }

    public void onAudioServiceCreated(Player player) {
        this.player = player;
        player.addIcyMetadataListener(this);
    }

    @Override
    public synchronized void onMetadata(Map<String, String> metadata) {
        String title = metadata == null ? null : metadata.get(STREAM_TITLE);
        if (title == null || title.trim().isEmpty() || title.equals(lastTitle)) {
            return;
        }
        lastTitle = title;

        int sep = title.indexOf(SEPARATOR);
        // Example: "Artist - Track" gives sep 6 and is split. A title with no separator (-1), one
        // starting with it (0), or one ending right after it ("Artist - ": 6 + 3 >= 9) becomes the
        // program name.
        if (sep <= 0 || sep + SEPARATOR.length() >= title.length()) {
            // postValue can be called from any thread, unlike setValue.
            programName.postValue(title.trim());
            return;
        }

        String artist = title.substring(0, sep).trim();
        String track = title.substring(sep + SEPARATOR.length()).trim();
        SongInfo song = new SongInfo(track, artist, "");
        playingSong = song;

        // Without a player or a station the song is still posted, just not kept in a playlist.
        Station station = player == null ? null : player.getStation();
        if (station != null) {
            PlaylistDatasource.addSong(station.getId(), song);
        }
        App.ctx().nowPlayingLiveData().postValue(song);
    }
}
