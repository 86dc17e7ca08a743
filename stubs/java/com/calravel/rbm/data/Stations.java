// Stand-in for the maker's station API client.
package com.calravel.rbm.data;

public final class Stations {

    private Stations() {
    }

    public static boolean hasStream(Station station) {
        Stream stream = station == null ? null : station.getDefaultStream();
        return stream != null && stream.getUrl() != null && !stream.getUrl().isEmpty();
    }
}
