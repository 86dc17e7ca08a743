// Stand-in for the maker's station API client.
package com.calravel.rbm.data.extra;

import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;

public final class ExtrasService {

    private ExtrasService() {
    }

    public static void setupParentInfo(Station station, Segment segment) {
        segment.setParentStation(station);
    }
}
