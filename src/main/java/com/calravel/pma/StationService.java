package com.calravel.pma;

import com.annimon.stream.Optional;
import com.calravel.configuration.SettingsProvider;
import com.calravel.rbm.data.Station;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;

/**
 * The listed stations for the media browser, loaded through the model (which keeps them for
 * getPrimaryStation).
 */
public class StationService {

    public Single<List<Station>> getStations() {
        return Single.fromCallable(() -> new ArrayList<>(Pma.model().getLiveStations()));
    }

    /** The brand station's id. */
    public static Optional<Integer> getStationGroupId() {
        return Optional.of(SettingsProvider.getInstance().getStationId());
    }
}
