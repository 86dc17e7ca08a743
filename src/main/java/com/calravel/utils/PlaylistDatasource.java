package com.calravel.utils;

import com.calravel.pra.nowplaying.service.SongInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory playlists: the songs heard on each station since the app started, oldest first.
 */
public final class PlaylistDatasource {

    private static final Map<Integer, List<SongInfo>> PLAYLISTS = new HashMap<>();

    private PlaylistDatasource() {
    }

    /**
     * Returns a copy of the station's playlist; empty when nothing was heard on it.
     */
    public static synchronized List<SongInfo> getPlaylist(int stationId) {
        List<SongInfo> songs = PLAYLISTS.get(stationId);
        return songs == null ? new ArrayList<>() : new ArrayList<>(songs);
    }

    public static synchronized void addSong(int stationId, SongInfo song) {
        List<SongInfo> songs = PLAYLISTS.get(stationId);
        if (songs == null) {
            songs = new ArrayList<>();
            PLAYLISTS.put(stationId, songs);
        }
        songs.add(song);
    }
}
