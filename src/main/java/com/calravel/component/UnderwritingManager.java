package com.calravel.component;

import android.content.res.Resources;
import android.os.SystemClock;

import com.calravel.App;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.Underwriting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks a station's banner and preroll underwritings in rotation, keeps the AdWizz underwriting
 * found in a station's stream until its preroll is shown, and tells whether a preroll is due
 * again. The state is the app's instance (App.getUnderwritingManager()).
 */
public class UnderwritingManager {

    private final Map<Integer, Integer> bannerIndex = new HashMap<>();
    private final Map<Integer, Integer> prerollIndex = new HashMap<>();
    private final Map<Integer, Underwriting> adWizz = new HashMap<>();
    private final Map<Integer, Long> prerollShownAt = new HashMap<>();
    private static int sAdWizzIds;

    public void setAdwizzUnderwriting(Station station, Underwriting underwriting) {
        synchronized (UnderwritingManager.class) {
            adWizz.put(station.getId(), underwriting);
        }
    }

    private static UnderwritingManager app() {
        return App.ctx().getUnderwritingManager();
    }

    /** The next active underwriting with a banner, or null. */
    public static synchronized Underwriting getNextBannerUnderwriting(Station station) {
        return next(station, app().bannerIndex, false, true);
    }

    /** The station's AdWizz underwriting when set, else the next active one with a preroll, or null. */
    public static synchronized Underwriting getNextPrerollUnderwriting(Station station) {
        return nextPreroll(station, true);
    }

    /** True until a preroll was shown for the station within the next preroll's replay interval. */
    public static synchronized boolean isNeedToReplayUnderwriting(Station station) {
        Long shownAt = app().prerollShownAt.get(station.getId());
        if (shownAt == null) {
            return true;
        }
        Underwriting next = nextPreroll(station, false);
        long interval = next == null ? 0 : next.getReplayIntervalMinutes() * 60_000L;
        return SystemClock.elapsedRealtime() - shownAt >= interval;
    }

    /** Records the station's preroll as shown now; an AdWizz underwriting plays once. */
    public static synchronized void markPrerollShown(Station station) {
        app().prerollShownAt.put(station.getId(), SystemClock.elapsedRealtime());
        app().adWizz.remove(station.getId());
    }

    /**
     * An active underwriting for an AdWizz ad found in the stream. Its audio preroll is the
     * {@code iAm} value when that is an http(s) URL.
     */
    public static synchronized Underwriting createAdWizzUnderwriting(int type, String iAm, Station station,
                                                                     Resources res) {
        Underwriting underwriting = new Underwriting();
        underwriting.setUnderwritingId(-(++sAdWizzIds));
        underwriting.setActive(true);
        if (iAm != null && (iAm.startsWith("http://") || iAm.startsWith("https://"))) {
            underwriting.setAudioPrerollUrl(iAm);
        }
        return underwriting;
    }

    private static Underwriting nextPreroll(Station station, boolean advance) {
        Underwriting adWizz = app().adWizz.get(station.getId());
        if (adWizz != null && adWizz.isActive()) {
            return adWizz;
        }
        return next(station, app().prerollIndex, true, advance);
    }

    private static Underwriting next(Station station, Map<Integer, Integer> indexes, boolean preroll,
                                     boolean advance) {
        List<Underwriting> candidates = new ArrayList<>();
        for (Underwriting u : station.getUnderwritings()) {
            boolean fits = preroll
                    ? u.hasAudioPreroll() || u.hasVideoPreroll() || u.hasFullVisualAd()
                    : u.hasBanner();
            if (u.isActive() && fits) {
                candidates.add(u);
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        Integer stored = indexes.get(station.getId());
        int index = (stored == null ? 0 : stored) % candidates.size();
        if (advance) {
            indexes.put(station.getId(), index + 1);
        }
        return candidates.get(index);
    }
}
