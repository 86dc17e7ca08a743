/*
 * Declares the browse tree as URI patterns under BASE_URI, one method per node. The list methods
 * return child items, and the play methods return a Runnable that starts playback.
 */
package com.calravel.pra.player.service;

import android.support.v4.media.MediaBrowserCompat.MediaItem;

import com.calravel.pra.player.service.dispatcher.MediaUri;

import java.util.List;

public interface BrowserUriRequestMapping {

    String BASE_URI = "pma://media.service/browser";

    String PATH_ROOT = "/root";
    String URI_ROOT = BASE_URI + PATH_ROOT;

    String PATH_LIVE = PATH_ROOT + "/live";
    String PATH_ONDEMAND = PATH_ROOT + "/ondemand";

    // ROOT_ID
    @MediaUri("/root")
    List<MediaItem> root();

    // MEDIA_ID_LIVE
    @MediaUri("/root/live")
    List<MediaItem> live();

    /**
     * Each # holds one numeric id, and the number of # segments equals the number of int
     * parameters, in the same order.
     */
    @MediaUri("/root/live/#")
    Runnable playStation(int stationId);


    // MEDIA_ID_ONDEMAND
    @MediaUri("/root/ondemand")
    List<MediaItem> ondemand();

    // MEDIA_ID_ONDEMAND/station
    @MediaUri("/root/ondemand/#")
    List<MediaItem> programs(int stationId);

    // MEDIA_ID_ONDEMAND/station/program
    @MediaUri("/root/ondemand/#/#")
    List<MediaItem> program(int stationId, int programId);

    // MEDIA_ID_ONDEMAND/station/program/segment
    @MediaUri("/root/ondemand/#/#/#")
    Runnable playSegment(int stationId, int programId, int segmentId);

    /**
     * Returns an empty child list.
     */
    @MediaUri("/empty")
    List<MediaItem> empty();
}
