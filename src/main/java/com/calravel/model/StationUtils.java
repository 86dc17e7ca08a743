package com.calravel.model;

import com.calravel.App;
import com.calravel.configuration.SettingsProvider;
import com.calravel.rbm.data.Station;

import java.io.IOException;
import java.util.List;

/**
 * Station refresh from the server.
 */
public final class StationUtils {

    private StationUtils() {
    }

    /**
     * Fetches every listed station again, replaces the cached ones and the model's station list.
     * On a failure nothing is replaced.
     *
     * @return the refreshed stations
     */
    public static List<Station> updateStations() throws IOException {
        App app = App.ctx();
        List<Station> fresh = app.stationService().refresh(SettingsProvider.getInstance().getAllStationIds());
        List<Station> stations = app.model().getStations();
        synchronized (stations) {
            stations.clear();
            stations.addAll(fresh);
        }
        return fresh;
    }
}
