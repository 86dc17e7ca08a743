package com.calravel.pra.nowplaying.service;

/**
 * One song heard on a live stream, as its ICY metadata named it.
 */
public class SongInfo {

    public final String trackName;
    public final String conductor;
    public final String thumbnailUrl;

    public SongInfo(String trackName, String conductor, String thumbnailUrl) {
        this.trackName = trackName;
        this.conductor = conductor;
        this.thumbnailUrl = thumbnailUrl;
    }
}
