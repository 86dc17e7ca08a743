/*
 * Declares what screens ask of the app's data layer: the station list and its live subset, the
 * selected and primary stations, a station's layouts and the segments loaded for a layout or feed
 * URL, per-station favorites and underwritings, registration and migration sub-models, and
 * authorization checks. The Segment.ShortInfo entries returned by loadSegments are turned into
 * full Segments through getSegment.
 */
package com.calravel.model;

import com.annimon.stream.Optional;
import com.annimon.stream.function.Function;
import com.calravel.model.entity.StationGroup;
import com.calravel.pra.migration.Migration;
import com.calravel.pra.registration.Registration;
import com.calravel.rbm.RbmApi;
import com.calravel.rbm.api.RbmWebApi;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;
import com.calravel.rbm.data.Underwriting;

import java.util.List;

/**
 * The app's data: stations and their layouts, feeds, underwritings, registration and authorization.
 */
public interface Model {

    RbmApi getRbmApi();

    RbmWebApi rbmWebApi();

    List<Station> getStations();

    List<Station> getLiveStations();

    /**
     * MainActivity falls back to getPrimaryStation when this returns null.
     */
    Station getLiveSelectedStation();

    Station getPrimaryStation();

    Station getStation(int id);

    StationGroup getStationGroup();

    List<StationLayout> getLiveStationLayouts(Station station);

    boolean hasAuthenticatedContent();

    List<Segment.ShortInfo> loadSegments(Station station, StationLayout stationLayout);

    List<Segment.ShortInfo> loadSegments(String feedUrl);

    Segment getSegment(Segment.ShortInfo segment);

    ChildSecurity getChildSecurity();

    FavoriteManger getFavoriteManger(Station station);

    Optional<Function<String, String>> getTritonAdsIdUrlFunc();

    Underwriting getUnderwriting(Station station, StationLayout layout);

    Registration.Model registration();

    Migration.Model migration();

    boolean isRbmUserAuthorized();

    boolean isUserAuthorized();
}
