package com.calravel.model.entity;

import com.calravel.rbm.data.Station;

import java.util.List;

/**
 * The stations the app lists, as one group.
 */
public class StationGroup {

    private final List<Station> mStations;

    public StationGroup(List<Station> stations) {
        mStations = stations;
    }

    public List<Station> getStations() {
        return mStations;
    }
}
