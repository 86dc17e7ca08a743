package com.calravel.service;

import com.annimon.stream.function.Supplier;
import com.calravel.rbm.RbmApi;
import com.calravel.rbm.RbmCredentials;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.impl.RbmApiFactory;
import com.calravel.utils.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Station info by id, fetched from the station API once and kept in memory.
 */
public class StationsCacheService {

    private static final String TAG = "StationsCacheService";

    private final Supplier<RbmCredentials> mCredentials;
    private final Map<Integer, Station> mCache = new ConcurrentHashMap<>();

    public StationsCacheService(Supplier<RbmCredentials> credentials) {
        mCredentials = credentials;
    }

    /** The cached station, fetched on a miss; null when the fetch fails. */
    public Station getStationInfo(Integer id) {
        Station station = mCache.get(id);
        if (station != null) {
            return station;
        }
        try {
            station = fetch(id);
            mCache.put(id, station);
            return station;
        } catch (IOException e) {
            LogUtils.w(TAG, e);
            if (RbmApi.config.crashReporter != null) {
                RbmApi.config.crashReporter.accept(e);
            }
            return null;
        }
    }

    /** Fetches all these stations again and replaces them in the cache, only when every fetch succeeds. */
    public List<Station> refresh(List<Integer> ids) throws IOException {
        List<Station> stations = new ArrayList<>(ids.size());
        for (Integer id : ids) {
            stations.add(fetch(id));
        }
        for (Station station : stations) {
            mCache.put(station.getId(), station);
        }
        return stations;
    }

    private Station fetch(int id) throws IOException {
        Station station = new RbmApiFactory().create().getStationInfo(id, mCredentials.get());
        if (station == null) {
            throw new IOException("No station " + id);
        }
        return station;
    }
}
