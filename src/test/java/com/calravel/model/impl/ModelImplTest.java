/*
 * Robolectric tests of the app's model against the stub server: the live stations and which stored
 * tab selects one, the station refresh, filtering and ordering of a station's layouts with
 * favorites and membership, feeds with ads mixed in, rotation among underwriting entries, the
 * login checks, and the listener id added to a live stream URL. Helpers turn layouts and feed
 * items into short strings so each check is one list comparison.
 */
package com.calravel.model.impl;

import android.net.Uri;

import com.calravel.AppTestBase;
import com.calravel.commons.android.util.Device;
import com.calravel.component.UnderwritingManager;
import com.calravel.model.Model;
import com.calravel.model.StationUtils;
import com.calravel.player.SbtPlayer;
import com.calravel.rbm.data.Json;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;
import com.calravel.utils.SavedValues;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

public class ModelImplTest extends AppTestBase {

    /** Out of display order; A: banner by rotation, C: missing underwriting; ads of two sizes per ratio. */
    private static final String STATION = "{'id':901,'layouts':["
            + "{'layout_type':'News','header_title':'B','display_order':2,'display_style':'med4x3',"
            + "'feed_url':'{root}/feeds/news.xml','underwriting_ad_initial':1,'underwriting_ad_frequency':2},"
            + "{'layout_type':'Underwriting','header_title':'A','display_order':1},"
            + "{'layout_type':'Underwriting','header_title':'C','display_order':3,'underwriting_id':7}],"
            + "'underwritings':[{'id':1,'active':true,'visual_ads':[{'style':'Banner'},"
            + "{'style':'RSSThumbnail','width':800,'height':600,'image_url':'x'},"
            + "{'style':'RSSThumbnail','width':400,'height':300,'image_url':'a'}]},"
            + "{'id':2,'active':true,'visual_ads':[{'style':'Banner'},"
            + "{'style':'RSSThumbnail','width':533,'height':300,'image_url':'y'},"
            + "{'style':'RSSThumbnail','width':400,'height':300,'image_url':'b'}]}]}";

    /** Each layout as its type and, when it has one, its selection. */
    private static List<String> titles(List<StationLayout> layouts) {
        List<String> r = new ArrayList<>();
        // A layout without a selection gives just its type, such as "Underwriting"; one with a
        // selection gives both, such as "News Local".
        for (StationLayout l : layouts) r.add(l.getLayoutType() + (l.getSelection() == null ? "" : " " + l.getSelection()));
        return r;
    }

    private void selectTab(int index) {
        // The model reads the selected live station's index from this settings key.
        app.getSharedPreferences("settings", 0).edit().putInt("selected_tab_station_index", index).commit();
    }

    /** Feed items as guid (+"*" when selected), ads as their image's file name. */
    private List<String> ids(List<Segment.ShortInfo> items) {
        List<String> r = new ArrayList<>();
        for (Segment.ShortInfo s : items) {
            // Items with internalId 0 are ads, named by the last path segment of their image URL,
            // such as ad1-400x300.png; other items resolve through the model to their segment id,
            // with "*" appended when marked selected.
            r.add(s.internalId == 0 ? Uri.parse(s.getImageUrl()).getLastPathSegment()
                    : app.model().getSegment(s).getId() + (s.selected ? "*" : ""));
        }
        return r;
    }

    private void member() {
        // A login stored under this key makes the model treat the user as a member, as the
        // authorization test shows.
        app.getSharedPreferences("allegsw", 0).edit().putString("login", "member").commit();
    }

    @Test
    public void liveStations() {
        Model m = app.model();
        List<Station> live = m.getLiveStations();
        assertEquals("Calravel Public Radio", live.get(0).getName());
        assertSame(app.stationService().getStationInfo(102), live.get(1));
        assertEquals(3, live.size());
        // Before any tab is chosen, the first live station is the selected one.
        assertSame(live.get(0), m.getLiveSelectedStation());
        selectTab(1);
        assertSame(live.get(1), m.getLiveSelectedStation());
        // Index 3 is one past the last of three stations and -1 is below the first; both give null
        // rather than an exception.
        selectTab(3);
        assertNull(m.getLiveSelectedStation());
        selectTab(-1);
        assertNull(m.getLiveSelectedStation());
        assertSame(live.get(0), m.getPrimaryStation());
        assertEquals(live, m.getStationGroup().getStations());
        assertTrue(m.hasAuthenticatedContent());
    }

    @Test
    public void dailyRefreshReplacesCachedStations() throws Exception {
        Station old = app.model().getLiveStations().get(0);
        // Runs the refresh directly; the service must then hold new Station objects, and the
        // model's list must be those same objects in the order 101, 102, 103.
        StationUtils.updateStations();
        Station fresh = app.stationService().getStationInfo(101);
        assertNotSame(old, fresh);
        assertEquals(asList(fresh, app.stationService().getStationInfo(102), app.stationService().getStationInfo(103)),
                app.model().getStations());
    }

    @Test
    public void layoutsFilteredWithFavorites() {
        Model m = app.model();
        Station s = m.getLiveStations().get(0);
        // For a non-member the last news layout still carries its Membership selection.
        assertEquals(asList("News Local", "Underwriting", "Carousel", "News Membership"), titles(m.getLiveStationLayouts(s)));
        // inactive underwriting and unknown type "Weather" dropped
        assertEquals(asList("News Music"), titles(m.getLiveStationLayouts(m.getStation(102))));
        // Enabling favorites for station 101 at position 1 puts the Favorite layout second, right
        // after the first layout.
        app.getSharedPreferences("favorites", 0).edit().putBoolean("enabled_101", true).putInt("position_101", 1).commit();
        member();
        // As a member, the last news layout no longer carries the Membership selection.
        assertEquals(asList("News Local", "Favorite", "Underwriting", "Carousel", "News"), titles(m.getLiveStationLayouts(s)));
    }

    @Test
    public void feedsWithSelectionAdsAndSegments() {
        Model m = app.model();
        Station s = m.getLiveStations().get(0);
        // Loads the feed of the station's first layout: its first item is marked selected and one
        // ad sits third, between feed items.
        List<Segment.ShortInfo> items = m.loadSegments(s, s.getStationLayouts().get(0));
        assertEquals(asList("1001*", "1002", "ad1-400x300.png", "1003", "1004"), ids(items));
        assertEquals("The river bridge is open again.", items.get(0).getSummary());
        // The ad resolves through getSegment to a segment that carries the sponsor's link.
        assertEquals("https://sponsor.example/bank", m.getSegment(items.get(2)).getUrl());

        List<Segment.ShortInfo> video = m.loadSegments(server.root() + "/feeds/video.xml");
        assertEquals(asList("2001"), ids(video));
        assertTrue(m.getSegment(video.get(0)).hasVideo());
        // An unparseable address gives an empty list rather than an exception.
        assertTrue(m.loadSegments("not a url").isEmpty());
    }

    @Test
    public void underwritingRotationSortingAndAdMixing() throws Exception {
        Model m = app.model();
        // {root} is replaced so that the News layout's feed URL points at the stub server.
        Station s = Json.station(new JSONObject(STATION.replace("{root}", server.root())));
        // Parsed layouts keep the JSON order B, A, C, so index 1 is A, which names no underwriting
        // id and so gets one by rotation.
        StationLayout byRotation = s.getStationLayouts().get(1);
        // Rotation alternates between the two active entries: 1, then 2, then back to 1.
        assertEquals(1, m.getUnderwriting(s, byRotation).getUnderwritingId());
        assertEquals(2, m.getUnderwriting(s, byRotation).getUnderwritingId());
        assertEquals(1, m.getUnderwriting(s, byRotation).getUnderwritingId());
        // Layout C names underwriting 7, which the station does not have, so the result is null.
        assertNull(m.getUnderwriting(s, s.getStationLayouts().get(2)));
        Station s102 = m.getLiveStations().get(1);
        assertEquals(3, m.getUnderwriting(s102, s102.getStationLayouts().get(1)).getUnderwritingId());

        // Sorted by display_order, A (1) comes before B (2); C (3) is dropped because its
        // underwriting is missing.
        assertEquals(asList("Underwriting", "News"), titles(m.getLiveStationLayouts(s)));
        List<String> items = ids(m.loadSegments(s, s.getStationLayouts().get(0)));
        // With underwriting_ad_initial 1 and frequency 2, four feed items give six entries: item,
        // ad, item, item, ad, item.
        assertEquals(6, items.size());
        assertEquals(asList("1001", "1002", "1003", "1004"),
                asList(items.get(0), items.get(2), items.get(3), items.get(5)));
        // For the med4x3 style each ad shows a 400x300 image: the smaller of underwriting 1's two
        // 4:3 images and underwriting 2's only 4:3 one; the set comparison leaves their order
        // open.
        assertEquals(new HashSet<>(asList("a", "b")), new HashSet<>(asList(items.get(1), items.get(4))));
    }

    @Test
    public void authorization() {
        Model m = app.model();
        SavedValues.setUserLogin("u@example.com");
        // A login alone is not enough; both login and password must be stored.
        assertFalse(m.isRbmUserAuthorized());
        assertFalse(m.isUserAuthorized());
        SavedValues.setUserPassword("pw");
        assertTrue(m.isRbmUserAuthorized());
        assertTrue(m.isUserAuthorized());
        // An empty login counts as no station-API login, yet the member login set next still
        // authorizes the user in general.
        SavedValues.setUserLogin("");
        member();
        assertFalse(m.isRbmUserAuthorized());
        assertTrue(m.isUserAuthorized());
    }

    @Test
    public void tritonIdOnLiveStream() throws Exception {
        Model m = app.model();
        // The listener id comes from a function the model obtains in the background; waitFor runs
        // the main looper until it is present.
        waitFor(() -> m.getTritonAdsIdUrlFunc().isPresent());
        Station s = m.getLiveStations().get(1);
        // Marking the preroll shown makes playLive go straight to the stream.
        UnderwritingManager.markPrerollShown(s);
        app.player().playLive(s, true);
        // The local player is a private field, read by reflection to see the URL it was given.
        Field local = app.player().getClass().getDeclaredField("playerLocal");
        local.setAccessible(true);
        Uri uri = ((SbtPlayer) local.get(app.player())).getMediaSource().getOriginalUri();
        assertEquals("/media/live102-128.mp3", uri.getPath());
        // The uuid query parameter is "app:" followed by the device serial.
        assertEquals("app:" + Device.SERIAL, uri.getQueryParameter("uuid"));
    }

    @Test
    public void emptyStationIdList() {
        // An empty list of station ids is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> ((ModelImpl) app.model()).getStationsInfo(Collections.emptyList()));
    }
}
