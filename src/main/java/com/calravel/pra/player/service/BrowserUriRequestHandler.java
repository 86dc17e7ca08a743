/*
 * Serves the media browser tree: a root with Live and On demand entries, live stations as playable
 * items, and on-demand stations, programs and segments as browsable then playable items, plus
 * Runnables that start playback. Live lists query StationService directly on each call. Every
 * on-demand method reads an OnDemandData that loadOnDemandOverview builds behind a memoizing
 * supplier. Media ids come from path() and the constants in BrowserUriRequestMapping, so their
 * shape must keep matching the @MediaUri patterns that route requests back here.
 */
package com.calravel.pra.player.service;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;

import com.annimon.stream.ComparatorCompat;
import com.annimon.stream.Objects;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Supplier;
import com.google.common.base.Joiner;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.func.Tuple;
import com.calravel.commons.func.Tuple2;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.stream.annimon.Suppliers;
import com.calravel.component.SingleSegmentAdapter;
import com.calravel.pma.Pma;
import com.calravel.pma.StationService;
import com.calravel.pra.metrics.ConnectedInterface;
import com.calravel.pra.metrics.google.OpenOnDemandItemParams;
import com.calravel.pra.player.service.auto.Auto;
import com.calravel.rbm.api.OnDemandOverview;
import com.calravel.rbm.api.RbmWebApi;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.Stations;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

import static android.support.v4.media.MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
import static android.support.v4.media.MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;

class BrowserUriRequestHandler implements BrowserUriRequestMapping {

    private static final String TAG = BrowserUriRequestHandler.class.getSimpleName();

    /**
     * Separator between the duration and the air date in segment subtitles, as in "02:05 - "
     * followed by the formatted date.
     */
    public static final String SEP_MINUS = " - ";

    private final StationService stationService;
    /**
     * Wraps loadOnDemandOverview with Suppliers.memoize. Every on-demand listing, logo lookup and
     * metrics call goes through get(), so the first such call runs the blocking network load of
     * all stations' overviews.
     */
    private final Supplier<OnDemandData> onDemandData;

    BrowserUriRequestHandler(StationService stationService) {
        this.stationService = stationService;
        this.onDemandData =
                Suppliers.memoize(this::loadOnDemandOverview);
    }

    @Override
    public List<MediaItem> empty() {
        return Collections.emptyList();
    }

    @Override
    public List<MediaItem> root() {
        List<MediaItem> list = new ArrayList<>(2);

        list.add(new MediaItem(new MediaDescriptionCompat.Builder()
                .setMediaId(path(PATH_LIVE))
                .setTitle(Res.str(R.string.menu_live_title))
                .setIconUri(res2uri(R.drawable.menu_live_icon))
                .build(), FLAG_BROWSABLE));

        list.add(new MediaItem(new MediaDescriptionCompat.Builder()
                .setMediaId(path(PATH_ONDEMAND))
                .setTitle(Res.str(R.string.menu_on_demand_title))
                .setIconUri(res2uri(R.drawable.menu_on_demand_icon))
                .build(), FLAG_BROWSABLE));

        return list;
    }

    @Override
    public List<MediaItem> live() {
        // Blocks until the station list arrives and skips stations for which Stations.hasStream is
        // false. Each remaining station becomes a playable item whose id ends in
        // /root/live/<station id>.
        return Stream.of(stationService.getStations().blockingGet())
                .filter(Stations::hasStream)
                .map(BrowserUriRequestHandler::station2playableMediaItem)
                .toList();
    }

    @Override
    public Runnable playStation(int stationId) {
        // The station is looked up now, not when the Runnable runs, so an unknown id throws
        // NoSuchElementException from orElseThrow during dispatch. The returned Runnable only
        // starts live playback on the app's player.
        Station station =
                Stream.of(stationService.getStations().blockingGet())
                        .filter(it -> it.getId() == stationId)
                        .findFirst().orElseThrow();

        return () -> {
            App.ctx().player().playLive(station, true);
        };
    }

    @Override
    public List<MediaItem> ondemand() {
        // Lists only stations whose overview had at least one program (see OnDemandData.add). The
        // order follows the HashMap key set, so it is not sorted.
        return Stream.of(onDemandData.get().stations())
                .map(BrowserUriRequestHandler::browsableItem)
                .toList();
    }

    @Override
    public List<MediaItem> programs(int stationId) {
        // Programs come back sorted by display order, highest first, then by title. An unknown
        // station id throws NoSuchElementException.
        return Stream.of(onDemandData.get().programs(stationId))
                .map(it -> browsableItem(stationId, it))
                .toList();
    }

    @Override
    public List<MediaItem> program(int stationId, int programId) {
        return Stream.of(onDemandData.get().segments(stationId, programId))
                .map(it -> playableItem(stationId, programId, it))
                .toList();
    }

    @Override
    public Runnable playSegment(int stationId, int programId, int id) {
        // Program, segment, logo and metrics are all resolved before returning. A missing program
        // or segment id therefore throws here, and the analytics event is sent even if the caller
        // never runs the Runnable.
        Program program = onDemandData.get().program(stationId, programId);

        Segment segment = Stream.of(program.getSegments())
                .filter(it -> Objects.equals(it.getId(), id))
                .findFirst()
                .orElseThrow();

        Uri programLogo = getProgramLogo(stationId, programId);
        // The player takes the logo as a string, so a missing logo is passed on as null.
        String programLogoStr = programLogo == null ? null : programLogo.toString();

        sendMetrics(stationId, program, segment);

        return () -> {
            App.ctx().player().playOnDemandProgram(program, segment, programLogoStr);
        };
    }

    private OnDemandData loadOnDemandOverview() {
        logThread();

        RbmWebApi api = Pma.model().rbmWebApi();

        // Requests every station's overview concurrently: each Single subscribes on the io
        // scheduler, and flatMapSingle merges the results as they finish, each paired with its
        // station. reduceWith receives the pairs one at a time, so the HashMap in OnDemandData is
        // filled without concurrent writes. blockingGet holds the caller until every request
        // completes, and a failure in any request is thrown from blockingGet instead of giving a
        // partial result.
        return
                Observable.fromIterable(stationService.getStations().blockingGet())
                        .flatMapSingle(s ->
                                api.getOnDemandOverview(s.getId())
                                        .map(r ->
                                                Tuple.of(s, r))
                                        .doOnEvent((Tuple2<Station, OnDemandOverview> o, Throwable t) ->
                                                logThread())
                                        .subscribeOn(Schedulers.io()))
                        .reduceWith(OnDemandData::new,
                                OnDemandData::add)
                        .blockingGet();
    }

    /**
     * Id example: station 3 gives ".../root/live/3", which matches the playStation pattern.
     */
    private static MediaItem station2playableMediaItem(Station it) {
        return new MediaItem(mediaDescription(path(PATH_LIVE, it.getId()), it),
                FLAG_PLAYABLE);
    }

    /**
     * Same title and subtitle as a live item, but browsable and under /root/ondemand, so selecting
     * it lists that station's programs.
     */
    private static MediaItem browsableItem(Station station) {
        return new MediaItem(mediaDescription(path(PATH_ONDEMAND, station.getId()), station),
                FLAG_BROWSABLE);
    }

    private static MediaDescriptionCompat mediaDescription(String id,
                                                           Station station)
    {
        return new MediaDescriptionCompat.Builder()
                .setMediaId(id)
                .setTitle(station.getName())
                .setSubtitle(station.getTagline())
                .build();
    }

    private MediaItem browsableItem(int stationId, Program program) {

        int programId = program.getId();
        // Falls back to the station logo, or null, as getProgramLogo explains.
        Uri programLogo = getProgramLogo(stationId, programId);

        return new MediaItem(new MediaDescriptionCompat.Builder()
                .setMediaId(path(PATH_ONDEMAND, stationId, programId))
                .setTitle(program.getTitle())
                .setIconUri(programLogo)
                .build(), FLAG_BROWSABLE);
    }

    private Uri getProgramLogo(int stationId, int programId) {
        // Tries the program logo first and then the station's Chromecast logo. The stream is lazy
        // and findFirst stops at the first value LangUtils.isNotEmpty accepts, so the station
        // lookup runs only when the program gives none. Returns null when neither is set. Both
        // lookups throw NoSuchElementException for unknown ids.
        return Stream.<Supplier<String>>of(
                        () -> onDemandData.get().program(stationId, programId).getProgramLogo(),
                        () -> onDemandData.get().station(stationId).getLogoChromecastUrl()
                        )
                .map(Supplier::get)
                .filter(LangUtils::isNotEmpty)
                .map(Uri::parse)
                .findFirst().orElse(null);
    }

    private MediaItem playableItem(int stationId, int programId, Segment segment) {
        MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                .setMediaId(path(PATH_ONDEMAND, stationId, programId, segment.getId()))
                .setTitle(segment.getTitle())
                .setSubtitle(subtitle(segment))
                .build();

        return new MediaItem(desc, FLAG_PLAYABLE);
    }

    /**
     * Builds "mm:ss", "mm:ss - date", the date alone, or null when there is neither a positive
     * length nor an air date. The length is split as seconds.
     */
    private static String subtitle(Segment segment) {

        StringBuilder builder = new StringBuilder(10);

        int length = LangUtils.intValue(segment.getOriginalLength());
        // Worked example: 125 gives minutes 2 and seconds 5, printed as "02:05". 6000 gives
        // "100:00", because minutes are not capped. Zero or a negative length skips the duration
        // entirely.
        int minutes = length / 60;
        int seconds = length % 60;

        if (length > 0) {
            if (minutes == 0) {
                builder.append("00");
            } else if (minutes < 10) {
                builder.append('0')
                        .append(minutes);
            } else {
                builder.append(minutes);
            }
            builder.append(':');
            if (seconds == 0) {
                builder.append("00");
            } else if (seconds < 10) {
                builder.append('0')
                        .append(seconds);
            } else {
                builder.append(seconds);
            }
        }

        Date airDate = segment.getAirDate();

        if (airDate != null) {
            // The separator is added only when a duration comes before the date.
            if (builder.length() > 0) {
                builder.append(SEP_MINUS);
            }
            builder.append(SingleSegmentAdapter.DATE_FORMAT.format(airDate));
        }

        // An empty result becomes null, so the item carries no subtitle.
        return builder.length() == 0 ? null : builder.toString();
    }

    private static Uri res2uri(int id) {
        Resources r = Res.get();
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(r.getResourcePackageName(id))
                .appendPath(r.getResourceTypeName(id))
                .appendPath(r.getResourceEntryName(id))
                .build();
    }

    static String path(Object... pathParts) {
        return BASE_URI + Joiner.on("/").join(pathParts);
    }

    private void sendMetrics(int stationId, Program program, Segment segment) {
        App app = App.ctx();
        // Sends the station id as a string, the station name from OnDemandData, the program and
        // segment titles, the length and the media type "audio".
        OpenOnDemandItemParams params =
                new OpenOnDemandItemParams(
                        String.valueOf(stationId),
                        onDemandData.get().station(stationId).getName(),
                        program.getTitle(),
                        segment.getTitle(),
                        segment.getOriginalLength(),
                        "audio");
        params.extendSession = 1;
        // Reported as Android Auto when Auto.isCarUiMode is true, otherwise as the device.
        params.overrideConnectedInterface =
                Auto.isCarUiMode(app) ? ConnectedInterface.AndroidAuto : ConnectedInterface.Device;
        app.metrics().analytics().openOnDemandItem(params);
    }

    private static void logThread() {
    }

    /**
     * Result of one overview load, keyed by Station. Id lookups scan the keys linearly, and
     * station, programs, program and segment each throw NoSuchElementException when an id is not
     * found.
     */
    static class OnDemandData  {
        private final HashMap<Station, OnDemandOverview> data = new HashMap<>();

        public OnDemandData add(Station station, OnDemandOverview s) {

            // Stations with an empty program list are dropped here, so they never appear in
            // stations(), and programs() on their id throws. A second overview for an equal
            // Station replaces the first.
            if (!s.programs().isEmpty()) {
                data.put(station, s);
            }

            return this;
        }

        public List<Station> stations() {
            // Returns a new list on each call, so changes to it do not touch the map.
            return new ArrayList<>(data.keySet());
        }

        public Station station(int stationId) {
            return
                    Stream.of(stations())
                            .filter(it -> it.getId() == stationId)
                            .findFirst().orElseThrow();
        }

        public List<Program> programs(int stationId) throws NoSuchElementException {

            Station station =
                    Stream.of(data.keySet())
                    .filter(s -> s.getId() == stationId)
                    .findFirst().orElseThrow();

            // Example: display orders 5, 2 and 5 with titles "B", "X" and "A" sort to A(5), B(5),
            // X(2).
            ComparatorCompat<Program> comparator =
                    ComparatorCompat
                            .comparingInt(Program::getDisplayOrder)
                            .reversed()
                            .thenComparing(ComparatorCompat.comparing(Program::getTitle));

            return Stream.of(data.get(station).programs())
                    .sorted(comparator)
                    .toList();
        }

        public List<Segment> segments(int stationId, int programId) throws NoSuchElementException {
            return program(stationId, programId).getSegments();
        }

        public Program program(int stationId, int programId) {
            // Built on programs(), so the list is re-sorted on each call and an unknown station
            // throws there before the program id is checked.
            return Stream.of(programs(stationId))
                    .filter(it -> Objects.equals(it.getId(), programId))
                    .findFirst()
                    .orElseThrow();
        }

        public Segment segment(int stationId, int programId, int id) {
            return Stream.of(segments(stationId, programId))
                    .filter(it -> it.getId() == id)
                    .findFirst()
                    .orElseThrow();
        }

        static OnDemandData add(OnDemandData instance, Tuple2<Station, OnDemandOverview> t) {
            // Adapter shaped for reduceWith. It mutates the accumulator and returns that same
            // instance.
            return instance.add(t.first, t.second);
        }
    }
}
