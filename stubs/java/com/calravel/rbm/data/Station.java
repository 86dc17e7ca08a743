// Stand-in for the maker's station API client.
package com.calravel.rbm.data;

import com.google.common.collect.Iterables;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** A station's info: streams, layouts, underwritings. Equal by id. */
public class Station {

    private final JSONObject json;
    private final int id;
    private final List<Stream> streams;
    private final List<StationLayout> stationLayouts;
    private final List<Underwriting> underwritings;

    Station(JSONObject json) throws JSONException {
        this.json = json;
        id = json.getInt("id");
        streams = Json.list(json, "streams", Stream::new);
        stationLayouts = Json.list(json, "layouts", StationLayout::new);
        underwritings = Json.list(json, "underwritings", Underwriting::new);
    }

    public int getId() { return id; }
    public String getName() { return Json.str(json, "name"); }
    public String getTagline() { return Json.str(json, "tagline"); }
    public String getLogoChromecastUrl() { return Json.str(json, "logo_chromecast_url"); }
    public String getFullLargeLogoUrl() { return Json.str(json, "logo_full_large_url"); }
    public List<Stream> getStreams() { return streams; }
    public List<StationLayout> getStationLayouts() { return stationLayouts; }
    public List<Underwriting> getUnderwritings() { return underwritings; }

    /** The stream marked default, else the first, else null. */
    public Stream getDefaultStream() {
        return Iterables.find(streams, Stream::isDefault, Iterables.getFirst(streams, null));
    }

    public Underwriting findUnderwritingById(int underwritingId) {
        return Iterables.find(underwritings, u -> u.getUnderwritingId() == underwritingId, null);
    }

    /** Whether a layout is shown to authenticated users only. */
    public boolean hasAuthenticatedLiveContent() {
        return Iterables.any(stationLayouts,
                l -> l.getAuthenticateMode() == StationLayout.AuthenticateMode.displayAuthenticated);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Station && ((Station) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
