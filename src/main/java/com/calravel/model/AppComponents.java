/*
 * Lists the accessors through which one object hands the app's model, metrics, now-playing
 * service, passport manager, station cache service and player to the rest of the code.
 */
package com.calravel.model;

import com.calravel.pra.nowplaying.model.NowPlayingService;
import com.calravel.pra.pbs.passport.PbsPassportManager;
import com.calravel.pra.player.Player;
import com.calravel.service.StationsCacheService;

/**
 * The application's shared components.
 */
public interface AppComponents {

    Model model();

    MetricsModel metrics();

    NowPlayingService nowPlaying();

    PbsPassportManager pbsCove();

    StationsCacheService stationService();

    Player player();
}
