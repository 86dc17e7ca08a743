/*
 * Application object that builds the app's shared services in onCreate and hands them out through
 * instance accessors and the static ctx() lookup. onCreate sets global HTTP and player settings
 * and installs the security provider. It then starts analytics when a key is configured, creates
 * metrics, image loading, model, notification, now-playing and underwriting objects, and schedules
 * a daily station refresh. After that it registers alarms, initializes Twitter, creates the player
 * and starts the media service. Static helpers build the user agent and install id, show toasts
 * from any thread, check connectivity and accessibility, and close or relaunch the process.
 */
package com.calravel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

import com.annimon.stream.Exceptional;
import com.annimon.stream.Optional;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.L;
import com.calravel.activity.InitialActivity;
import com.calravel.commons.android.app.BaseApp;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.lang.Arrays;
import com.calravel.commons.lang.LangUtils;
import com.calravel.component.UnderwritingManager;
import com.calravel.configuration.SettingsProvider;
import com.calravel.messaging.GoogleServices;
import com.calravel.model.AppComponents;
import com.calravel.model.MetricsModel;
import com.calravel.model.Model;
import com.calravel.model.StationUtils;
import com.calravel.model.impl.ModelFactoryAndroid;
import com.calravel.player.SbtPlayer;
import com.calravel.pra.app.alarm.Alarm;
import com.calravel.pra.app.cache.CacheDatabase;
import com.calravel.pra.initialization.Initialization;
import com.calravel.pra.metrics.Metrics;
import com.calravel.pra.nowplaying.model.NowPlayingService;
import com.calravel.pra.nowplaying.service.NpService;
import com.calravel.pra.pbs.passport.PbsPassportManager;
import com.calravel.pra.pbs.passport.PbsPassportManagerImpl;
import com.calravel.pra.pbs.schedule.alarm.ProgramAlarmManager;
import com.calravel.pra.player.NotificationHelper;
import com.calravel.pra.player.Player;
import com.calravel.pra.player.cast.CastHelper;
import com.calravel.pra.player.service.MediaService;
import com.calravel.rbm.RbmApi;
import com.calravel.service.StationsCacheService;
import com.calravel.service.TimeService;
import com.calravel.utils.Resizer;
import com.calravel.utils.SavedValues;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class App extends BaseApp implements AppComponents {
    private static final String TAG = "Public Radio App";

    public static final String CLOSE_APPLICATION_EVENT = "close-application-event";
    public static final String ERROR_OBJECT = "error-object";
    public static final String ERROR_EVENT = "error-event";
    public static final String ERROR_DESTINATION = "error-destination";
    /**
     * Public mutable flag read by isApplicationRunning; close() sets it to false, and nothing in
     * this class sets it to true.
     */
    public static boolean applicationRunning;

    static {
        // Runs once when the class loads, before onCreate, so the RbmApi settings are in place
        // before any instance code can call it.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        RbmApi.config.baseUrl = "https://api.station-links.example";
        // A supplier rather than a value, so the station id is read from settings each time RbmApi
        // asks, not fixed at class load.
        RbmApi.config.brandStationIdSupplier = () -> getSettings().getStationId();
        RbmApi.config.crashReporter = GoogleServices::reportCrash;
    }

    public static App ctx() {
        // Casts the instance BaseApp holds, so it only works once that instance is this App.
        return (App) BaseApp.getInstance();
    }

    private CacheDatabase mCacheDb;

    private MetricsModel mMetric;
    private Model mModel;
    private ProgramAlarmManager mProgramAlarmManager;
    private NowPlayingService mNowPlaying;
    private StationsCacheService stationService;

    /**
     * Memoized, so the first pbsCove() call constructs the manager and every later call returns
     * that same object; nothing is built if pbsCove() is never called.
     */
    private final Supplier<PbsPassportManager> mCoveManagerSupplier = Suppliers.memoize(PbsPassportManagerImpl::new);
    private NotificationHelper mPlayerNotification;

    private Alarm alarm;
    private Disposable autoRefreshService;

    /**
     * Stays null until setMediaService is called from outside this class; getMediaService wraps it
     * in an Optional for that reason.
     */
    @Nullable
    private MediaService mediaService;
    Player player;

    private final NpService npService = new NpService();
    private UnderwritingManager underwritingManager;
    private TimeService timeService;

    private final Initialization initialization = new Initialization();

    @Override
    public void onCreate() {
        super.onCreate();
        // When this returns true, the rest of setup is skipped and every field assigned below
        // stays null.
        if (installingLeakCanary()) return;
        mCacheDb = CacheDatabase.get(this);
        // Set before the services below are built so HTTP requests made through Httpx carry this
        // agent and the 30-second read timeout.
        Httpx.Config.GLOBAL.userAgent = getUserAgent();
        Httpx.Config.GLOBAL.readTimeout = 30 * 1000L;
        installProviders();

        stationService = new StationsCacheService(getSettings().getCredentialsProvider());

        SbtPlayer.CONFIG.setYoutubeDevKey(getString(R.string.youtubeDeveloperKey));
        SbtPlayer.CONFIG.setUserAgent(getUserAgent());
        // Only turns the cast flag on; when casting is disabled the flag keeps whatever value
        // SbtPlayer.CONFIG already has.
        if(CastHelper.isEnabled()) SbtPlayer.CONFIG.useCastRemoteFlag = true;

        String flurryApiKey = this.getResources().getString(R.string.flurryAPIKey);
        // An empty key string skips analytics setup entirely.
        if (LangUtils.isNotEmpty(flurryApiKey)) {
            new FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .build(this, flurryApiKey);
        }

        mMetric = new Metrics(this);
        SavedValues.setContext(this);
        initImageLoader();
        mProgramAlarmManager = new ProgramAlarmManager(this);
        mModel = new ModelFactoryAndroid(this).create();
        timeService = new TimeService(this);
        mPlayerNotification = new NotificationHelper(this);
        mNowPlaying = new NowPlayingService(this);
        underwritingManager = new UnderwritingManager();

        // Observable.interval emits its first tick one day after subscription and runs on RxJava's
        // computation scheduler, so the station update and its broadcast happen off the main
        // thread. A failed update is logged without the exception and does not end the stream; the
        // second consumer only handles errors of the stream itself.
        autoRefreshService = Observable.interval(1, TimeUnit.DAYS)
                .subscribe(l -> Exceptional.of(StationUtils::updateStations)
                                .ifPresent(unused -> sendBroadcast(new Intent("skyblue.StationInfoUpdateBroadcast")))
                                .ifException(e -> Log.i(TAG, "Error during daily stations update"))
                        , e -> Log.i(TAG, "Error scheduling daily station update", e));

        alarm = new Alarm();
        // The alarm is registered before its locks are acquired, matching the order these two
        // calls are made here.
        alarm.register(this);
        alarm.acquireLocks();

        TwitterConfig twitterConfig = new TwitterConfig.Builder(this)
                .logger(new DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(new TwitterAuthConfig(getString(R.string.twitterConsumerKey), getString(R.string.twitterConsumerSecret)))
                .debug(true)
                .build();
        Twitter.initialize(twitterConfig);

        player = Player.create(App.ctx());
        initialization.registerActivityOnCreateListener(this);
        startMediaService();
    }

    @Override
    public void onTerminate() {
        // The platform does not call onTerminate on production devices, so in practice the daily
        // refresh lives until the process ends.
        autoRefreshService.dispose();
        super.onTerminate();
    }

    public CacheDatabase cacheDb() {
        return mCacheDb;
    }

    public NotificationHelper notification() {
        return mPlayerNotification;
    }

    public TimeService getTimeService() {
        // Reads the field through ctx() rather than this, so it returns the time service of the
        // instance BaseApp holds.
        return ctx().timeService;
    }

    public Alarm getAlarm() {
        return alarm;
    }

    private void installProviders() {
        // Failures are only logged, so startup continues when the security provider cannot be
        // installed.
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            Log.e(TAG, "Can't repair Google Play Service", e);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e(TAG, "Google Play Services not available.", e);
        }
    }

    public static String getUserAgentAppFlavor() {
        // Builds "segment/version (model; Android release)", for example "floridaChannel/4.4.23
        // (MODEL; Android RELEASE)" when no segment string is set. The version part is empty if
        // the package lookup fails.
        return MessageFormat.format("{0}/{1} ({2}; {3} {4})",
                getUserAgentSegment(),
                getApplicationVersion(),
                Build.MODEL,
                "Android",
                Build.VERSION.RELEASE
        );
    }

    public static String getUserAgent() {
        // A missing http.agent property becomes "", so the result then starts with a single space
        // before the app flavor.
        String systemUserAgent = Strings.nullToEmpty(System.getProperty("http.agent"));
        return systemUserAgent + " " + getUserAgentAppFlavor();
    }

    private static String getUserAgentSegment() {
        String segment = Res.str(R.string.app__user_agent_segment);
        // Falls back to the build flavor when the resource string is empty.
        return segment.isEmpty() ? BuildConfig.FLAVOR : segment;
    }

    public String getDeviceInstallationId() {
        // Joins two hex hashes with "_": one of the package name and one of the id from
        // getDeviceId_2(). A hashCode of -1 becomes 2147483648 through toPositiveLong, written as
        // "80000000".
        return Long.toHexString(toPositiveLong(getPackageName().hashCode())) + "_" + Long.toHexString(toPositiveLong(getDeviceId_2().hashCode()));
    }

    private static long toPositiveLong(int val) {
        // Maps non-negative ints to themselves and each negative int to a distinct value above
        // Integer.MAX_VALUE. For example, -2147483648 gives 4294967295, so the result always lies
        // in 0..2^32-1 and no two inputs collide.
        return val >= 0 ? val : Integer.MAX_VALUE - (long) val;
    }

    public static String getApplicationName() {
        return ctx().getString(R.string.app_name);
    }

    public static String getApplicationVersion() {
        try {
            PackageInfo packageInfo = ctx().getPackageManager().getPackageInfo(ctx().getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields an empty version, which leaves the version slot of the
            // user agent blank.
            return "";
        }
    }

    public static boolean isApplicationRunning() {
        return applicationRunning;
    }

    public static void setApplicationRunning(boolean applicationRunning) {
        App.applicationRunning = applicationRunning;
    }

    /**
     * @deprecated use {@link App#stationService()}
     */
    @Deprecated
    public static StationsCacheService getStationsService() {
        return App.ctx().stationService();
    }

    public static SettingsProvider getSettings() {
        return SettingsProvider.getInstance();
    }

    public static void toast(CharSequence what) {
        Log.d(TAG, "App.toast(\"" + what + "\")");
        // Logs on the calling thread, then posts the toast to the main looper so any thread may
        // call this.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(App.ctx(), what, Toast.LENGTH_LONG).show());
    }

    public static void toast(int resourceId, Object... args) {
        // The resource string is formatted with args before being shown.
        toast(App.ctx().getString(resourceId, args));
    }

    private void initImageLoader() {

        // Default display options: a 500 ms fade-in, the target view cleared before each load, and
        // caching both in memory and on disk.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .displayer(new FadeInBitmapDisplayer(500))
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // This configuration tuning is custom.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(2)
                .diskCacheSize(LangUtils.units.MB(100))
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheExtraOptions(800, 800) // default = device screen dimensions
                .memoryCache(new WeakMemoryCache())
                .memoryCacheSize(LangUtils.units.MB(10))
                .defaultDisplayImageOptions(defaultOptions)
                .imageDownloader(new Resizer.CustomImageDownloader(this))
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
        // Turns off the image loader library's own logging.
        L.writeLogs(false);
    }

    public ProgramAlarmManager getProgramAlarmManager() {
        return mProgramAlarmManager;
    }

    @Override
    public Model model() {
        return mModel;
    }

    @Override
    public MetricsModel metrics() {
        return mMetric;
    }

    @Override
    public NowPlayingService nowPlaying() {
        return mNowPlaying;
    }

    @Override
    public PbsPassportManager pbsCove() {
        return mCoveManagerSupplier.get();
    }

    @Override
    public StationsCacheService stationService() {
        return stationService;
    }

    @Override
    public Player player() {
        return player;
    }

    public UnderwritingManager getUnderwritingManager() {
        return underwritingManager;
    }

    public NpService nowPlayingLiveData() {
        return npService;
    }

    public Initialization getInitialization() {
        return initialization;
    }

    private void startMediaService() {
        try {
            // startService can throw IllegalStateException when the app may not start a service
            // from its current state; catching it lets onCreate finish.
            startService(new Intent(this, MediaService.class));
        } catch (IllegalStateException e) {
            // Ignore for now
        }
    }

    /**
     * @deprecated use {@link App#player()}
     */
    @Deprecated
    public static Player getAudioService() {
        return App.ctx().player;
    }

    public static void restart(Boolean... closed) {
        // Arrays.getElement is given true as the fallback, so restart() with no arguments shows
        // the toast and kills the process. Element 1 controls the toast and element 0 is passed on
        // to close() as its kill flag.
        if (Arrays.getElement(closed, 1, true)) {
            App.toast("Restarting...");
        }
        close(Arrays.getElement(closed, 0, true));
        // The relaunch runs on a Timer thread 750 ms from now, which is before the 1000 ms exit
        // that close() posts when killing, so the new activity is requested before the process
        // ends.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Intent startActivity = new Intent(App.ctx(), InitialActivity.class);
                startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.ctx().startActivity(startActivity);
            }
        }, 750);
    }

    public static void restart(Context packageContext) {
        Intent intent = packageContext.getPackageManager().getLaunchIntentForPackage(packageContext.getPackageName());
        // Closes every activity of the task when the context belongs to one, then starts the
        // launch intent and ends the JVM at once.
        Activity activity = Ctx.activity(packageContext);
        if (activity != null) {
            activity.finishAffinity();
        }
        packageContext.startActivity(intent);
        System.exit(0);
    }

    public static void close(Boolean... kill) {
        App.setApplicationRunning(false);
        App.ctx().sendBroadcast(new Intent(CLOSE_APPLICATION_EVENT));
        // With no argument the process is killed. The no-argument Handler binds to the calling
        // thread's looper, so this must run on a thread that has one. The exit happens 1000 ms
        // later, after receivers have had time to get the close broadcast.
        if (Arrays.getElement(kill, 0, true)) {
            new Handler().postDelayed(() -> Runtime.getRuntime().exit(0), 1000);
        }
    }

    public static final class keys {
        private static String key(String type, String packageName, String key) {
            // Joins the parts as package.type.key. For example, action("PLAY") gives
            // "com.calravel.publictvapp.wfsu.intent.action.PLAY".
            return packageName + "." + type + "." + key;
        }

        public static String action(String key) {
            // Prefixes the key with the fixed intent package and the "action" segment.
            return key("action", "com.calravel.publictvapp.wfsu.intent", key);
        }

        public static String extra(String key) {
            // Same scheme as action(), but with the "extra" segment.
            return key("extra", "com.calravel.publictvapp.wfsu.intent", key);
        }
    }

    public enum Network {
        MOBILE,
        WIFI,
        UNKNOWN;
    }

    public static boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) App.ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no active network; a network that is still connecting counts
        // as online.
        return connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    public static boolean isAccessibilityWithTouchEnabled() {
        AccessibilityManager accessibilityManager = (AccessibilityManager) App.ctx().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // A missing AccessibilityManager is treated as touch exploration being on.
        return accessibilityManager == null || accessibilityManager.isTouchExplorationEnabled();
    }

    public Optional<MediaService> getMediaService() {
        return Optional.ofNullable(mediaService);
    }

    public void setMediaService(MediaService mediaService) {
        this.mediaService = mediaService;
    }
}
