/*
 * Holds the app's loaded stations and builds what station screens show: filtered station layouts,
 * feed segments with ads mixed in, and underwritings, and it answers authorization checks. The
 * station list fills lazily from cached station info, using the station ids stored in settings.
 * Layouts are filtered by login state and valid type, chosen for the configuration, stripped of
 * underwriting layouts that have no active underwriting, sorted, and then given a favorites entry.
 * Segment loading fetches a feed, caches each full segment in the segment manager and returns
 * short infos that getSegment later turns back into segments. The constructor starts a background
 * task that later publishes the uuid URL function; until it finishes, that function is empty.
 */
package com.calravel.model.impl;

import android.app.Application;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.common.collect.Collections2;
import com.google.common.collect.Ordering;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.android.util.Device;
import com.calravel.commons.collect.CollectionUtils;
import com.calravel.commons.func.Function2;
import com.calravel.commons.lang.LangUtils;
import com.calravel.component.UnderwritingManager;
import com.calravel.configuration.SettingsProvider;
import com.calravel.model.ChildSecurity;
import com.calravel.model.FavoriteManger;
import com.calravel.model.LiveFeeds;
import com.calravel.model.Model;
import com.calravel.model.StationLayouts;
import com.calravel.model.entity.StationGroup;
import com.calravel.pma.StationService;
import com.calravel.pra.allegsw.membership.AllegswLoginIntegration;
import com.calravel.pra.migration.Migration;
import com.calravel.pra.migration.app.MigrationModel;
import com.calravel.pra.registration.Registration;
import com.calravel.pra.registration.app.RegistrationModelImpl;
import com.calravel.rbm.RbmApi;
import com.calravel.rbm.api.RbmWebApi;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.SlDisplayStyle;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;
import com.calravel.rbm.data.Underwriting;
import com.calravel.rbm.data.VisualAd;
import com.calravel.rbm.data.extra.ExtrasService;
import com.calravel.rbm.impl.RbmApiFactory;
import com.calravel.service.StationsCacheService;
import com.calravel.utils.LogUtils;
import com.calravel.utils.SavedValues;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class ModelImpl implements Model {

  private static final String TAG = "AppModelImpl";
  /**
   * Only a sizing hint for the initial capacity of the station list.
   */
  private static final int APPROX_STATION_NUMBER = 10;

  /**
   * Set by getPrimaryStation after its first successful lookup and reused from then on.
   */
  private Station mPrimaryStation;
  private final Application mApp;
  private final RbmWebApi rbmWebApi;
  /**
   * The same synchronized instance is handed out by getStations and getLiveStations, so callers
   * share and can change it.
   */
  private final List<Station> mStations;
  private final ChildSecurity mChildSecurity;
  private final SegmentManager mSegmentManager;
  private final RbmApi mRbmApi;
  private final Registration.Model mRegistration;

  /**
   * Volatile because the background task writes it while callers on other threads read it. It
   * stays empty when the feature flag is off.
   */
  volatile Optional<Function<String, String>> tritonAdsUrlFunc;

  ModelImpl(Application app) {
    mApp = app;

    // The lambda reads credentials through registration(), which returns mRegistration, assigned
    // further below. The lambda yields null when no credentials are present.
    rbmWebApi = RbmWebApi.create(() -> registration().getCreds().orElse(null));
    mStations = Collections.synchronizedList(new ArrayList<Station>(APPROX_STATION_NUMBER));
    mChildSecurity = new ChildSecurity();
    mSegmentManager = new SegmentManager();
    mRbmApi = new RbmApiFactory().create();
    mRegistration = new RegistrationModelImpl(mRbmApi);
    tritonAdsUrlFunc = Optional.empty();

    AsyncTask<Void, Void, Void> initAdsTracker = new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... voids) {
        // With the resource flag off the task ends here, so getTritonAdsIdUrlFunc keeps returning
        // an empty Optional.
        if (!mApp.getResources().getBoolean(R.bool.addTritonLiveStreamUniqueID)) {
          return null;
        }

        AdvertisingIdClient.Info adInfo = null;

        try {
          // This call blocks, which is why it runs inside doInBackground. Every caught failure
          // leaves adInfo null, so the code falls back to the device serial.
          adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mApp);
        } catch (IOException e) {
          LogUtils.w(TAG, e);
        } catch (GooglePlayServicesRepairableException e) {
          LogUtils.w(TAG, e);
        } catch (GooglePlayServicesNotAvailableException e) {
          LogUtils.i(TAG, "Google Play services is not available entirely", e);
        }

        String advertisingId = adInfo != null ? adInfo.getId() : null;

        // Use the advertising id only when ad tracking is allowed, otherwise the device serial
        boolean isAdTrackingAvailable = adInfo != null && !adInfo.isLimitAdTrackingEnabled();
        // For example, an available id gives "gaid:" plus the id, while limited tracking or a
        // missing id gives "app:" plus Device.SERIAL.
        String uuidParam = isAdTrackingAvailable
                ? "gaid:" + advertisingId
                : "app:" + Device.SERIAL;

        // The returned function appends the uuid as an encoded query parameter and keeps the URL's
        // existing query parameters.
        tritonAdsUrlFunc = Optional.of(url -> Uri.parse(url).buildUpon()
                .appendQueryParameter("uuid", uuidParam)
                .build()
                .toString());

        return null;
      }
    };

    // The constructor returns at once, so callers that read the URL function early get an empty
    // Optional.
    initAdsTracker.execute();
  }

  @Override
  public RbmApi getRbmApi() {
    return mRbmApi;
  }

  @Override
  public RbmWebApi rbmWebApi() {
    return rbmWebApi;
  }

  @Override
  public List<Station> getStations() {
    return mStations;
  }

  @Override
  public List<Station> getLiveStations() {
    // The list loads only while it is empty. If the lookup throws NullPointerException, the list
    // stays empty and the next call tries again.
    if (mStations.isEmpty()) {
      try {
        LogUtils.d(TAG, "Fetch Stations from cache");
        SettingsProvider appSettingsProvider = SettingsProvider.getInstance();
        List<Integer> stationIds = appSettingsProvider.getAllStationIds();
        mStations.addAll(getStationsInfo(stationIds));
      } catch (NullPointerException e) {
        e.printStackTrace();
      }
    }

    return mStations;
  }

  public List<Station> getStationsInfo(List<Integer> stationIds) {
    // Precondition: the settings must hold at least one station id, or the require check fails.
    LangUtils.require(LangUtils.isNotEmpty(stationIds), "stationIds is empty");

    final int initialCapacity = stationIds.size() + 2;
    final StationsCacheService ss = App.ctx().stationService();
    final List<Station> result = new ArrayList<>(initialCapacity);

    for (Integer id : stationIds) {
      final Station station = ss.getStationInfo(id);

      // Ids with no cached info are skipped, so the result can be shorter than stationIds and its
      // indexes need not match.
      if (station != null) {
        result.add(station);
      }
    }

    return result;
  }

  @Override
  public Station getLiveSelectedStation() {
    List<Station> stationList = getLiveStations();
    SettingsProvider appSettingsProvider = SettingsProvider.getInstance();
    int positionInTabs = appSettingsProvider.getSelectedTabStationIndex();

    // Any index outside the live list, including a negative one, gives null rather than an
    // exception.
    if (positionInTabs >= 0 && positionInTabs < stationList.size()) {
      return stationList.get(positionInTabs);
    }

    return null;
  }

  @Override
  public Station getPrimaryStation() {
    if (mPrimaryStation != null) {
      return mPrimaryStation;
    } else {

      // getStation only searches mStations and loads nothing. If the list has not been filled yet,
      // this throws even when the id is valid, and an empty group id also throws.
      mPrimaryStation = getStation(StationService.getStationGroupId().orElseThrow());
      if (mPrimaryStation == null) {
        throw LangUtils.error("Can't find primary station");
      }
      return mPrimaryStation;
    }
  }

  /**
   * Looks up an already loaded station.
   *
   * @param id station id
   * @return the station with this id, or null
   */
  @Override
  public Station getStation(int id) {
    for (Station station : mStations) {
      if (station.getId() == id) {
        return station;
      }
    }
    return null;
  }

  @Override
  public StationGroup getStationGroup() {
    // A new group is built on every call from the lazily loaded station list.
    return new StationGroup(getLiveStations());
  }

  @Override
  public List<StationLayout> getLiveStationLayouts(Station station) {
    App app = App.ctx();
    // Steps run in this order: authorization and layout-type filtering, configuration selection,
    // removal of dead underwriting layouts, then natural sorting. Favorites go in after sorting so
    // the sort cannot move them.
    List<StationLayout> layouts = StationLayouts.selectForConfiguration(filterAuthorized(station.getStationLayouts()), app);

    layouts = removeEmptyUnderwritings(station, layouts);
    Collections.sort(layouts);

    layouts = insertFavorites(station, layouts);

    return layouts;
  }

  @Override
  public boolean hasAuthenticatedContent() {
    List<Station> stations = getLiveStations();

    for (Station station : stations) {
      if (station.hasAuthenticatedLiveContent()) {
        return true;
      }
    }

    return false;
  }

  @Override
  public List<Segment.ShortInfo> loadSegments(Station station, StationLayout stationLayout) {
    // Layout feeds carry short descriptions only when the layout is a news-rivers layout.
    return loadSegmentsImpl(station, stationLayout.getFeedUrl(),
            stationLayout, stationLayout.isNewsRivers());
  }

  @Override
  public List<Segment.ShortInfo> loadSegments(String feedUrl) {
    // A bare feed gets no station, no selection sort, no built-in credentials and no ads, but it
    // does keep short descriptions.
    return loadSegmentsImpl(null, feedUrl, null, true);
  }

  @Override
  public Segment getSegment(Segment.ShortInfo segment) {
    // A zero internal id builds a browser-link segment whose URL is taken from the short info's
    // summary. Any other id is looked up in the segment manager's cache, which every load clears
    // first.
    if (segment.internalId == 0) {
      Segment s = new Segment();
      s.setImageUrl(segment.getImageUrl());
      s.setTitle("");
      s.setDisplayMethod(Segment.DisplayMethod.IN_BROWSER_LINK);
      s.setUrl(segment.getSummary());
      return s;
    } else {
      return mSegmentManager.getSegmentByInternalId(segment.internalId);
    }
  }

  @Override
  public ChildSecurity getChildSecurity() {
    return mChildSecurity;
  }

  @Override
  public FavoriteManger getFavoriteManger(Station station) {
    // Each call builds a new manager for the given station.
    return new FavoriteManagerImpl(mApp, station);
  }

  @Override
  public Optional<Function<String, String>> getTritonAdsIdUrlFunc() {
    return tritonAdsUrlFunc;
  }

  @Override
  public Underwriting getUnderwriting(Station station, StationLayout layout) {
    int id = LangUtils.intValue(layout.getUnderwritingId());

    // Zero means the layout names no specific underwriting, so the next banner underwriting for
    // the station is used. The result can be null, which only logs a warning.
    if (id == 0) {
      Underwriting nextBannerUnderwriting = UnderwritingManager.getNextBannerUnderwriting(station);
      if (nextBannerUnderwriting == null) {
        Log.w(TAG, "Station doesn't contain proper ads");
      }
      return nextBannerUnderwriting;
    } else {
      // Otherwise the first station underwriting with a matching id is used. When none matches,
      // the code logs an error and returns null.
      return Stream.of(station.getUnderwritings())
              .filter(value -> value.getUnderwritingId() == id)
              .findFirst()
              .executeIfAbsent(() -> Log.e(TAG, "cant find underwriting"))
              .orElse(null);
    }
  }

  @Override
  public Registration.Model registration() {
    return mRegistration;
  }

  @Override
  public Migration.Model migration() {
    return new MigrationModel();
  }

  @Override
  public boolean isRbmUserAuthorized() {
    // Both the saved login and the saved password must be non-empty.
    return LangUtils.isNotEmpty(SavedValues.getUserLogin()) && LangUtils.isNotEmpty(SavedValues.getUserPassword());
  }

  @Override
  public boolean isUserAuthorized() {
    return isRbmUserAuthorized() || AllegswLoginIntegration.isAuthorized();
  }

  private List<Segment.ShortInfo> loadSegmentsImpl(Station station, String urlStr,
                                                   StationLayout stationLayout, boolean useShortDescription) {

    boolean displayAuthenticatedContent = Ctx.resBool(R.bool.displayAuthenticatedContent);
    String displayAuthenticatedAccount = Ctx.str(R.string.displayAuthenticatedContentAccount);
    String displayAuthenticatedPassword = Ctx.str(R.string.displayAuthenticatedContentPassword);
    // The built-in account counts only when the resource flag is on and both the account and
    // password resources are non-empty.
    boolean hasBuiltinAccount = displayAuthenticatedContent &&
            LangUtils.isNotEmpty(displayAuthenticatedPassword) &&
            LangUtils.isNotEmpty(displayAuthenticatedAccount);

    boolean isProtectedLayout  = stationLayout!= null &&
            stationLayout.getAuthenticateMode() == StationLayout.AuthenticateMode.displayAuthenticated;
    boolean isUserUnauthorized = !(isUserAuthorized());
    // Example: a displayAuthenticated layout, a logged-out user and a configured built-in account
    // send basic credentials. If any one of these is false, credentials stay null.
    boolean needsCredentials   = isProtectedLayout && isUserUnauthorized && hasBuiltinAccount;

    String credentials = needsCredentials
            ? okhttp3.Credentials.basic(displayAuthenticatedAccount, displayAuthenticatedPassword)
            : null;

    try {
            final Segment2Info segment2Info = new Segment2Info(stationLayout, useShortDescription);
            // Without a layout, type is null and itemsCount is 0, so no selection filter or sort
            // applies.
            final String type              = stationLayout == null ? null : stationLayout.getSelection();
            final int    itemsCount        = stationLayout == null ? 0 : stationLayout.getSelectionQuantity();
            final List<Segment.ShortInfo> list    = new ArrayList<>(20);


            // The cache is cleared before fetching, so segments from an earlier load can no longer
            // be found by internal id.
            mSegmentManager.clearCache();

            // For each fetched segment, the full segment is cached under the feed URL and then its
            // short info is appended in feed order.
            LiveFeeds.fetchNews(new URL(urlStr), type, itemsCount, null, credentials, segment -> {
              handleSegment(station, urlStr, segment);
              list.add(segment2Info.apply(segment));
            });

            if (LangUtils.isNotEmpty(type)) {
              // Selected items sort first. Collections.sort is stable, so feed order holds within
              // each group: [a, B*, c] becomes [B*, a, c].
              Collections.sort(list, (lhs, rhs) -> {
                if (rhs.selected) {
                  return lhs.selected ? 0 : 1;
                } else {
                  return lhs.selected ? -1 : 0;
                }
              });
            }

            // Ads are mixed only into layout-backed loads, never into bare feed URLs.
            if (stationLayout != null) {
              handleAdsIntermixing(station, list, stationLayout);
            }

      return list;
    } catch (MalformedURLException e) {
      e.printStackTrace();
      // return empty list
    }

    // Only a malformed URL reaches this point, and the returned empty list is immutable. Other
    // exceptions thrown by the fetch propagate to the caller.
    return Collections.emptyList();
  }

  private static void handleAdsIntermixing(Station station, List<Segment.ShortInfo> list, StationLayout stationLayout) {
    int intermixFrequency = LangUtils.intValue(stationLayout.getUnderwritingAdFrequency());
    int intermixInitial = LangUtils.intValue(stationLayout.getUnderwritingAdInitial());

    // An initial position of 0 turns intermixing off, whatever the frequency.
    if (intermixInitial == 0) {
      // Mixing is disabled, nothing to do here
      return;
    }

    List<VisualAd> visualAds = getVisualAds(station, stationLayout);
    List<Segment.ShortInfo> visualAdsSegments = transformToSegments(visualAds);

    // The ads are shuffled so their order varies between loads, then merged into list at the
    // initial position and frequency.
    Collections.shuffle(visualAdsSegments);
    CollectionUtils.mixToList(list, visualAdsSegments, intermixInitial, intermixFrequency);
  }

  private static LinkedList<Segment.ShortInfo> transformToSegments(List<VisualAd> ads) {
    // Collections2.transform returns a lazy view, so it is copied into a LinkedList that can be
    // shuffled.
    return new LinkedList<>(Collections2.transform(ads, VisualAd::toSegmentShortInfo));
  }

  private static List<VisualAd> getVisualAds(Station station, StationLayout stationLayout) {
    List<VisualAd> ads = new ArrayList<>();
    int layoutUnderwritingId = LangUtils.intValue(stationLayout.getUnderwritingId());

    // A positive layout id restricts ads to that one underwriting, and gives no ads if it is not
    // found. Otherwise ads from every station underwriting are gathered.
    if (layoutUnderwritingId > 0) {
      Underwriting underwriting = station.findUnderwritingById(layoutUnderwritingId);

      if (underwriting != null) {
        ads.addAll(getVisualAds(stationLayout, underwriting));
      }
    } else {
      for (Underwriting underwriting : station.getUnderwritings()) {
        ads.addAll(getVisualAds(stationLayout, underwriting));
      }
    }

    return ads;
  }

  private static Collection<VisualAd> getVisualAds(StationLayout stationLayout, Underwriting underwriting) {
    // Only RSSThumbnail visual ads are considered. They are narrowed first to the aspect ratio
    // closest to the layout's display style, then to the width closest to the ratio's target.
    String displayStyle = stationLayout.getDisplayStyle().getValue();

    StationLayout.DisplayStyle parsedDisplayStyle = StationLayout.DisplayStyle.parse(displayStyle);
    StationLayout.DisplayStyle.AspectRatio aspectRatio = parsedDisplayStyle.aspectRatio;

    String style = "RSSThumbnail";
    List<VisualAd> underwritingVisualAds = underwriting.findVisualAdsByStyle(style);

    Collection<VisualAd> closest = aspectRatio.closestTo(
            underwritingVisualAds, new VisualAd2RatioFunction());

    int desiredThumbnailWidth;

    // Each ratio has its own target width. Any ratio not listed falls back to 300.
    switch (aspectRatio) {
      case RATIO_4x3:
        desiredThumbnailWidth = 400;
        break;
      case RATIO_16x9:
        desiredThumbnailWidth = 533;
        break;
      case RECT:
        desiredThumbnailWidth = 600;
        break;
      default:
        desiredThumbnailWidth = 300;
        break;
    }


    // Example: a target of 400 with ad widths 320, 480 and 400 gives differences 80, 80 and 0, so
    // the 400-wide ad is kept.
    closest = CollectionUtils.findClosest(desiredThumbnailWidth, closest, new VisualAdWidthDiff(), Ordering.natural());

    return closest;
  }

  static class VisualAdWidthDiff implements Function2<Integer, VisualAd, Integer> {

    @Override
    public Integer apply(Integer desiredWidth, VisualAd va) {
      // Absolute difference, so an ad 67 pixels wider or narrower than the target scores the same.
      return Math.abs(desiredWidth - va.getWidth());
    }
  }

  static class VisualAd2RatioFunction implements com.google.common.base.Function<VisualAd, Float> {

    @Override
    public Float apply(VisualAd input) {
      // Each ad's ratio comes from its own width and height, for comparison with the layout's
      // aspect ratio.
      return StationLayout.DisplayStyle.AspectRatio.ratio(input.getWidth(), input.getHeight());
    }
  }

  private void handleSegment(Station station, String parentFeedUrl, Segment segment) {
    // Parent info is set only when there is a station. Every segment is cached under its parent
    // feed URL, so getSegment can resolve it later.
    if (station != null) {
      ExtrasService.setupParentInfo(station, segment);
    }
    mSegmentManager.addToCache(parentFeedUrl , segment);
  }

  /**
   * Maps a fetched segment to the short info that lists show. When a layout is present the
   * thumbnail is resolved through it, and the short description is dropped unless
   * mUseShortDescription is set.
   */
  private static class Segment2Info implements com.google.common.base.Function<Segment, Segment.ShortInfo> {

    private final StationLayout mStationLayout;
    private final boolean mUseShortDescription;

    Segment2Info(StationLayout stationLayout, boolean useShortDescription) {
      mStationLayout = stationLayout;
      mUseShortDescription = useShortDescription;
    }

    @Override
    public Segment.ShortInfo apply(Segment s) {
      String thumbnail = s.getImageUrl();

      if (mStationLayout != null) {
        thumbnail = StationLayouts.resolveThumbnailUrl(mStationLayout, thumbnail);
      }

      long internalId = s.getInternalId();
      return new Segment.ShortInfo(
              internalId,
              s.getTitle(),
              thumbnail,
              s.hasAudio(),
              s.hasVideo(),
              s.getCategory(),
              s.isSelected(),
              mUseShortDescription ? s.getShortDescription() : null,
              s.getStartDate(),
              s.getEndDate()
      );
    }
  }

  private List<StationLayout> insertFavorites(Station station, List<StationLayout> layouts) {
    // The result is a copy with room for one more element, so the input list is never changed.
    List<StationLayout> result = new ArrayList<>(layouts.size()+1);
    result.addAll(layouts);

    FavoriteManger favorites = getFavoriteManger(station);
    if (favorites.isEnabled()) {
      StationLayout favoriteLayout = new StationLayout();
      favoriteLayout.setLayoutType("Favorite");
      favoriteLayout.setDisplayStyle(new SlDisplayStyle("med4x3"));
      favoriteLayout.setHeaderTitle(mApp.getString(R.string.favorites_holder_title));

      // getLayoutPosition must be between 0 and the list size, otherwise add throws
      // IndexOutOfBoundsException.
      result.add(favorites.getLayoutPosition(), favoriteLayout);
    }

    return result;
  }

  private List<StationLayout> filterAuthorized(List<StationLayout> layouts) {
    boolean isAuthorized = isUserAuthorized();
    boolean needLogin = !isAuthorized;
    boolean displayAuthenticatedContent = Ctx.resBool(R.bool.displayAuthenticatedContent);
    List<StationLayout> modifiableLayouts = new ArrayList<>(layouts);

    for (Iterator<StationLayout> it = modifiableLayouts.iterator(); it.hasNext(); ) {
      StationLayout s = it.next();

      boolean displayAuthenticated = s.getAuthenticateMode() ==
              StationLayout.AuthenticateMode.displayAuthenticated;
      boolean displayUnauthenticated = s.getAuthenticateMode() ==
              StationLayout.AuthenticateMode.displayUnAuthenticated;

      // A displayAuthenticated layout is removed when the user is logged out and the
      // displayAuthenticatedContent flag is off. A displayUnAuthenticated layout is removed when
      // the user is logged in.
      boolean needRemove = displayAuthenticated && needLogin && !displayAuthenticatedContent ||
              displayUnauthenticated && isAuthorized;

      if (needRemove) {
        it.remove();
      } else if (!StationLayout.isValidLayoutType(s.getLayoutType())) {
        it.remove();
      }
    }

    return modifiableLayouts;
  }

  private List<StationLayout> removeEmptyUnderwritings(Station station, List<StationLayout> layouts) {
    List<StationLayout> modifiableLayouts = new ArrayList<>(layouts);

    for (Iterator<StationLayout> it = modifiableLayouts.iterator(); it.hasNext(); ) {
      StationLayout sl = it.next();

      String layoutType = sl.getLayoutType();
      // The lookup runs for every layout, but only layouts of type "Underwriting" are removed, and
      // only when their underwriting is missing or inactive.
      Underwriting underwriting = getUnderwriting(station, sl);

      boolean isUwLayout = "Underwriting".equals(layoutType);
      boolean removeUw = underwriting == null || !underwriting.isActive();

      if (isUwLayout && removeUw) {
        it.remove();
      }
    }

    return modifiableLayouts;
  }
}
