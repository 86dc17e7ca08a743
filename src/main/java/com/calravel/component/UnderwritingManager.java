package com.calravel.component;

import android.content.res.Resources;
import android.os.SystemClock;

import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.Underwriting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks a station's banner and preroll underwritings in rotation, keeps the AdWizz underwriting
 * found in a station's stream, and tells whether a preroll is due again.
 */
public class UnderwritingManager {

    /**
     * A preroll just shown is not due again for this long even with a replay interval of 0,
     * so the live start that follows a preroll does not play it once more.
     */
    private static final long MIN_REPLAY_GAP_MS = 30_000;

    private static final Map<Integer, Integer> sBannerIndex = new HashMap<>();
    private static final Map<Integer, Integer> sPrerollIndex = new HashMap<>();
    private static final Map<Integer, Underwriting> sAdWizz = new HashMap<>();
    private static final Map<Integer, Long> sPrerollShownAt = new HashMap<>();
    private static int sAdWizzIds;

    public void setAdwizzUnderwriting(Station station, Underwriting underwriting) {
        synchronized (UnderwritingManager.class) {
            sAdWizz.put(station.getId(), underwriting);
        }
    }

    /** The next active underwriting with a banner, or null. */
    public static synchronized Underwriting getNextBannerUnderwriting(Station station) {
        return next(station, sBannerIndex, false, true);
    }

    /** The station's AdWizz underwriting when set, else the next active one with a preroll, or null. */
    public static synchronized Underwriting getNextPrerollUnderwriting(Station station) {
        return nextPreroll(station, true);
    }

    /** True until a preroll was shown for the station within the next preroll's replay interval. */
    public static synchronized boolean isNeedToReplayUnderwriting(Station station) {
        Long shownAt = sPrerollShownAt.get(station.getId());
        if (shownAt == null) {
            return true;
        }
        Underwriting next = nextPreroll(station, false);
        long interval = next == null ? 0 : next.getReplayIntervalMinutes() * 60_000L;
        return SystemClock.elapsedRealtime() - shownAt >= Math.max(interval, MIN_REPLAY_GAP_MS);
    }

    public static synchronized void markPrerollShown(Station station) {
        sPrerollShownAt.put(station.getId(), SystemClock.elapsedRealtime());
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
        Underwriting adWizz = sAdWizz.get(station.getId());
        if (adWizz != null && adWizz.isActive()) {
            return adWizz;
        }
        return next(station, sPrerollIndex, true, advance);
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
