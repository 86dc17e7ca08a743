// Stand-in for the maker's station API client.
package com.calravel.rbm.data;

import com.google.common.collect.Collections2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Underwriting {

    private int underwritingId;
    private boolean active;
    private String audioPrerollUrl;
    private String videoPrerollUrl;
    private int replayIntervalMinutes;
    private final List<VisualAd> visualAds = new ArrayList<>();

    public Underwriting() {
    }

    Underwriting(JSONObject o) throws JSONException {
        underwritingId = o.getInt("id");
        active = o.optBoolean("active");
        audioPrerollUrl = Json.str(o, "audio_preroll_url");
        videoPrerollUrl = Json.str(o, "video_preroll_url");
        replayIntervalMinutes = o.optInt("replay_interval_minutes");
        visualAds.addAll(Json.list(o, "visual_ads", VisualAd::new));
    }

    public int getUnderwritingId() { return underwritingId; }
    public void setUnderwritingId(int underwritingId) { this.underwritingId = underwritingId; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public String getAudioPrerollUrl() { return audioPrerollUrl; }
    public void setAudioPrerollUrl(String audioPrerollUrl) { this.audioPrerollUrl = audioPrerollUrl; }
    public String getVideoPrerollUrl() { return videoPrerollUrl; }
    /** Minutes before the preroll plays again; 0 = every time. */
    public int getReplayIntervalMinutes() { return replayIntervalMinutes; }
    public boolean hasAudioPreroll() { return audioPrerollUrl != null && !audioPrerollUrl.isEmpty(); }
    public boolean hasVideoPreroll() { return videoPrerollUrl != null && !videoPrerollUrl.isEmpty(); }
    public boolean hasBanner() { return !findVisualAdsByStyle("Banner").isEmpty(); }
    public boolean hasFullVisualAd() { return !findVisualAdsByStyle("FullScreen").isEmpty(); }

    public List<VisualAd> findVisualAdsByStyle(String style) {
        return new ArrayList<>(Collections2.filter(visualAds, ad -> style.equalsIgnoreCase(ad.getStyle())));
    }
}
