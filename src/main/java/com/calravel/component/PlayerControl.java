package com.calravel.component;

import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.Stations;

/**
 * Player checks shared by the screens.
 */
public final class PlayerControl {

    private PlayerControl() {
    }

    /**
     * A station can be shown in the player when it has a live stream.
     */
    public static boolean isStationCanBeShown(Station station) {
        return Stations.hasStream(station);
    }
}
